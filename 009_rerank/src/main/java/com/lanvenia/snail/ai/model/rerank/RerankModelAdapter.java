/*
 * Contract for turning a RerankModelSpec into a RerankApiClient, with each implementation
 * identified by its adapter key string.
 */
package com.lanvenia.snail.ai.model.rerank;

import com.lanvenia.snail.ai.common.model.RerankApiClient;

/**
 * 重排序模型适配器接口，每个 Adapter 对应一个重排序模型适配器。
 */
public interface RerankModelAdapter {

    String adapterKey();

    RerankApiClient create(RerankModelSpec spec);
}
