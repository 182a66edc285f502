/*
 * Holds the shared MCP default timeout, 60_000 ms, that is, 60 seconds.
 */
package com.lanvenia.snail.ai.common.constants;

/**
 * MCP 模块默认常量。
 */
public final class McpDefaults {

    /**
     * 默认超时时间，单位为毫秒。
     */
    public static final long DEFAULT_TIMEOUT_MS = 60_000L;

    private McpDefaults() {
    }
}
