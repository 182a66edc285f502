package com.lanvenia.snail.ai.common.model;

/**
 * 重排序模型客户端
 */
public interface RerankApiClient {
}
