/*
 * Carries an engine type, used as the lookup key in SearchEngineFactory's registry, and that
 * engine's connection settings as a JSON string.
 */
package com.lanvenia.snail.ai.search.storage.search;

import com.lanvenia.snail.ai.search.storage.search.enums.SearchEngineEnum;

import lombok.Builder;
import lombok.Data;

/**
 * 构建全文检索引擎所需的配置
 */
@Data
@Builder
public class SearchEngineConfigDTO {

    private SearchEngineEnum type;

    /**
     * 检索引擎连接配置（JSON）
     */
    private String config;
}
