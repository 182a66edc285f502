/*
 * Decides whether OCR output is worth indexing by running the trimmed text through a chain of
 * checks. The checks, in order, are: not blank; at least eight letters, digits or CJK characters;
 * enough of them among all non-whitespace characters; not too many lines holding at most one such
 * character; and not too many repeated lines. The first check that fails returns false, and the
 * later checks are not run.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 图片 OCR 结果质量评估，判断识别结果是否可以入库。
 */
@Component
public class ImageOcrQualityEvaluator {

    /**
     * Thresholds for the checks; the two line limits are compared with a strict greater-than.
     */
    private static final int MIN_EFFECTIVE_CHAR_COUNT = 8;
    private static final double MIN_EFFECTIVE_CHAR_RATIO = 0.5D;
    private static final double MAX_SINGLE_CHAR_LINE_RATIO = 0.60D;
    private static final double MAX_REPEATED_LINE_RATIO = 0.50D;

    public boolean isIndexable(String text) {
        if (StrUtil.isBlank(text)) {
            return false;
        }

        String trimmedText = text.trim();
        int visibleCharCount = countVisibleChars(trimmedText);
        if (visibleCharCount == 0) {
            return false;
        }

        int effectiveCharCount = countEffectiveChars(trimmedText);
        if (effectiveCharCount < MIN_EFFECTIVE_CHAR_COUNT) {
            return false;
        }

        // Catches symbol-heavy noise: 10 effective characters out of 25 visible gives 0.4, which
        // is below 0.5 and rejects the text.
        if (effectiveCharCount / (double) visibleCharCount < MIN_EFFECTIVE_CHAR_RATIO) {
            return false;
        }

        // Lines are trimmed and blank ones dropped, so blank lines don't dilute the ratios and
        // padded copies of a line count as repeats.
        List<String> lines = trimmedText.lines()
                .map(String::trim)
                .filter(CharSequenceUtil::isNotBlank)
                .toList();
        if (hasTooManySingleCharLines(lines)) {
            return false;
        }

        return !hasTooManyRepeatedLines(lines);
    }

    private int countVisibleChars(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    private int countEffectiveChars(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (isEffectiveChar(text.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    private boolean isEffectiveChar(char ch) {
        return Character.isLetterOrDigit(ch) || isCjkChar(ch);
    }

    private boolean isCjkChar(char ch) {
        Character.UnicodeScript script = Character.UnicodeScript.of(ch);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL;
    }

    private boolean hasTooManySingleCharLines(List<String> lines) {
        if (lines.isEmpty()) {
            return false;
        }

        long singleCharLineCount = lines.stream()
                .filter(line -> countEffectiveChars(line) <= 1)
                .count();
        // With 5 lines, 3 single-character lines give 0.6, which is not above the limit and
        // passes; 4 give 0.8 and fail.
        return singleCharLineCount / (double) lines.size() > MAX_SINGLE_CHAR_LINE_RATIO;
    }

    private boolean hasTooManyRepeatedLines(List<String> lines) {
        // A lone line can't repeat, so it skips the ratio.
        if (lines.size() <= 1) {
            return false;
        }

        Set<String> distinctLines = new HashSet<>(lines);
        // Counts copies beyond the first: lines A, A, A, B give 4 - 2 = 2 repeats and a ratio of
        // 0.5, which still passes.
        int repeatedLineCount = lines.size() - distinctLines.size();
        return repeatedLineCount / (double) lines.size() > MAX_REPEATED_LINE_RATIO;
    }
}
