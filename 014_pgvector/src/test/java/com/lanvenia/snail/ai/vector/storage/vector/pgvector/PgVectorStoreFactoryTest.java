/*
 * Checks that the factory builds pgvector stores from JSON settings, that stores with equal
 * settings reuse one pooled data source, and that the pool is dropped once the lifecycle closes.
 * The single test depends on its order of steps: start the lifecycle, build twice and compare data
 * sources, vary the database, close and rebuild, clean up, then switch to an unsupported type.
 */
package com.lanvenia.snail.ai.vector.storage.vector.pgvector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.vector.storage.enums.VectorStoreType;
import com.lanvenia.snail.ai.vector.storage.vector.VectorStoreConfigDTO;
import com.lanvenia.snail.ai.vector.storage.vector.VectorStoreFactory;
import com.zaxxer.hikari.HikariDataSource;

import org.junit.jupiter.api.Test;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.jdbc.core.JdbcTemplate;

class PgVectorStoreFactoryTest {

    private static final String SETTINGS = "{\"database\":\"postgres\",\"username\":\"postgres\",\"tableName\":\"kb_1\"}";

    @Test
    void buildsPgVectorStoresSharingOneDataSourceUntilClosed() {
        new PgVectorLifecycle().start();
        VectorStoreConfigDTO config = VectorStoreConfigDTO.builder()
                .type(VectorStoreType.PG_VECTOR)
                .embeddingModel(mock(EmbeddingModel.class))
                .dimensions(768)
                .config(SETTINGS)
                .build();

        PgSnailAiVectorStore first = (PgSnailAiVectorStore) VectorStoreFactory.build(config);
        PgSnailAiVectorStore second = (PgSnailAiVectorStore) VectorStoreFactory.build(config);
        HikariDataSource dataSource = (HikariDataSource) first.<JdbcTemplate>getNativeClient().orElseThrow().getDataSource();
        // Both stores come from the same settings, so this identity check (isSameAs, not equality)
        // shows the pool is cached rather than recreated.
        assertThat(second.<JdbcTemplate>getNativeClient().orElseThrow().getDataSource()).isSameAs(dataSource);
        assertThat(dataSource.getJdbcUrl()).isEqualTo("jdbc:postgresql://127.0.0.1:5432/postgres");

        PgVectorSettings other = new PgVectorSettings();
        other.setDatabase("test");
        // A different database name yields a separate pool, while settings with no database still
        // produce a URL that ends in a bare slash.
        assertThat(PgDataSourceFactory.getDataSource(other)).isNotSameAs(dataSource);
        assertThat(PgDataSourceFactory.getDataSource(new PgVectorSettings()).getJdbcUrl())
                .isEqualTo("jdbc:postgresql://127.0.0.1:5432/");

        // After close, the cached pool is shut and the next build must create a new one; closeAll
        // then releases that new pool.
        new PgVectorLifecycle().close();
        assertThat(dataSource.isClosed()).isTrue();
        assertThat(((PgSnailAiVectorStore) VectorStoreFactory.build(config)).<JdbcTemplate>getNativeClient()
                .orElseThrow().getDataSource()).isNotSameAs(dataSource);
        PgDataSourceFactory.closeAll();

        // Only the type changes, so the failure comes from the factory rejecting MILVUS, and the
        // message names the rejected type.
        config.setType(VectorStoreType.MILVUS);
        assertThatThrownBy(() -> VectorStoreFactory.build(config)).isInstanceOf(SnailAiException.class)
                .hasMessageContaining("MILVUS");
    }
}
