/*
 * Lists which duplicate checks matched an item: none, name, content, or both.
 */
package com.lanvenia.snail.ai.features.rag.dedup;

/**
 * 重复命中类型。
 */
public enum DedupMatchType {
    NONE,
    BY_NAME,
    BY_CONTENT,
    BOTH
}
