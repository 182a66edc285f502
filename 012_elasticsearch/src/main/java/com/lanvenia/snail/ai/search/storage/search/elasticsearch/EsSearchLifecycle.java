/*
 * Registers, at startup, a factory that turns a config object's JSON text into settings and builds
 * an Elasticsearch search engine from them.
 */
package com.lanvenia.snail.ai.search.storage.search.elasticsearch;

import com.lanvenia.snail.ai.common.Lifecycle;
import com.lanvenia.snail.ai.common.util.JsonUtil;
import com.lanvenia.snail.ai.search.storage.search.SearchEngineFactory;
import com.lanvenia.snail.ai.search.storage.search.enums.SearchEngineEnum;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * <p>
 * ES 全文检索生命周期
 * </p>
 */
@Slf4j
@Component
public class EsSearchLifecycle implements Lifecycle {

    public void start() {
        // The lambda runs once per config, parsing its JSON string and building a new engine each
        // time.
        SearchEngineFactory.REGISTER.put(SearchEngineEnum.ELASTICSEARCH, (configDTO) ->
                ElasticsearchSearchEngine.builder()
                        .setConfig(JsonUtil.parseObject(configDTO.getConfig(), ElasticsearchVectorSettings.class))
                        .build());
        log.info("Elasticsearch 全文检索引擎已注册");
    }

    /**
     * Nothing is removed from the registry here.
     */
    public void close() {
    }
}
