/*
 * Holds Elasticsearch connection URIs, credentials and index name; every field starts null.
 */
package com.lanvenia.snail.ai.search.storage.search.elasticsearch;

import lombok.Data;

/**
 * Elasticsearch 连接配置
 */
@Data
public class ElasticsearchVectorSettings {

    private String uris;

    private String username;

    private String password;

    private String indexName;
}
