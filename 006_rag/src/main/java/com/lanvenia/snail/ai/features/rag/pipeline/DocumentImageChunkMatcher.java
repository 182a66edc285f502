/*
 * Finds the stored text chunk an extracted image belongs to by searching chunk content for the
 * image's caption, figure title, section title and OCR text, in that priority. A field is used
 * only if it is long enough once punctuation and whitespace are stripped. This keeps bare figure
 * numbers or tiny labels from attaching an image to an unrelated chunk. Returns the id of the
 * first matching chunk, or null.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import cn.hutool.core.util.StrUtil;

import com.lanvenia.snail.ai.features.rag.docling.DoclingParseResult;
import com.lanvenia.snail.ai.persistence.rag.po.RagChunkPO;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class DocumentImageChunkMatcher {

    /**
     * Minimum length, after normalization, for the caption body and for the figure and section
     * titles. OCR text instead needs MIN_OCR_MATCH_LENGTH characters.
     */
    private static final int MIN_CAPTION_BODY_LENGTH = 2;
    private static final int MIN_OCR_MATCH_LENGTH = 6;
    /**
     * Removes a leading label such as "图 3" or "Figure 12". A caption that is only "Figure 3" then
     * has an empty body and is not used for matching.
     */
    private static final Pattern FIGURE_NO_PREFIX_PATTERN = Pattern.compile(
            "^(?:图|Figure)\\s*[0-9一二三四五六七八九十百千万]+\\s*",
            Pattern.CASE_INSENSITIVE);
    /**
     * Removes ASCII punctuation, whitespace and common full-width Chinese punctuation before
     * lengths are measured.
     */
    private static final Pattern NON_TEXT_PATTERN = Pattern.compile("[\\p{Punct}\\s，。！？、：；（）【】《》]+");

    public Long matchChunkId(DoclingParseResult.DoclingImage image, List<RagChunkPO> chunks) {
        // Null or empty input gives null, as does an image whose four text fields are all blank.
        if (image == null || chunks == null || chunks.isEmpty()) {
            return null;
        }
        String caption = StrUtil.trimToEmpty(image.getCaption());
        String figureTitle = StrUtil.trimToEmpty(image.getFigureTitle());
        String sectionTitle = StrUtil.trimToEmpty(image.getSectionTitle());
        String ocrText = StrUtil.trimToEmpty(image.getOcrText());
        if (StrUtil.isBlank(caption)
                && StrUtil.isBlank(figureTitle)
                && StrUtil.isBlank(sectionTitle)
                && StrUtil.isBlank(ocrText)) {
            return null;
        }
        // Each field in priority order is tried against the chunks in order, so the first chunk
        // holding the caption wins over an earlier one holding only the section title.
        String[][] passes = {{caption, "", "", ""}, {"", figureTitle, "", ""}, {"", "", sectionTitle, ""}, {"", "", "", ocrText}};
        for (String[] pass : passes) {
            for (RagChunkPO chunk : chunks) {
                // Null chunks and chunks with blank content are skipped.
                if (chunk == null || StrUtil.isBlank(chunk.getContent())) {
                    continue;
                }
                if (matches(chunk.getContent(), pass[0], pass[1], pass[2], pass[3])) {
                    return chunk.getId();
                }
            }
        }
        return null;
    }

    private boolean matches(
            String content,
            String caption,
            String figureTitle,
            String sectionTitle,
            String ocrText
    ) {
        // Normalization only decides whether a field is tried; the match itself is String.contains
        // on the trimmed field. For example, caption "图1 系统架构" has the body "系统架构" of length 4, so
        // it is tried, and it matches only where that full caption appears verbatim.
        if (isMeaningfulCaption(caption) && content.contains(caption)) {
            return true;
        }
        if (isMeaningfulText(figureTitle, MIN_CAPTION_BODY_LENGTH) && content.contains(figureTitle)) {
            return true;
        }
        if (isMeaningfulText(sectionTitle, MIN_CAPTION_BODY_LENGTH) && content.contains(sectionTitle)) {
            return true;
        }
        return isMeaningfulOcrText(ocrText) && content.contains(ocrText);
    }

    private boolean isMeaningfulCaption(String caption) {
        if (StrUtil.isBlank(caption)) {
            return false;
        }
        String body = FIGURE_NO_PREFIX_PATTERN.matcher(caption.trim()).replaceFirst("");
        return normalizedLength(body) >= MIN_CAPTION_BODY_LENGTH;
    }

    private boolean isMeaningfulOcrText(String ocrText) {
        return normalizedLength(ocrText) >= MIN_OCR_MATCH_LENGTH;
    }

    private boolean isMeaningfulText(String text, int minLength) {
        return normalizedLength(text) >= minLength;
    }

    private int normalizedLength(String text) {
        if (StrUtil.isBlank(text)) {
            return 0;
        }
        return NON_TEXT_PATTERN.matcher(text).replaceAll("").length();
    }
}
