/*
 * Builds a Spring AI ChatModel from a ChatModelSpec; each adapter identifies itself by a string
 * key.
 */
package com.lanvenia.snail.ai.model.chat;

import org.springframework.ai.chat.model.ChatModel;

public interface ChatModelAdapter {
    String adapterKey();

    ChatModel create(ChatModelSpec spec);
}
