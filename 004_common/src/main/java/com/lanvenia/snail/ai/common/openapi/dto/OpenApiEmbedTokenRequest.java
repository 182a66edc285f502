/*
 * Request body naming the agent for which an embed token is wanted. Lombok adds both constructors
 * and the accessors.
 */
package com.lanvenia.snail.ai.common.openapi.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 获取嵌入 Token 请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OpenApiEmbedTokenRequest {

    private Long agentId;
}
