/*
 * Unchecked exception for failed model calls. Its only constructor requires both a message and the
 * underlying cause.
 */
package com.lanvenia.snail.ai.common.model;

/**
 * 模型调用异常，保留原始异常作为 cause。
 */
public class ModelCallException extends RuntimeException {

    public ModelCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
