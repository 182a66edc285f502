/*
 * Splits text into chunks whose estimated token count stays within a limit, and estimates token
 * counts for stored chunks. Text is split on blank lines into paragraphs, and paragraphs over the
 * limit are cut into pieces by length. The pieces are then packed greedily into chunks joined by
 * blank lines.
 */
package com.lanvenia.snail.ai.features.rag.strategy.chunker;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 按 token 估算切分文本：段落优先，超长段落按长度硬切。
 */
@Component
public class TokenAwareChunker {

    public static final int DEFAULT_CHUNK_TOKENS = 500;

    private static final String PARAGRAPH_SEPARATOR = "\n\n";

    /**
     * 估算 token 数：中日韩字符每字 1 个 token，其余非空白字符每 4 个 1 个 token。
     */
    public int estimateTokens(String text) {
        // Null, empty and whitespace-only text all count as 0 tokens.
        if (StrUtil.isBlank(text)) {
            return 0;
        }
        int cjkCount = 0;
        int otherCount = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isWhitespace(ch)) {
                continue;
            }
            // isIdeographic covers CJK ideographs but not kana or hangul, so those characters fall
            // into the four-per-token group.
            if (Character.isIdeographic(ch)) {
                cjkCount++;
            } else {
                otherCount++;
            }
        }
        // Rounds the other characters up to whole tokens. For example, "你好 hello" has 2 ideographs
        // and 5 other characters, giving 2 + (5+3)/4 = 4.
        return cjkCount + (otherCount + 3) / 4;
    }

    /**
     * 把文本切成每块不超过 maxTokens 的分块；maxTokens 为空或非正数时取默认值。
     */
    public List<String> split(String text, Integer maxTokens) {
        // A null, zero or negative limit becomes 500. Blank text returns an empty list.
        int limit = maxTokens == null || maxTokens <= 0 ? DEFAULT_CHUNK_TOKENS : maxTokens;
        List<String> chunks = new ArrayList<>();
        if (StrUtil.isBlank(text)) {
            return chunks;
        }
        StringBuilder current = new StringBuilder();
        // A blank line, even one holding only spaces or tabs, ends a paragraph, while single
        // newlines stay inside it.
        for (String paragraph : text.split("\\n\\s*\\n")) {
            for (String piece : cutParagraph(paragraph.trim(), limit)) {
                // Greedy packing: a new chunk starts only when appending the piece would push the
                // estimate over the limit. A piece is never split here, and each piece already
                // fits the limit on its own.
                if (current.length() > 0 && estimateTokens(current + PARAGRAPH_SEPARATOR + piece) > limit) {
                    chunks.add(current.toString());
                    current.setLength(0);
                }
                if (current.length() > 0) {
                    current.append(PARAGRAPH_SEPARATOR);
                }
                current.append(piece);
            }
        }
        if (current.length() > 0) {
            chunks.add(current.toString());
        }
        return chunks;
    }

    private List<String> cutParagraph(String paragraph, int limit) {
        if (paragraph.isEmpty()) {
            return List.of();
        }
        int tokens = estimateTokens(paragraph);
        if (tokens <= limit) {
            return List.of(paragraph);
        }
        // Scales the character count by limit/tokens. For example, 1200 ideographs with a limit of
        // 500 give pieces of 500, 500 and 200 characters. The long product avoids int overflow,
        // and the minimum of 1 guarantees progress.
        int pieceLength = Math.max(1, (int) ((long) paragraph.length() * limit / tokens));
        List<String> pieces = new ArrayList<>();
        for (int start = 0; start < paragraph.length(); start += pieceLength) {
            String piece = paragraph.substring(start, Math.min(paragraph.length(), start + pieceLength)).trim();
            if (!piece.isEmpty()) {
                // Uneven token density can leave a piece still over the limit, so each piece is
                // cut again recursively until it fits. A single character is at most one token, so
                // the recursion always ends.
                pieces.addAll(cutParagraph(piece, limit));
            }
        }
        return pieces;
    }
}
