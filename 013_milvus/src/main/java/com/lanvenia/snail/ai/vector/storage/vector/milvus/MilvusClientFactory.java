/*
 * Caches one Milvus client per distinct settings value. Keys use the settings class's
 * Lombok-generated equals and hashCode, so equal settings share a client.
 */
package com.lanvenia.snail.ai.vector.storage.vector.milvus;

import cn.hutool.core.util.StrUtil;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Milvus 客户端工厂：相同配置复用同一个客户端。
 */
public final class MilvusClientFactory {

    private static final Map<MilvusVectorSettings, MilvusServiceClient> CLIENTS = new ConcurrentHashMap<>();

    private MilvusClientFactory() {
    }

    public static MilvusServiceClient getClient(MilvusVectorSettings settings) {
        // Settings serve as map keys, so they must not be changed after this call or their entry
        // can no longer be found.
        return CLIENTS.computeIfAbsent(settings, key -> {
            ConnectParam.Builder builder = ConnectParam.newBuilder()
                    .withHost(key.getHost())
                    .withPort(key.getPort())
                    .withDatabaseName(key.getDatabaseName());
            // Authorization is added only when a username is set, and the password is then passed
            // as given.
            if (StrUtil.isNotBlank(key.getUsername())) {
                builder.withAuthorization(key.getUsername(), key.getPassword());
            }
            return new MilvusServiceClient(builder.build());
        });
    }

    public static void closeAll() {
        // Closes every cached client and empties the cache; later getClient calls build new
        // clients.
        CLIENTS.values().forEach(MilvusServiceClient::close);
        CLIENTS.clear();
    }
}
