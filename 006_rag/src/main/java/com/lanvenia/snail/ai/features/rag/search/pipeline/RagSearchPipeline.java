/*
 * Runs a knowledge search by creating one context and passing it through every handler in list
 * order. It then attaches images to whatever results remain. Handlers communicate only through the
 * context, so each one sees the results left by those before it.
 */
package com.lanvenia.snail.ai.features.rag.search.pipeline;

import com.lanvenia.snail.ai.common.dto.rag.SearchResult;
import com.lanvenia.snail.ai.features.rag.search.pipeline.handler.SearchResultImageEnricher;
import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;
import com.lanvenia.snail.ai.persistence.rag.po.RagPO;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 知识检索流水线：按 @Order 顺序执行所有 RagSearchHandler，再为结果回填图片。
 */
@Component
@RequiredArgsConstructor
public class RagSearchPipeline {

    /**
     * Spring 按 @Order 排好序注入
     */
    private final List<RagSearchHandler> handlers;
    private final SearchResultImageEnricher searchResultImageEnricher;

    public List<SearchResult> search(RagPO knowledge, String query, RagConfigDO.SearchParams searchParams) {
        RagSearchContext ctx = new RagSearchContext();
        ctx.setKnowledge(knowledge);
        ctx.setQuery(query);
        ctx.setSearchParams(searchParams);
        // Results start as a mutable empty list so handlers can add to it directly. A handler may
        // also replace the list, and the enricher and the return value use whatever list is there
        // at the end.
        ctx.setResults(new ArrayList<>());
        // An exception from any handler stops the remaining handlers and skips image enrichment.
        handlers.forEach(handler -> handler.handle(ctx));
        searchResultImageEnricher.enrich(ctx.getResults(), query);
        return ctx.getResults();
    }
}
