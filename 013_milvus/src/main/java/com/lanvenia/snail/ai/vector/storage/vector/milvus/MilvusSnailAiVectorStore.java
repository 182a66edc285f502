/*
 * Spring AI Milvus vector store built from settings: it takes the cached client for those settings
 * and sets the database, collection and embedding dimension.
 */
package com.lanvenia.snail.ai.vector.storage.vector.milvus;

import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.vectorstore.milvus.MilvusVectorStore;

/**
 * Milvus 向量库
 */
public class MilvusSnailAiVectorStore extends MilvusVectorStore {

    public MilvusSnailAiVectorStore(EmbeddingModel embeddingModel, Integer dimensions, MilvusVectorSettings settings) {
        // The client comes from the shared factory, so stores with equal settings share one
        // client.
        super(MilvusVectorStore.builder(MilvusClientFactory.getClient(settings), embeddingModel)
                .databaseName(settings.getDatabaseName())
                .collectionName(settings.getCollectionName())
                .embeddingDimension(dimensions));
    }
}
