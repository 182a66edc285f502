/*
 * Holds the output of a Docling parse: a success flag or error text, Markdown content, counts,
 * structural elements and extracted images. DocumentIngestionPipeline reads the images list to
 * build image chunks and to save image files.
 */
package com.lanvenia.snail.ai.features.rag.docling;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Docling 解析结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoclingParseResult {

    /**
     * A primitive, so a builder result reads false unless success is set explicitly.
     */
    private boolean success;
    private String errorMessage;
    private String markdownContent;
    private String docMetadata;
    private Integer pageCount;
    private Integer elementCount;
    private Integer tableCount;
    private Integer imageCount;
    /**
     * 解析耗时，单位毫秒
     */
    private Integer parseTime;
    private List<DoclingElement> elements;
    private List<DoclingImage> images;

    /**
     * All other fields stay null, so callers must check success before reading the content, counts
     * or lists.
     */
    public static DoclingParseResult fail(String errorMessage) {
        return DoclingParseResult.builder()
                .success(false)
                .errorMessage(errorMessage)
                .build();
    }

    /**
     * 文档结构化元素（标题、段落、表格、图片等）
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DoclingElement {
        private Integer index;
        private String type;
        private String text;
        private Integer page;
        private Integer level;
    }

    /**
     * 文档中的图片
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DoclingImage {
        /**
         * Base64 image data. The ingestion pipeline decodes it with the MIME decoder, which
         * ignores line breaks inside the data.
         */
        private String base64;
        private String caption;
        private String figureNo;
        private String figureTitle;
        private String sectionTitle;
        /**
         * 对应图片元素的 index
         */
        private Integer elementIndex;
        private Integer page;
        /**
         * Copied into the saved image record by the ingestion pipeline.
         */
        private String ocrText;
    }
}
