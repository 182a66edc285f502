package com.lanvenia.snail.ai.features.rag.pipeline;

import lombok.Builder;
import lombok.Data;

/**
 * 单张图片 OCR 识别请求。
 * 包含文档/图片位置和 base64 内容。
 */
@Data
@Builder
public class ImageOcrRequest {
    /**
     * The imageIndex, when set, becomes the batch id that matches response items back to requests,
     * so it should be unique within one call.
     */
    private Long documentId;
    private Integer imageIndex;
    private String base64Image;
    private Long modelConfigId;
}
