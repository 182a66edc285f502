/*
 * Tests the auto-configured factory end to end against a local HTTP server that answers like an
 * OpenAI chat completions endpoint. It then checks that an unregistered adapter key is rejected.
 */
package com.lanvenia.snail.ai.agent.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lanvenia.snail.ai.agent.core.executor.model.ChatModelFactory;
import com.lanvenia.snail.ai.common.dto.agent.ChatDispatchRequest;
import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

class SnailAiAgentAutoConfigurationTest {

    @EnableSnailAiAgent
    @Configuration
    static class ClientApp {
    }

    @Test
    void factoryBuildsWorkingModelAndRejectsUnknownAdapter() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            String prompt = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply depends on the request body, so getting "pong" back proves the prompt
            // "ping" reached the server inside the serialized request.
            String answer = prompt.contains("ping") ? "pong" : "?";
            // Minimal chat.completion JSON whose single choice carries the answer as assistant
            // content.
            byte[] body = ("{\"id\":\"c1\",\"object\":\"chat.completion\",\"created\":1,\"model\":\"m\",\"choices\":"
                    + "[{\"index\":0,\"finish_reason\":\"stop\",\"message\":{\"role\":\"assistant\",\"content\":\""
                    + answer + "\"}}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length is the byte count of body, which makes this a fixed-length
            // response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            new ApplicationContextRunner().withUserConfiguration(ClientApp.class).run(context -> {
                ChatDispatchRequest.ModelConfig modelConfig = new ChatDispatchRequest.ModelConfig();
                modelConfig.setAdapterKey("openai");
                modelConfig.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
                modelConfig.setApiKey("k");
                modelConfig.setModelKey("m");
                ChatModelFactory factory = context.getBean(ChatModelFactory.class);

                // This assertion covers the whole round trip: adapter lookup, HTTP call and
                // response parsing must all work for "pong" to come back.
                assertThat(factory.build(modelConfig).call("ping")).isEqualTo("pong");

                // Only the key changes on the same config, so the adapter lookup is the sole cause
                // of the expected failure.
                modelConfig.setAdapterKey("unknown");
                assertThatThrownBy(() -> factory.build(modelConfig))
                        .isInstanceOf(SnailAiException.class).hasMessageContaining("unknown");
            });
        } finally {
            // Runs in finally so the server is released even when an assertion fails.
            server.stop(0);
        }
    }
}
