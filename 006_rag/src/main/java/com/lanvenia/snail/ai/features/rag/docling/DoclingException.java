/*
 * Exception for Docling failures. As a subclass of SnailAiException, it is caught by any handler
 * for that type.
 */
package com.lanvenia.snail.ai.features.rag.docling;

import com.lanvenia.snail.ai.common.execption.SnailAiException;

/**
 * Docling 调用异常
 */
public class DoclingException extends SnailAiException {

    public DoclingException(String message) {
        super(message);
    }

    public DoclingException(String message, Throwable cause) {
        super(message, cause);
    }
}
