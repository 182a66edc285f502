/*
 * Maps one row of rag_chunk: a piece of a document's text with its paragraph and chunk position,
 * token count, content hash and source type.
 */
package com.lanvenia.snail.ai.persistence.rag.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 知识库分块 rag_chunk
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("rag_chunk")
public class RagChunkPO {

    /**
     * The database generates the id on insert, and MyBatis-Plus writes it back into this field.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private Long ragId;
    private Long documentId;
    private Integer paragraphIndex;
    private Integer chunkIndex;
    private String content;
    private Integer tokenCount;
    private String contentHash;
    /**
     * 来源类型，见 RagChunkSourceTypeEnum
     */
    private String sourceType;
}
