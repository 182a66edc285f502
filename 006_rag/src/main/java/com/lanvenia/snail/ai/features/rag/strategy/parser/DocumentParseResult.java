/*
 * Holds a parser's output: plain content, optional Markdown, metadata, element counts, parse time
 * and the raw Docling result.
 */
package com.lanvenia.snail.ai.features.rag.strategy.parser;

import com.lanvenia.snail.ai.features.rag.docling.DoclingParseResult;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DocumentParseResult {

    private String content;
    private String markdownContent;
    private String docMetadata;
    private Integer pageCount;
    private Integer elementCount;
    private Integer tableCount;
    private Integer imageCount;
    private Integer parseTime;
    private DoclingParseResult doclingResult;

    /**
     * Sets only content and leaves every other field null; the interface's default request-based
     * parse builds its result this way.
     */
    public static DocumentParseResult ofContent(String content) {
        return DocumentParseResult.builder()
                .content(content)
                .build();
    }
}
