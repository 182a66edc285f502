/*
 * Chunk source types keyed by uppercase string values, with isImage testing a raw value.
 */
package com.lanvenia.snail.ai.features.rag.enums;

import lombok.Getter;

@Getter
public enum RagChunkSourceTypeEnum {
    TEXT("TEXT"),
    IMAGE("IMAGE");

    private final String value;

    RagChunkSourceTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match, so null or "image" gives false.
     */
    public static boolean isImage(String value) {
        return IMAGE.value.equals(value);
    }
}
