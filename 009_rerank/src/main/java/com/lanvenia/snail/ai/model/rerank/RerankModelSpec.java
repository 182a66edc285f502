/*
 * Immutable record of endpoint, credentials, model key and extra attributes that
 * RerankModelAdapter.create receives to build a client.
 */
package com.lanvenia.snail.ai.model.rerank;

import com.lanvenia.snail.ai.common.model.ConfigExtAttrsDTO;

public record RerankModelSpec(
        String adapterKey,
        String providerKey,
        String baseUrl,
        String apiKey,
        String modelKey,
        ConfigExtAttrsDTO configJson
) {
}
