/*
 * MyBatis-Plus mapper giving generic CRUD over the model_config table through ModelConfigPO.
 */
package com.lanvenia.snail.ai.persistence.model.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lanvenia.snail.ai.persistence.model.po.ModelConfigPO;

public interface ModelConfigMapper extends BaseMapper<ModelConfigPO> {
}
