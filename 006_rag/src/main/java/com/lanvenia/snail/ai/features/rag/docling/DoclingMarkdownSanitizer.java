/*
 * Strips base64 data-URI images out of Docling markdown, replacing each with a placeholder, then
 * collapses long runs of blank lines.
 */
package com.lanvenia.snail.ai.features.rag.docling;

import java.util.regex.Pattern;

/**
 * Docling Markdown 输出清洗工具。
 */
public final class DoclingMarkdownSanitizer {

    /**
     * Matches ![alt](data:image/...) up to the first closing parenthesis; images that link to
     * ordinary URLs are left untouched.
     */
    private static final Pattern BASE64_IMAGE_PATTERN =
            Pattern.compile("!\\[[^]]*]\\(data:image/[^)]+\\)");
    private static final Pattern EXTRA_BLANK_LINE_PATTERN =
            Pattern.compile("\\n{3,}");

    private DoclingMarkdownSanitizer() {
    }

    /**
     * 将 Markdown 中的 base64 内嵌图片替换为占位标记并压缩多余空行，
     * 避免结果预览和文档索引被大段二进制文本污染。
     */
    public static String cleanBase64Images(String markdown) {
        if (markdown == null) {
            return null;
        }
        String withoutImages = BASE64_IMAGE_PATTERN
                .matcher(markdown)
                .replaceAll("[image]");
        // For example, "a\n\n\n\nb" becomes "a\n\nb"; trim then drops leading and trailing
        // whitespace.
        return EXTRA_BLANK_LINE_PATTERN
                .matcher(withoutImages)
                .replaceAll("\n\n")
                .trim();
    }
}
