/*
 * MyBatis-Plus mapper giving generic CRUD over the rag_chunk table through RagChunkPO.
 */
package com.lanvenia.snail.ai.persistence.rag.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lanvenia.snail.ai.persistence.rag.po.RagChunkPO;

public interface RagChunkMapper extends BaseMapper<RagChunkPO> {
}
