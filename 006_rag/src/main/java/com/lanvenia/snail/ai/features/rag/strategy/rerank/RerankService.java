package com.lanvenia.snail.ai.features.rag.strategy.rerank;

import com.lanvenia.snail.ai.common.dto.rag.SearchResult;

import java.util.List;

/**
 * 重排序服务接口
 */
public interface RerankService {

    /**
     * 对搜索结果进行重排序
     *
     * @param query   查询文本
     * @param results 搜索结果列表
     * @param topN    返回结果数量
     * @param skillId 技能ID
     * @return 重排序后的结果列表
     */
    List<SearchResult> rerank(String query, List<SearchResult> results, int topN, Long skillId);
}
