/*
 * Runtime-retained annotation for client interface methods, giving the request path appended to
 * the server URL and the HTTP method, of which POST is the only one defined.
 */
package com.lanvenia.snail.ai.openapi.client.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明 OpenAPI 客户端接口方法对应的请求路径和方法
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OpenApiMapping {

    /**
     * 请求路径，拼接在服务地址之后
     */
    String path();

    /**
     * Must be given at each use, though OpenApiClientFactory does not read it and always sends
     * POST.
     */
    HttpMethod method();

    enum HttpMethod {
        /**
         * 以唯一参数作为 JSON 请求体
         */
        POST
    }
}
