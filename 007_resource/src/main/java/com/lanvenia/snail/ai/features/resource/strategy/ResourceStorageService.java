package com.lanvenia.snail.ai.features.resource.strategy;

import java.io.InputStream;

/**
 * Storage backend contract; getType names the backend and each implementation handles the same
 * objectName keys across store, load, exists and delete.
 */
public interface ResourceStorageService {

    /**
     * Reports which storage type this implementation serves, compared against
     * ResourceStorageTypeEnum values.
     */
    String getType();

    /**
     * 存储资源文件
     *
     * @param objectName 对象名称（存储路径）
     * @param contentType 内容类型
     * @param inputStream 输入流
     * @return 存储后的路径
     */
    String store(String objectName, String contentType, InputStream inputStream);

    /**
     * 读取资源文件
     */
    InputStream load(String objectName);

    /**
     * 删除资源文件
     */
    void delete(String objectName);

    /**
     * 获取资源访问URL
     */
    String getAccessUrl(Long resourceId, String objectName);

    /**
     * 检查资源文件是否存在
     */
    boolean exists(String objectName);
}
