/*
 * Contract for building a Spring AI ChatModel from a dispatch request's model configuration.
 */
package com.lanvenia.snail.ai.agent.core.executor.model;

import com.lanvenia.snail.ai.common.dto.agent.ChatDispatchRequest;

import org.springframework.ai.chat.model.ChatModel;

public interface ChatModelFactory {
    ChatModel build(ChatDispatchRequest.ModelConfig modelConfig);
}
