/*
 * Computes a hex SHA-256 digest of a string.
 */
package com.lanvenia.snail.ai.features.rag.util;

import cn.hutool.crypto.digest.DigestUtil;

/**
 * 内容摘要工具
 */
public final class ContentHashUtil {

    private ContentHashUtil() {
    }

    public static String sha256Hex(String content) {
        // Null hashes the same as an empty string instead of throwing.
        return DigestUtil.sha256Hex(content == null ? "" : content);
    }
}
