/*
 * Strategy contract for document parsers: each declares the file types it handles and turns a
 * stream into text.
 */
package com.lanvenia.snail.ai.features.rag.strategy.parser;

import com.lanvenia.snail.ai.features.rag.enums.DocumentParseEngineEnum;

import java.io.InputStream;

public interface DocumentParser {

    default String parserType() {
        return DocumentParseEngineEnum.DEFAULT.getValue();
    }

    boolean supports(String fileType);

    /**
     * Falls back to the stream-only parse, ignoring the request's type, name and config.
     */
    default DocumentParseResult parse(DocumentParseRequest request) {
        return DocumentParseResult.ofContent(parse(request.getInputStream()));
    }

    String parse(InputStream inputStream);
}
