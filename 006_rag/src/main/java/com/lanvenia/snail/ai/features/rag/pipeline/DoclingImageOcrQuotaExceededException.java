/*
 * Unchecked exception wrapping a cause when image OCR hits a model quota or rate limit.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

/**
 * Docling 图片 OCR 命中模型额度或速率限制。
 */
public class DoclingImageOcrQuotaExceededException extends RuntimeException {

    public DoclingImageOcrQuotaExceededException(String message, Throwable cause) {
        super(message, cause);
    }
}
