/*
 * Mutable state shared by the handlers of one search. It holds the knowledge base, query and
 * parameters set at the start, plus a results list that handlers fill or replace.
 */
package com.lanvenia.snail.ai.features.rag.search.pipeline;

import com.lanvenia.snail.ai.common.dto.rag.SearchResult;
import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;
import com.lanvenia.snail.ai.persistence.rag.po.RagPO;

import java.util.List;

import lombok.Data;

/**
 * 知识检索上下文，在各处理器之间传递。
 */
@Data
public class RagSearchContext {

    private RagPO knowledge;
    private String query;
    private RagConfigDO.SearchParams searchParams;
    private List<SearchResult> results;
}
