/*
 * Defines the OCR step for ingestion: one image request becomes text. The batch default calls the
 * single-image method once per request, in order.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import java.util.List;

/**
 * RAG 入库阶段的图片 OCR 抽象。
 */
public interface ImageOcrHandler {

    /**
     * 对单张图片执行 OCR，并返回可追加到文档文本中的识别结果。
     */
    String recognize(ImageOcrRequest request);

    /**
     * 批量识别图片。默认降级为串行单张识别，远程 OCR 实现可以覆写为批量调用。
     */
    default List<PaddleImageOcrResult> recognizeBatch(List<ImageOcrRequest> requests) {
        if (requests == null || requests.isEmpty()) {
            return List.of();
        }
        // Each result is marked success, even when the recognized text is empty.
        return requests.stream()
                .map(request -> PaddleImageOcrResult.success(request, recognize(request)))
                .toList();
    }
}
