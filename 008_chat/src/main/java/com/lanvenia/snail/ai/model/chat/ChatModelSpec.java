/*
 * Immutable values passed to ChatModelAdapter.create: endpoint URL, API key, adapter, provider and
 * model keys, plus extra config attributes.
 */
package com.lanvenia.snail.ai.model.chat;

import com.lanvenia.snail.ai.common.model.ConfigExtAttrsDTO;

public record ChatModelSpec(String adapterKey, String providerKey, String baseUrl, String apiKey, String modelKey,
                            ConfigExtAttrsDTO configJson) {
}
