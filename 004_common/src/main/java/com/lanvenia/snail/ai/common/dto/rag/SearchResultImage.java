/*
 * Carries one image hit from a RAG search, tying it to its RAG, document, chunk and original
 * resource, with display text and how it matched. Lombok generates accessors, equals, hashCode, a
 * builder and both constructors, so results can be built field by field.
 */
package com.lanvenia.snail.ai.common.dto.rag;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 图片检索结果视图。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchResultImage {
    /**
     * 图片资源主键。
     */
    private Long id;
    /**
     * RAG主键。
     */
    private Long ragId;
    /**
     * 文档主键。
     */
    private Long documentId;
    /**
     * chunk主键。
     */
    private Long chunkId;
    /**
     * 原图资源主键。
     */
    private Long resourceId;
    /**
     * Index of the image; unset builder fields stay null, and no value is validated here.
     */
    private Integer imageIndex;
    private String imageUrl;
    private String caption;
    private String figureNo;
    private String figureTitle;
    private String sectionTitle;
    private Integer sourcePage;
    private String documentName;
    private String ocrText;
    /**
     * 图片命中类型。
     */
    private String matchType;
    /**
     * 图片综合命中分。
     */
    private Integer matchScore;
    /**
     * 图片命中原因。
     */
    private String matchReason;
    /**
     * 图片命中的关键词。
     */
    private List<String> matchedTerms;
    /**
     * 图片命中字段。
     */
    private List<String> matchedFields;
}
