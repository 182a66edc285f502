/*
 * Maps one row of rag_document_image: an image from a document, linked to its knowledge base,
 * document, chunk and stored resource, with caption, figure labels, section, page, document name
 * and OCR text.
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
 * 文档图片 rag_document_image
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("rag_document_image")
public class RagDocumentImagePO {

    /**
     * Auto-increment key assigned by the database on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private Long ragId;
    private Long documentId;
    private Long chunkId;
    private Long resourceId;
    private Integer imageIndex;
    private String imageUrl;
    private String caption;
    private String figureNo;
    private String figureTitle;
    private String sectionTitle;
    private Integer sourcePage;
    private String documentName;
    private String ocrText;
}
