/*
 * Chooses, from all storage beans Spring injects, the one whose type matches the storage-type
 * property, which defaults to LOCAL.
 */
package com.lanvenia.snail.ai.features.resource.strategy;

import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.features.resource.enums.ResourceStorageTypeEnum;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 按配置的存储类型选择资源存储实现。
 */
@Component
public class ResourceStorageFactory {

    private final List<ResourceStorageService> storageServices;
    private final String storageType;

    public ResourceStorageFactory(List<ResourceStorageService> storageServices,
                                  @Value("${snail-ai.resource.storage-type:LOCAL}") String storageType) {
        this.storageServices = storageServices;
        this.storageType = storageType;
    }

    public ResourceStorageService getStorage() {
        // The type is resolved again on every call; if fromValue returns null, the null check
        // makes every service fail the filter, so orElseThrow reports the raw configured value.
        ResourceStorageTypeEnum type = ResourceStorageTypeEnum.fromValue(storageType);
        // When several services report the same type, the first in list order wins.
        return storageServices.stream()
                .filter(service -> type != null && type.getValue().equals(service.getType()))
                .findFirst()
                .orElseThrow(() -> new SnailAiException("不支持的资源存储类型: " + storageType));
    }
}
