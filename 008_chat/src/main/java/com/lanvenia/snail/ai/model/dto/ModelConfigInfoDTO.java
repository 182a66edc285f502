/*
 * Carries a model configuration's adapter, provider, endpoint, key, model name and extension
 * attributes, filled by copying same-named properties from a model_config row.
 */
package com.lanvenia.snail.ai.model.dto;

import com.lanvenia.snail.ai.common.model.ConfigExtAttrsDTO;

import lombok.Data;

/**
 * 模型配置信息
 */
@Data
public class ModelConfigInfoDTO {

    private Long id;

    private String adapterKey;

    private String providerKey;

    private String baseUrl;

    private String apiKey;

    private String modelKey;

    private ConfigExtAttrsDTO configJson;
}
