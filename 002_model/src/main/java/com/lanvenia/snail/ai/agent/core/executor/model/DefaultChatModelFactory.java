/*
 * Builds a Spring AI ChatModel from a per-request model configuration. It looks up a registered
 * adapter by the config's adapter key and hands that adapter a spec made from the config's fields.
 * The adapter map is filled once in the constructor, and build only reads from it.
 */
package com.lanvenia.snail.ai.agent.core.executor.model;

import com.lanvenia.snail.ai.common.dto.agent.ChatDispatchRequest;
import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.model.chat.ChatModelAdapter;
import com.lanvenia.snail.ai.model.chat.ChatModelSpec;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.ai.chat.model.ChatModel;

/**
 * 按模型配置中的 adapterKey 选择适配器构建对话模型。
 */
public class DefaultChatModelFactory implements ChatModelFactory {

    /**
     * Keyed by each adapter's adapterKey. Collectors.toMap throws IllegalStateException during
     * construction if two adapters report the same key.
     */
    private final Map<String, ChatModelAdapter> adapters;

    public DefaultChatModelFactory(List<ChatModelAdapter> adapters) {
        this.adapters = adapters.stream()
                .collect(Collectors.toMap(ChatModelAdapter::adapterKey, Function.identity()));
    }

    @Override
    public ChatModel build(ChatDispatchRequest.ModelConfig modelConfig) {
        // A key with no registered adapter, for example "unknown", ends in a SnailAiException
        // whose message contains that key.
        ChatModelAdapter adapter = adapters.get(modelConfig.getAdapterKey());
        if (adapter == null) {
            throw new SnailAiException("不支持的模型适配器: " + modelConfig.getAdapterKey());
        }
        // The six config fields are passed positionally, so their order must match the
        // ChatModelSpec constructor.
        return adapter.create(new ChatModelSpec(modelConfig.getAdapterKey(), modelConfig.getProviderKey(),
                modelConfig.getBaseUrl(), modelConfig.getApiKey(), modelConfig.getModelKey(),
                modelConfig.getConfigJson()));
    }
}
