/*
 * The kinds of vector store that VectorStoreFactory can build. Each kind needs a builder
 * registered under it before use.
 */
package com.lanvenia.snail.ai.vector.storage.enums;

/**
 * 向量库类型
 */
public enum VectorStoreType {
    MILVUS,
    PG_VECTOR
}
