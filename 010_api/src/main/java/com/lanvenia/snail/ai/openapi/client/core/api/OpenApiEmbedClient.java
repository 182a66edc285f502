package com.lanvenia.snail.ai.openapi.client.core.api;

import com.lanvenia.snail.ai.common.model.Result;
import com.lanvenia.snail.ai.common.openapi.dto.OpenApiEmbedTokenRequest;
import com.lanvenia.snail.ai.common.openapi.dto.OpenApiEmbedTokenResponse;
import com.lanvenia.snail.ai.openapi.client.core.annotation.OpenApiMapping;

/**
 * OpenAPI 嵌入客户端
 * 用于获取嵌入页面的访问 Token
 */
public interface OpenApiEmbedClient {
    /**
     * 获取嵌入页面访问 Token
     */
    @OpenApiMapping(path = "/openapi/v1/embed-token", method = OpenApiMapping.HttpMethod.POST)
    Result<OpenApiEmbedTokenResponse> embedToken(OpenApiEmbedTokenRequest request);
}
