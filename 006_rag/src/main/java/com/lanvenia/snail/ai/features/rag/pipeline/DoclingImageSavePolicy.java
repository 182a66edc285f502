/*
 * Computes the image-count and byte-size limits applied when saving images extracted by Docling.
 * from() starts from the global values in DoclingProperties and lets a RAG config's Docling params
 * override each limit on its own. A null, zero or negative value at either level falls back to the
 * next level, ending at the DoclingProperties defaults. The resulting immutable policy answers
 * whether another image may be saved and whether an image is too large.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import com.lanvenia.snail.ai.features.rag.docling.DoclingProperties;
import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;

final class DoclingImageSavePolicy {

    private final int maxImageCount;
    private final long maxImageBytes;

    private DoclingImageSavePolicy(int maxImageCount, long maxImageBytes) {
        this.maxImageCount = maxImageCount;
        this.maxImageBytes = maxImageBytes;
    }

    static DoclingImageSavePolicy from(DoclingProperties properties, RagConfigDO config) {
        int globalMaxImageCount = resolveGlobalMaxImageCount(properties);
        long globalMaxImageBytes = resolveGlobalMaxImageBytes(properties);

        RagConfigDO.DoclingParams doclingParams = resolveDoclingParams(config);
        // For example, a global count of 20 with a config count of 0 gives 20, while a config
        // count of 8 gives 8.
        int effectiveMaxImageCount = doclingParams == null
                ? globalMaxImageCount
                : positiveOrDefault(doclingParams.getMaxImageCount(), globalMaxImageCount);
        long effectiveMaxImageBytes = doclingParams == null
                ? globalMaxImageBytes
                : positiveOrDefault(doclingParams.getMaxImageBytes(), globalMaxImageBytes);
        return new DoclingImageSavePolicy(effectiveMaxImageCount, effectiveMaxImageBytes);
    }

    /**
     * True once savedCount reaches the limit. With maxImageCount 5, counts 0 to 4 pass and the
     * sixth image is refused.
     */
    boolean isCountExceeded(int savedCount) {
        return savedCount >= maxImageCount;
    }

    /**
     * An image of exactly maxImageBytes is still accepted; only larger ones count as oversized.
     */
    boolean isOversized(long imageBytes) {
        return imageBytes > maxImageBytes;
    }

    int getMaxImageCount() {
        return maxImageCount;
    }

    long getMaxImageBytes() {
        return maxImageBytes;
    }

    /**
     * Returns null when the config or its parse params are absent, which makes from() use the
     * global limits.
     */
    private static RagConfigDO.DoclingParams resolveDoclingParams(RagConfigDO config) {
        if (config == null || config.getParseParams() == null) {
            return null;
        }
        return config.getParseParams().getDocling();
    }

    private static int resolveGlobalMaxImageCount(DoclingProperties properties) {
        if (properties == null) {
            return DoclingProperties.DEFAULT_MAX_IMAGE_COUNT;
        }
        return positiveOrDefault(properties.getMaxImageCount(), DoclingProperties.DEFAULT_MAX_IMAGE_COUNT);
    }

    private static long resolveGlobalMaxImageBytes(DoclingProperties properties) {
        if (properties == null) {
            return DoclingProperties.DEFAULT_MAX_IMAGE_BYTES;
        }
        return positiveOrDefault(properties.getMaxImageBytes(), DoclingProperties.DEFAULT_MAX_IMAGE_BYTES);
    }

    private static int positiveOrDefault(Integer value, int defaultValue) {
        return value != null && value > 0 ? value : defaultValue;
    }

    private static long positiveOrDefault(Long value, long defaultValue) {
        return value != null && value > 0 ? value : defaultValue;
    }
}
