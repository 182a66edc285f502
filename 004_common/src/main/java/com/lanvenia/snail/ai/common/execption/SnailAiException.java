/*
 * Unchecked platform exception. Failed lookups and wrapped parse or read errors throw it, and the
 * two-argument form keeps the original cause.
 */
package com.lanvenia.snail.ai.common.execption;

/**
 * 平台业务异常
 */
public class SnailAiException extends RuntimeException {

    public SnailAiException(String message) {
        super(message);
    }

    public SnailAiException(String message, Throwable cause) {
        super(message, cause);
    }
}
