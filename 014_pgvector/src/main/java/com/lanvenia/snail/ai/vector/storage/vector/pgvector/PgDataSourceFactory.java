/*
 * Caches one Hikari connection pool per distinct PgVector settings value, so equal settings share
 * a pool.
 */
package com.lanvenia.snail.ai.vector.storage.vector.pgvector;

import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PgVector 数据源工厂：相同配置复用同一个连接池。
 */
public final class PgDataSourceFactory {

    private static final Map<PgVectorSettings, HikariDataSource> DATA_SOURCES = new ConcurrentHashMap<>();

    private PgDataSourceFactory() {
    }

    public static HikariDataSource getDataSource(PgVectorSettings settings) {
        return DATA_SOURCES.computeIfAbsent(settings, key -> {
            HikariDataSource dataSource = new HikariDataSource();
            dataSource.setJdbcUrl("jdbc:postgresql://" + key.getHost() + ":" + key.getPort() + "/" + Objects.toString(key.getDatabase(), ""));
            dataSource.setUsername(key.getUsername());
            dataSource.setPassword(key.getPassword());
            return dataSource;
        });
    }

    public static void closeAll() {
        // Closes every pool and empties the cache; later calls open new pools.
        DATA_SOURCES.values().forEach(HikariDataSource::close);
        DATA_SOURCES.clear();
    }
}
