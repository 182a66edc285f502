/*
 * Supplies an input stream holding a RAG document's stored content.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentPO;

import java.io.InputStream;

public interface DocumentContentResolver {

    InputStream resolve(RagDocumentPO document);
}
