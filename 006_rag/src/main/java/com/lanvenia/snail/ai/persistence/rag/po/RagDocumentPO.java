/*
 * Describes a knowledge-base document by id, owning knowledge base, display name, file type and
 * storage object name; it has no table annotation.
 */
package com.lanvenia.snail.ai.persistence.rag.po;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 知识库文档
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RagDocumentPO {

    private Long id;
    private Long ragId;
    private String name;
    private String fileType;
    /**
     * 文档在资源存储中的对象名
     */
    private String objectName;
}
