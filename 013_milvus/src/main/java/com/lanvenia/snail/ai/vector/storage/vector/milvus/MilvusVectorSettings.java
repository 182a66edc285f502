/*
 * Holds Milvus connection settings with preset host, port, database and collection; Lombok
 * generates the accessors.
 */
package com.lanvenia.snail.ai.vector.storage.vector.milvus;

import lombok.Data;

/**
 * Milvus 连接配置
 */
@Data
public class MilvusVectorSettings {

    private String host = "127.0.0.1";

    private Integer port = 19530;

    /**
     * Username and password have no default and stay null unless set.
     */
    private String username;

    private String password;

    private String databaseName = "default";

    private String collectionName = "vector_store";
}
