/*
 * Wraps Elasticsearch connection settings and is created through a builder whose setters carry the
 * prefix set, as in setConfig.
 */
package com.lanvenia.snail.ai.search.storage.search.elasticsearch;

import lombok.Builder;

/**
 * Elasticsearch 全文检索引擎
 */
@Builder(setterPrefix = "set")
public class ElasticsearchSearchEngine {

    private final ElasticsearchVectorSettings config;
}
