/*
 * Starts a local JDK HTTP server, boots a context holding only a configuration marked with
 * @EnableSnailAiOpenApi, and makes one embed-token call. It checks that the call is a JSON POST to
 * the expected path carrying the API key header, and that the canned reply decodes into a typed
 * Result. The server handler records what it receives in a shared map that the assertions read
 * after the call returns.
 */
package com.lanvenia.snail.ai.openapi.client.starter;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanvenia.snail.ai.common.model.Result;
import com.lanvenia.snail.ai.common.openapi.dto.OpenApiEmbedTokenRequest;
import com.lanvenia.snail.ai.common.openapi.dto.OpenApiEmbedTokenResponse;
import com.lanvenia.snail.ai.openapi.client.core.api.OpenApiEmbedClient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

class SnailAiOpenApiAutoConfigurationTest {

    @EnableSnailAiOpenApi
    @Configuration
    static class ClientApp {
    }

    @Test
    void embedTokenPostsJsonWithApiKeyAndReadsTypedResult() throws Exception {
        // A concurrent map, because the handler writes on a server thread while the assertions
        // read on the test thread.
        Map<String, String> seen = new ConcurrentHashMap<>();
        // Port 0 asks the OS for a free port, which is read back through getAddress when the
        // server URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("path", exchange.getRequestURI().getPath());
            // String.valueOf turns a missing header into "null", because ConcurrentHashMap rejects
            // null values and put would throw inside the handler.
            seen.put("apiKey", String.valueOf(exchange.getRequestHeaders().getFirst("X-Api-Key")));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"status\":1,\"message\":\"success\",\"data\":{\"token\":\"tk-7\",\"expireAt\":1700000000000}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The response length is the exact byte count, so the client reads a fixed-length
            // body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            new ApplicationContextRunner().withUserConfiguration(ClientApp.class)
                    .withPropertyValues("snail-ai.openapi.server-url=http://127.0.0.1:" + server.getAddress().getPort(),
                            "snail-ai.openapi.api-key=secret-1")
                    .run(context -> {
                        OpenApiEmbedClient client = context.getBean(OpenApiEmbedClient.class);
                        Result<OpenApiEmbedTokenResponse> result = client.embedToken(new OpenApiEmbedTokenRequest(7L));

                        // The body {"agentId":7} shows that the single request argument became the
                        // JSON body.
                        assertThat(seen).containsEntry("method", "POST")
                                .containsEntry("path", "/openapi/v1/embed-token")
                                .containsEntry("apiKey", "secret-1")
                                .containsEntry("body", "{\"agentId\":7}");
                        assertThat(result.getStatus()).isEqualTo(1);
                        assertThat(result.getData().getToken()).isEqualTo("tk-7");
                        assertThat(result.getData().getExpireAt()).isEqualTo(1700000000000L);
                        // equals on the proxy takes the identity branch and makes no HTTP call.
                        assertThat(client.equals(client)).isTrue();
                    });
        } finally {
            // stop(0) shuts the server down without delay, even when an assertion fails.
            server.stop(0);
        }
    }
}
