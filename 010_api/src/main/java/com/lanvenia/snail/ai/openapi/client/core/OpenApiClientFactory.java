/*
 * Creates JDK dynamic proxies for client interfaces so that each annotated method call becomes an
 * HTTP POST. Each proxy owns one RestClient that carries the base URL and the API key header on
 * every request. The invocation handler treats Object methods separately and sends all others to
 * invoke. invoke reads the path from @OpenApiMapping, posts the first argument as JSON and decodes
 * the body into the method's generic return type.
 */
package com.lanvenia.snail.ai.openapi.client.core;

import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.openapi.client.core.annotation.OpenApiMapping;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

/**
 * 为带 @OpenApiMapping 方法的接口创建代理，把每次方法调用转成对服务端的 HTTP 请求。
 */
public final class OpenApiClientFactory {

    public static final String API_KEY_HEADER = "X-Api-Key";

    private OpenApiClientFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> clientType, String serverUrl, String apiKey) {
        RestClient restClient = RestClient.builder()
                .baseUrl(serverUrl)
                .defaultHeader(API_KEY_HEADER, apiKey)
                .build();
        return (T) Proxy.newProxyInstance(clientType.getClassLoader(), new Class<?>[]{clientType},
                (proxy, method, args) -> {
                    // Object methods are not sent over HTTP: equals compares the argument with the
                    // proxy by identity, while hashCode and toString are invoked on the
                    // RestClient.
                    if (method.getDeclaringClass() == Object.class) {
                        return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(restClient, args);
                    }
                    return invoke(restClient, method, args);
                });
    }

    /**
     * Annotated methods must take at least one parameter, because args[0] becomes the body and a
     * no-argument call passes a null args array.
     */
    private static Object invoke(RestClient restClient, Method method, Object[] args) {
        // Reading the generic return type, e.g. Result<OpenApiEmbedTokenResponse>, lets the nested
        // data decode into its typed class rather than a map.
        OpenApiMapping mapping = method.getAnnotation(OpenApiMapping.class);
        if (mapping == null) {
            throw new SnailAiException("方法缺少 @OpenApiMapping: " + method.getName());
        }
        // 目前只有 POST：唯一参数作为 JSON 请求体，响应按方法的泛型返回类型读取
        return restClient.post()
                .uri(mapping.path())
                .contentType(MediaType.APPLICATION_JSON)
                .body(args[0])
                .retrieve()
                .body(ParameterizedTypeReference.forType(method.getGenericReturnType()));
    }
}
