/*
 * Holds a knowledge base's configuration as four nested groups: parsing, chunking, model and
 * search parameters, each a Lombok data class with getters and setters. The parsing group nests a
 * further group of Docling options. Every field is a wrapper or reference type, so any setting can
 * be absent and its getter then returns null rather than a default.
 */
package com.lanvenia.snail.ai.persistence.rag.dataobject;

import java.util.List;

import lombok.Data;

/**
 * 知识库 RAG 配置
 */
@Data
public class RagConfigDO {

    private ParseParams parseParams;
    private ChunkParams chunkParams;
    private ModelParams modelParams;
    private SearchParams searchParams;

    /**
     * 解析参数
     */
    @Data
    public static class ParseParams {
        /**
         * 解析引擎，见 DocumentParseEngineEnum
         */
        private String engine;
        /**
         * Null when no Docling options are set, so callers must check it before reading any of its
         * fields.
         */
        private DoclingParams docling;
    }

    /**
     * Docling 解析参数
     */
    @Data
    public static class DoclingParams {
        private Boolean doOcr;
        private Boolean doTableStructure;
        private String imageExportMode;
        private List<String> ocrLang;
        private String pdfBackend;
        private Boolean saveImages;
        private Integer maxImageCount;
        private Long maxImageBytes;
    }

    /**
     * 分块参数
     */
    @Data
    public static class ChunkParams {
        /**
         * 是否识别图片文字
         */
        private Boolean imageOcr;
        /**
         * 每个分块的最大 token 数
         */
        private Integer chunkSize;
    }

    /**
     * 模型参数
     */
    @Data
    public static class ModelParams {
        private Long modelId;
    }

    /**
     * 检索参数
     */
    @Data
    public static class SearchParams {
        private Integer resultCount;
    }
}
