/*
 * One retrieved chunk with its score, its source document and any attached images. Lombok supplies
 * the builder, the accessors and both constructors.
 */
package com.lanvenia.snail.ai.common.dto.rag;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 检索结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchResult {

    private Long chunkId;

    private String content;

    private Double score;

    private Long documentId;

    private String documentName;

    private Map<String, Object> metadata;

    private List<SearchResultImage> images;
}
