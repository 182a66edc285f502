/*
 * Marker annotation that, placed on a Spring configuration class, imports
 * SnailAiAgentAutoConfiguration so that class's beans join the application context.
 */
package com.lanvenia.snail.ai.agent.starter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({SnailAiAgentAutoConfiguration.class})
public @interface EnableSnailAiAgent {
}
