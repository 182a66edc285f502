/*
 * Returns an issued embed token together with the time it expires.
 */
package com.lanvenia.snail.ai.common.openapi.dto;

import lombok.Data;

/**
 * 嵌入 Token 响应
 */
@Data
public class OpenApiEmbedTokenResponse {

    private String token;

    /**
     * 过期时间（毫秒时间戳）
     */
    private Long expireAt;
}
