/*
 * Binds the snail-ai.openapi properties and registers a proxy for the embed client built from the
 * configured server URL and API key.
 */
package com.lanvenia.snail.ai.openapi.client.starter;

import com.lanvenia.snail.ai.openapi.client.core.OpenApiClientFactory;
import com.lanvenia.snail.ai.openapi.client.core.api.OpenApiEmbedClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * OpenAPI 客户端自动配置：注册各 OpenAPI 客户端接口的代理。
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(SnailAiOpenApiProperties.class)
public class SnailAiOpenApiAutoConfiguration {

    /**
     * Skipped when the application already defines an OpenApiEmbedClient bean, so that bean is
     * used instead.
     */
    @Bean
    @ConditionalOnMissingBean
    public OpenApiEmbedClient openApiEmbedClient(SnailAiOpenApiProperties properties) {
        return OpenApiClientFactory.create(OpenApiEmbedClient.class, properties.getServerUrl(), properties.getApiKey());
    }
}
