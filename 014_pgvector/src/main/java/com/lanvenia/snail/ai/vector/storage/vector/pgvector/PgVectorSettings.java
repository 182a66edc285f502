/*
 * Holds pgvector connection settings with preset host, port, schema and table; Lombok generates
 * the accessors.
 */
package com.lanvenia.snail.ai.vector.storage.vector.pgvector;

import lombok.Data;

/**
 * PgVector 连接配置
 */
@Data
public class PgVectorSettings {

    private String host = "127.0.0.1";

    private Integer port = 5432;

    /**
     * Database, username and password have no default and stay null unless set.
     */
    private String database;

    private String username;

    private String password;

    private String schemaName = "public";

    private String tableName = "vector_store";
}
