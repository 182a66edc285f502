/*
 * Opens a document's original file by its object name in the storage that the factory currently
 * returns. The caller owns the returned stream, and DocumentIngestionPipeline closes it with
 * try-with-resources.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import com.lanvenia.snail.ai.features.resource.strategy.ResourceStorageFactory;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentPO;

import java.io.InputStream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 从资源存储中读取文档原文件。
 */
@Component
@RequiredArgsConstructor
public class StorageDocumentContentResolver implements DocumentContentResolver {

    private final ResourceStorageFactory resourceStorageFactory;

    @Override
    public InputStream resolve(RagDocumentPO document) {
        return resourceStorageFactory.getStorage().load(document.getObjectName());
    }
}
