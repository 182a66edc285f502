/*
 * Looks up the model configuration marked as vision fallback and returns it as a DTO, or null when
 * no row is marked.
 */
package com.lanvenia.snail.ai.model.handle;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.lanvenia.snail.ai.model.dto.ModelConfigInfoDTO;
import com.lanvenia.snail.ai.persistence.model.mapper.ModelConfigMapper;
import com.lanvenia.snail.ai.persistence.model.po.ModelConfigPO;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 视觉兜底模型解析：取模型管理中标记为视觉兜底的模型配置。
 */
@Component
@RequiredArgsConstructor
public class VisionModelConfigResolver {

    private final ModelConfigMapper modelConfigMapper;

    public ModelConfigInfoDTO getDefaultVisionChatModel() {
        // Several rows may carry the flag; ordering by id with LIMIT 1 picks the lowest id every
        // time. LIMIT is appended as raw SQL, so the database must accept that syntax.
        ModelConfigPO config = modelConfigMapper.selectOne(new LambdaQueryWrapper<ModelConfigPO>()
                .eq(ModelConfigPO::getVisionFallback, true)
                .orderByAsc(ModelConfigPO::getId)
                .last("LIMIT 1"));
        // Copies by property name, so visionFallback, which the DTO lacks, is dropped.
        return config == null ? null : BeanUtil.copyProperties(config, ModelConfigInfoDTO.class);
    }
}
