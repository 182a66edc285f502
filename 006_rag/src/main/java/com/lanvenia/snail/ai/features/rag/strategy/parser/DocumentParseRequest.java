/*
 * Carries one document's input stream, declared file type, file name and knowledge-base
 * configuration to a parser, built through the Lombok builder.
 */
package com.lanvenia.snail.ai.features.rag.strategy.parser;

import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;

import java.io.InputStream;

import lombok.Builder;
import lombok.Data;

/**
 * 文档解析请求
 */
@Data
@Builder
public class DocumentParseRequest {

    private InputStream inputStream;
    private String fileType;
    private String fileName;
    private RagConfigDO config;
}
