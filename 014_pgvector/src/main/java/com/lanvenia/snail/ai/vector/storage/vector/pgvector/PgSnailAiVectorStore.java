/*
 * Spring AI PgVector store built on a JdbcTemplate over the cached pool for the given settings,
 * with schema and table from the settings and the vector dimension from the argument.
 */
package com.lanvenia.snail.ai.vector.storage.vector.pgvector;

import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * PgVector 向量库
 */
public class PgSnailAiVectorStore extends PgVectorStore {

    public PgSnailAiVectorStore(EmbeddingModel embeddingModel, Integer dimensions, PgVectorSettings settings) {
        // A new JdbcTemplate is created per store, but the pool beneath it is shared for equal
        // settings.
        super(PgVectorStore.builder(new JdbcTemplate(PgDataSourceFactory.getDataSource(settings)), embeddingModel)
                .schemaName(settings.getSchemaName())
                .vectorTableName(settings.getTableName())
                .dimensions(dimensions));
    }
}
