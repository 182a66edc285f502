/*
 * Placing this annotation on a type makes Spring import SnailAiOpenApiAutoConfiguration.
 */
package com.lanvenia.snail.ai.openapi.client.starter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import({SnailAiOpenApiAutoConfiguration.class})
public @interface EnableSnailAiOpenApi {
}
