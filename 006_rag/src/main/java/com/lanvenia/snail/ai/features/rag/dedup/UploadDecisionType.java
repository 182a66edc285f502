/*
 * Lists the four outcomes an upload decision can take: new, reject, skip, overwrite.
 */
package com.lanvenia.snail.ai.features.rag.dedup;

/**
 * 上传决策类型。
 */
public enum UploadDecisionType {
    NEW,
    REJECT,
    SKIP,
    OVERWRITE
}
