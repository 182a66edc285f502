/*
 * Optional sampling temperature and token limit for a model. Both fields are boxed, so null means
 * the value is not set.
 */
package com.lanvenia.snail.ai.common.model;

import lombok.Data;

/**
 * 模型扩展属性，由适配器传给模型参数。
 */
@Data
public class ConfigExtAttrsDTO {

    private Double temperature;

    private Integer maxTokens;
}
