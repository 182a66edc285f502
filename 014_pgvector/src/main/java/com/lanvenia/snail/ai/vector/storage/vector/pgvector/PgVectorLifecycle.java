/*
 * Registers a builder for PG_VECTOR stores in the shared VectorStoreFactory registry on start, and
 * closes cached data sources on close. Each built PgSnailAiVectorStore takes the config's
 * embedding model, its dimensions, and its JSON config parsed into PgVectorSettings.
 */
package com.lanvenia.snail.ai.vector.storage.vector.pgvector;

import com.lanvenia.snail.ai.common.Lifecycle;
import com.lanvenia.snail.ai.common.util.JsonUtil;
import com.lanvenia.snail.ai.vector.storage.enums.VectorStoreType;
import com.lanvenia.snail.ai.vector.storage.vector.VectorStoreFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * PgVector 生命周期管理
 */
@Slf4j
@Component
public class PgVectorLifecycle implements Lifecycle {

    /**
     * The settings JSON is parsed inside the lambda, each time a store is built, so malformed JSON
     * fails only at store creation.
     */
    @Override
    public void start() {
        // 注册 PgVector 到 VectorStoreFactory
        VectorStoreFactory.REGISTER.put(
            VectorStoreType.PG_VECTOR,
            config -> new PgSnailAiVectorStore(
                config.getEmbeddingModel(),
                config.getDimensions(),
                JsonUtil.parseObject(config.getConfig(), PgVectorSettings.class)
            )
        );
        log.info("PgVector 向量库已注册");
    }

    /**
     * Only the data sources are closed; the registry entry added in start stays in place.
     */
    @Override
    public void close() {
        // 关闭所有缓存的数据源
        PgDataSourceFactory.closeAll();
        log.info("PgVector 向量库连接已关闭");
    }
}
