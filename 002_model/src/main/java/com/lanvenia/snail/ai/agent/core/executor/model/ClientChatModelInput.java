/*
 * Immutable record wrapping a dispatch request's model configuration as one value.
 */
package com.lanvenia.snail.ai.agent.core.executor.model;

import com.lanvenia.snail.ai.common.dto.agent.ChatDispatchRequest;

public record ClientChatModelInput(ChatDispatchRequest.ModelConfig modelConfig) {}
