/*
 * Registers a Milvus entry in the shared vector store factory on start and closes Milvus client
 * connections on close, so start must come before any Milvus store is built.
 */
package com.lanvenia.snail.ai.vector.storage.vector.milvus;

import com.lanvenia.snail.ai.common.Lifecycle;
import com.lanvenia.snail.ai.common.util.JsonUtil;
import com.lanvenia.snail.ai.vector.storage.enums.VectorStoreType;
import com.lanvenia.snail.ai.vector.storage.vector.VectorStoreFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MilvusVectorLifecycle implements Lifecycle {

    @Override
    public void start() {
        // The lambda runs only when the factory is called, parsing that config's JSON settings
        // each time.
        VectorStoreFactory.REGISTER.put(VectorStoreType.MILVUS, (configDTO)
                -> new MilvusSnailAiVectorStore(configDTO.getEmbeddingModel(), configDTO.getDimensions(),
                JsonUtil.parseObject(configDTO.getConfig(), MilvusVectorSettings.class)));
        log.info("Milvus 向量库已注册");
    }

    @Override
    public void close() {
        MilvusClientFactory.closeAll();
        log.info("Milvus 向量库连接已关闭");
    }

}
