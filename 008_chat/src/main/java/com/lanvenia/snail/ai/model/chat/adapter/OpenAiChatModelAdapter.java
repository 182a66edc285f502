/*
 * Builds a Spring AI chat model for endpoints that speak the OpenAI protocol. From a model spec it
 * creates an API client with the base URL and key, then default options with the model name,
 * temperature and max tokens. ModelRuntimeHandler picks it when a config's adapter key equals
 * "openai".
 */
package com.lanvenia.snail.ai.model.chat.adapter;

import com.lanvenia.snail.ai.common.model.ConfigExtAttrsDTO;
import com.lanvenia.snail.ai.model.chat.ChatModelAdapter;
import com.lanvenia.snail.ai.model.chat.ChatModelSpec;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.stereotype.Component;

/**
 * OpenAI 兼容协议的对话模型适配器
 */
@Component
public class OpenAiChatModelAdapter implements ChatModelAdapter {

    public static final String ADAPTER_KEY = "openai";

    @Override
    public String adapterKey() {
        return ADAPTER_KEY;
    }

    @Override
    public ChatModel create(ChatModelSpec spec) {
        // A new client and model are built on every call; nothing is cached here.
        OpenAiApi openAiApi = OpenAiApi.builder()
                .baseUrl(spec.baseUrl())
                .apiKey(spec.apiKey())
                .build();
        // A missing config falls back to an empty attributes object, so reading temperature and
        // max tokens never dereferences null.
        ConfigExtAttrsDTO attrs = spec.configJson() == null ? new ConfigExtAttrsDTO() : spec.configJson();
        OpenAiChatOptions options = OpenAiChatOptions.builder()
                .model(spec.modelKey())
                .temperature(attrs.getTemperature())
                .maxTokens(attrs.getMaxTokens())
                .build();
        return OpenAiChatModel.builder()
                .openAiApi(openAiApi)
                .defaultOptions(options)
                .build();
    }
}
