/*
 * Lists the storage backends a resource may use, each with a string value that fromValue maps back
 * to its constant.
 */
package com.lanvenia.snail.ai.features.resource.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ResourceStorageTypeEnum {

    LOCAL("LOCAL"),
    MINIO("MINIO"),
    EXTERNAL("EXTERNAL");

    private final String value;

    public static ResourceStorageTypeEnum fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (ResourceStorageTypeEnum e : values()) {
            // Matching ignores case, so "minio" gives MINIO; null or unmatched input returns null.
            if (e.value.equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }
}
