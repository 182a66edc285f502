/*
 * Static JSON parsing over one shared Jackson ObjectMapper. Any failure is turned into a
 * SnailAiException.
 */
package com.lanvenia.snail.ai.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvenia.snail.ai.common.execption.SnailAiException;

/**
 * JSON 工具类（Jackson）
 */
public final class JsonUtil {

    /**
     * Unknown properties are ignored, so JSON with extra fields still maps onto a class that
     * declares fewer of them. The mapper is configured once here and shared by all callers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtil() {
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        try {
            // Every exception, including malformed input, is wrapped with Jackson's message
            // appended and kept as the cause.
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            throw new SnailAiException("JSON 解析失败: " + e.getMessage(), e);
        }
    }
}
