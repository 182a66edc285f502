/*
 * Static registry that maps a vector store type to a function that builds a VectorStore from its
 * config. build looks up the function by the config's type and applies it. Each type must
 * therefore be registered before its first build.
 */
package com.lanvenia.snail.ai.vector.storage.vector;

import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.vector.storage.enums.VectorStoreType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.ai.vectorstore.VectorStore;

/**
 * 向量库工厂：各向量库模块启动时把构建方法注册到 REGISTER。
 */
public final class VectorStoreFactory {

    /**
     * Public and mutable so that modules can add their builders. ConcurrentHashMap lets
     * registration and lookup run on different threads, and a later put for the same type replaces
     * the earlier builder.
     */
    public static final Map<VectorStoreType, Function<VectorStoreConfigDTO, VectorStore>> REGISTER =
            new ConcurrentHashMap<>();

    private VectorStoreFactory() {
    }

    public static VectorStore build(VectorStoreConfigDTO configDTO) {
        // ConcurrentHashMap.get throws NullPointerException for a null key, so a config without a
        // type fails here rather than with the SnailAiException below.
        Function<VectorStoreConfigDTO, VectorStore> builder = REGISTER.get(configDTO.getType());
        if (builder == null) {
            throw new SnailAiException("未注册的向量库类型: " + configDTO.getType());
        }
        return builder.apply(configDTO);
    }
}
