/*
 * Runs as a Spring Boot command-line client that either asks the OpenAPI service for an embed
 * token or sends a prompt to a chat model. Model settings are bound from snail-ai.example.model
 * into a ModelConfig bean. The runner reads the non-option arguments after the context starts and
 * uses them to choose between the two paths.
 */
package com.lanvenia.snail.ai.example;

import com.lanvenia.snail.ai.agent.core.executor.model.ChatModelFactory;
import com.lanvenia.snail.ai.agent.starter.EnableSnailAiAgent;
import com.lanvenia.snail.ai.common.dto.agent.ChatDispatchRequest;
import com.lanvenia.snail.ai.common.model.Result;
import com.lanvenia.snail.ai.common.openapi.dto.OpenApiEmbedTokenRequest;
import com.lanvenia.snail.ai.common.openapi.dto.OpenApiEmbedTokenResponse;
import com.lanvenia.snail.ai.openapi.client.core.api.OpenApiEmbedClient;
import com.lanvenia.snail.ai.openapi.client.starter.EnableSnailAiOpenApi;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 示例客户端。
 * <ul>
 *     <li>{@code embed-token [agentId]}：打印 OpenAPI 签发的嵌入 Token（agentId 缺省取配置）；</li>
 *     <li>其它参数作为提示词：按配置中的模型配置构建对话模型，打印模型回复。</li>
 * </ul>
 */
@EnableSnailAiAgent
@EnableSnailAiOpenApi
@SpringBootApplication
public class SnailAiExampleApplication {

    private static final String EMBED_TOKEN_COMMAND = "embed-token";

    public static void main(String[] args) {
        SpringApplication.run(SnailAiExampleApplication.class, args);
    }

    /**
     * Binding applies to the returned instance, so the empty ModelConfig is filled from
     * configuration properties before the runner receives it.
     */
    @Bean
    @ConfigurationProperties(prefix = "snail-ai.example.model")
    public ChatDispatchRequest.ModelConfig modelConfig() {
        return new ChatDispatchRequest.ModelConfig();
    }

    @Bean
    public ApplicationRunner exampleRunner(ChatModelFactory chatModelFactory, ChatDispatchRequest.ModelConfig modelConfig,
                                           OpenApiEmbedClient openApiEmbedClient,
                                           @Value("${snail-ai.example.agent-id}") Long agentId) {
        return args -> {
            // Only non-option arguments count here; options such as --key=value never reach the
            // command check or the prompt.
            List<String> words = args.getNonOptionArgs();
            if (!words.isEmpty() && EMBED_TOKEN_COMMAND.equals(words.get(0))) {
                // A second word overrides the configured agent id, so embed-token 42 requests a
                // token for agent 42. A non-numeric word makes Long.valueOf throw
                // NumberFormatException.
                Long requestAgentId = words.size() > 1 ? Long.valueOf(words.get(1)) : agentId;
                Result<OpenApiEmbedTokenResponse> result = openApiEmbedClient.embedToken(new OpenApiEmbedTokenRequest(requestAgentId));
                // A null data payload is treated as failure, and the status and message are
                // printed instead of the token.
                System.out.println(result.getData() != null
                        ? "token=" + result.getData().getToken() + " expireAt=" + result.getData().getExpireAt()
                        : "status=" + result.getStatus() + " message=" + result.getMessage());
                // Returning here keeps the embed-token command from also being sent to the model
                // as a prompt.
                return;
            }
            // All words are joined with single spaces into one prompt, so the arguments hello
            // world become the prompt hello world.
            System.out.println(chatModelFactory.build(modelConfig).call(String.join(" ", words)));
        };
    }
}
