/*
 * Document processing states, each carrying a fixed integer code from 0 to 3.
 */
package com.lanvenia.snail.ai.features.rag.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum DocumentStatus {

    INIT(0),

    PROCESSING(1),

    SUCCESS(2),

    FAIL(3);

    private final int status;
}
