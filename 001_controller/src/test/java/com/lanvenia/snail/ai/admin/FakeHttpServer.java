/*
 * Runs a loopback HTTP server on a free port for tests. Each request is first recorded as a Call.
 * It is then passed to the handler whose registered path prefix is the longest match, and the
 * reply is sent as JSON. Paths with no matching prefix get a 404 with body {}. Routes may be added
 * or replaced while the server runs, and tests read calls or callsTo to check what was sent.
 */
package com.lanvenia.snail.ai.admin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A local HTTP endpoint for tests: answers each path prefix with a reply made from the call, and
 * records every call.
 */
public class FakeHttpServer implements AutoCloseable {

    public record Call(String method, String path, Map<String, List<String>> headers, String body) {
    }

    public record Reply(int status, String body) {
    }

    /**
     * Copy-on-write, so the server thread can append while a test thread reads or streams the
     * list.
     */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /**
     * Keyed by path prefix; putting an existing prefix again replaces its handler.
     */
    private final Map<String, Function<Call, Reply>> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FakeHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            calls.add(call);
            // The longest prefix wins: with routes /ocr and /ocr/batch, a call to /ocr/batch goes
            // to the /ocr/batch handler.
            Reply reply = routes.entrySet().stream()
                    .filter(route -> call.path().startsWith(route.getKey()))
                    .max(Map.Entry.comparingByKey((a, b) -> a.length() - b.length()))
                    .map(route -> route.getValue().apply(call))
                    .orElse(new Reply(404, "{}"));
            byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // An empty body is announced with length -1, which the JDK server treats as no
            // response body; otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public FakeHttpServer on(String pathPrefix, Function<Call, Reply> handler) {
        routes.put(pathPrefix, handler);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Filters on the request path only, in the order the calls arrived.
     */
    public List<Call> callsTo(String pathPrefix) {
        return calls.stream().filter(call -> call.path().startsWith(pathPrefix)).toList();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * An OpenAI chat completion answer carrying the given text.
     */
    public static Reply chatCompletion(String content) {
        // The text is placed into the JSON unescaped, so it must not contain quotes or
        // backslashes.
        return new Reply(200, "{\"id\":\"c1\",\"object\":\"chat.completion\",\"created\":1,\"model\":\"m\","
                + "\"choices\":[{\"index\":0,\"finish_reason\":\"stop\",\"message\":{\"role\":\"assistant\","
                + "\"content\":\"" + content + "\"}}]}");
    }
}
