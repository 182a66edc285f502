/*
 * A search-pipeline step registered at order 20 for query rewriting. Its handle method leaves the
 * context unchanged.
 */
package com.lanvenia.snail.ai.features.rag.search.pipeline.handler;

import com.lanvenia.snail.ai.features.rag.search.pipeline.RagSearchContext;
import com.lanvenia.snail.ai.features.rag.search.pipeline.RagSearchHandler;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Query 改写 Handler
 */
@Component
@Order(20)
public class QueryRewriteHandler implements RagSearchHandler {

    @Override
    public void handle(RagSearchContext ctx) {
    }
}
