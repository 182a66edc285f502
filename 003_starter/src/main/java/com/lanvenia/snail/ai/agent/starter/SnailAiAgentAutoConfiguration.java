/*
 * Registers the default OpenAI adapter and a chat model factory that receives every
 * ChatModelAdapter bean in the context. Both beans back off when the application already defines
 * its own bean of that type.
 */
package com.lanvenia.snail.ai.agent.starter;

import com.lanvenia.snail.ai.agent.core.executor.model.ChatModelFactory;
import com.lanvenia.snail.ai.agent.core.executor.model.DefaultChatModelFactory;
import com.lanvenia.snail.ai.model.chat.ChatModelAdapter;
import com.lanvenia.snail.ai.model.chat.adapter.OpenAiChatModelAdapter;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Agent 客户端自动配置：注册模型适配器和对话模型工厂。
 */
@Configuration(proxyBeanMethods = false)
public class SnailAiAgentAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public OpenAiChatModelAdapter openAiChatModelAdapter() {
        return new OpenAiChatModelAdapter();
    }

    @Bean
    @ConditionalOnMissingBean
    public ChatModelFactory chatModelFactory(List<ChatModelAdapter> chatModelAdapters) {
        return new DefaultChatModelFactory(chatModelAdapters);
    }
}
