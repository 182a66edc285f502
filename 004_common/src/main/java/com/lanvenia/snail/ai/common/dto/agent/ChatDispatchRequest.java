/*
 * Carries the model settings sent with a chat dispatch. DefaultChatModelFactory copies all six
 * ModelConfig fields into a ChatModelSpec, and Lombok @Data generates the accessors.
 */
package com.lanvenia.snail.ai.common.dto.agent;

import com.lanvenia.snail.ai.common.model.ConfigExtAttrsDTO;

import lombok.Data;

/**
 * 对话下发请求
 */
public class ChatDispatchRequest {

    /**
     * 模型配置，字段与 ChatModelSpec 一致。
     */
    @Data
    public static class ModelConfig {

        /**
         * Chooses the adapter in DefaultChatModelFactory.
         */
        private String adapterKey;

        private String providerKey;

        private String baseUrl;

        private String apiKey;

        private String modelKey;

        private ConfigExtAttrsDTO configJson;
    }
}
