/*
 * Stores resources as files under one base directory for the LOCAL storage type. Every operation
 * maps an object name to a path through resolve, which normalizes it and rejects any result
 * outside the base directory, so a name such as "../x" fails before the disk is touched. Access
 * URLs are the fixed ACCESS_PATH prefix plus the object name, not the file path.
 */
package com.lanvenia.snail.ai.features.resource.strategy;

import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.features.resource.enums.ResourceStorageTypeEnum;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 本地文件存储：对象存放在配置的目录下，由服务端在 ACCESS_PATH 下对外提供访问。
 */
@Service
public class LocalResourceStorageService implements ResourceStorageService {

    public static final String ACCESS_PATH = "/resource/local/";

    @Getter
    private final Path basePath;

    public LocalResourceStorageService(@Value("${snail-ai.resource.local.base-path:data/resource}") String basePath) {
        // Made absolute and normalized once so the startsWith check in resolve compares normalized
        // paths on both sides; the relative default data/resource resolves against the process
        // working directory.
        this.basePath = Path.of(basePath).toAbsolutePath().normalize();
    }

    @Override
    public String getType() {
        return ResourceStorageTypeEnum.LOCAL.getValue();
    }

    @Override
    public String store(String objectName, String contentType, InputStream inputStream) {
        Path target = resolve(objectName);
        try {
            // Creates missing parent directories so nested names like a/b/c.png can be written; an
            // existing file is overwritten.
            Files.createDirectories(target.getParent());
            Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
            // Returns the name unchanged; Files.copy does not close the input stream, so the
            // caller keeps ownership of it.
            return objectName;
        } catch (IOException e) {
            throw new SnailAiException("资源保存失败: " + objectName, e);
        }
    }

    @Override
    public InputStream load(String objectName) {
        try {
            // The caller must close the returned stream.
            return Files.newInputStream(resolve(objectName));
        } catch (IOException e) {
            throw new SnailAiException("资源读取失败: " + objectName, e);
        }
    }

    @Override
    public void delete(String objectName) {
        try {
            // A missing file is not an error.
            Files.deleteIfExists(resolve(objectName));
        } catch (IOException e) {
            throw new SnailAiException("资源删除失败: " + objectName, e);
        }
    }

    @Override
    public String getAccessUrl(Long resourceId, String objectName) {
        // The URL depends only on the object name; resourceId is not used here.
        return ACCESS_PATH + objectName;
    }

    @Override
    public boolean exists(String objectName) {
        return Files.exists(resolve(objectName));
    }

    private Path resolve(String objectName) {
        // With base /data/resource, "img/a.png" becomes /data/resource/img/a.png, while "../etc/x"
        // normalizes to /data/etc/x and an absolute "/etc/x" replaces the base entirely; both fail
        // the startsWith check.
        Path target = basePath.resolve(objectName).normalize();
        if (!target.startsWith(basePath)) {
            throw new SnailAiException("资源路径越界: " + objectName);
        }
        return target;
    }
}
