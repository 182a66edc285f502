/*
 * Input to VectorStoreFactory.build. The type field picks the registered builder, which then
 * receives this whole object, including the embedding model, the vector size and the connection
 * JSON.
 */
package com.lanvenia.snail.ai.vector.storage.vector;

import com.lanvenia.snail.ai.vector.storage.enums.VectorStoreType;

import lombok.Builder;
import lombok.Data;

import org.springframework.ai.embedding.EmbeddingModel;

/**
 * 构建向量库所需的配置
 */
@Data
@Builder
public class VectorStoreConfigDTO {

    private VectorStoreType type;

    private EmbeddingModel embeddingModel;

    private Integer dimensions;

    /**
     * 向量库连接配置（JSON）
     */
    private String config;
}
