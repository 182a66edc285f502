/*
 * Builds a full-text search engine by looking up the builder function registered for the requested
 * type in a shared map and applying it to the config.
 */
package com.lanvenia.snail.ai.search.storage.search;

import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.search.storage.search.enums.SearchEngineEnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * 全文检索引擎工厂：各检索模块启动时把构建方法注册到 REGISTER。
 */
public final class SearchEngineFactory {

    /**
     * Public and mutable: a builder must be put here before build is called for its type, and the
     * concurrent map allows registration from several threads.
     */
    public static final Map<SearchEngineEnum, Function<SearchEngineConfigDTO, Object>> REGISTER =
            new ConcurrentHashMap<>();

    private SearchEngineFactory() {
    }

    public static Object build(SearchEngineConfigDTO configDTO) {
        // A null type throws at get, since ConcurrentHashMap rejects null keys.
        Function<SearchEngineConfigDTO, Object> builder = REGISTER.get(configDTO.getType());
        if (builder == null) {
            throw new SnailAiException("未注册的检索引擎类型: " + configDTO.getType());
        }
        return builder.apply(configDTO);
    }
}
