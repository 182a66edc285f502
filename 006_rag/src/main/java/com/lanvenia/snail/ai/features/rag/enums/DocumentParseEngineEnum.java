/*
 * Enumerates document parse engines keyed by a lowercase string value, with a lookup that never
 * returns null.
 */
package com.lanvenia.snail.ai.features.rag.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 文档解析引擎。
 */
@Getter
@AllArgsConstructor
public enum DocumentParseEngineEnum {

    DEFAULT("default"),
    DOCLING("docling");

    private final String value;

    /**
     * Trims the input and matches it case-insensitively, so " Docling " gives DOCLING; null, blank
     * or unknown input gives DEFAULT.
     */
    public static DocumentParseEngineEnum fromValue(String value) {
        if (value == null || value.isBlank()) {
            return DEFAULT;
        }
        for (DocumentParseEngineEnum engine : values()) {
            if (engine.value.equalsIgnoreCase(value.trim())) {
                return engine;
            }
        }
        return DEFAULT;
    }
}
