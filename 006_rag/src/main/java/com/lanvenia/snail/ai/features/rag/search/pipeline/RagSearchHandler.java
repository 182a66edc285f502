/*
 * One step of knowledge search. It reads and changes the shared context and returns nothing.
 */
package com.lanvenia.snail.ai.features.rag.search.pipeline;

/**
 * 知识检索流水线处理器，按 @Order 顺序执行。
 */
public interface RagSearchHandler {

    void handle(RagSearchContext ctx);
}
