package com.lanvenia.snail.ai.openapi.client.starter;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * OpenAPI 客户端配置
 */
@Data
@ConfigurationProperties(prefix = "snail-ai.openapi")
public class SnailAiOpenApiProperties {

    /**
     * 服务端地址，如 http://127.0.0.1:8080
     */
    private String serverUrl;

    /**
     * 访问密钥，随每个请求以请求头发送
     */
    private String apiKey;
}
