/*
 * Maps one model_config row: adapter and provider keys, endpoint, API key, model name, JSON
 * extension attributes and the vision fallback flag.
 */
package com.lanvenia.snail.ai.persistence.model.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.JacksonTypeHandler;
import com.lanvenia.snail.ai.common.model.ConfigExtAttrsDTO;

import lombok.Data;

/**
 * 模型配置表 model_config
 */
@Data
@TableName(value = "model_config", autoResultMap = true)
public class ModelConfigPO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String adapterKey;

    private String providerKey;

    private String baseUrl;

    private String apiKey;

    private String modelKey;

    /**
     * Stored as JSON text and converted with Jackson; the handler applies when results are read
     * only because autoResultMap is enabled on the table.
     */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private ConfigExtAttrsDTO configJson;

    /**
     * 是否为视觉识别兜底模型（模型管理中标记）
     */
    private Boolean visionFallback;
}
