/*
 * Serves files kept by the local storage service over HTTP, so a stored object can be fetched by
 * URL.
 */
package com.lanvenia.snail.ai.admin;

import com.lanvenia.snail.ai.features.resource.strategy.LocalResourceStorageService;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 对外提供本地存储的资源文件。
 */
@Configuration
@RequiredArgsConstructor
public class ResourceWebConfig implements WebMvcConfigurer {

    /**
     * Supplies the folder that requests are served from; its base path is read once, when the
     * handlers are registered.
     */
    private final LocalResourceStorageService localResourceStorageService;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Every request under the access path is looked up as a relative file in that folder,
        // given as a file URI string.
        registry.addResourceHandler(LocalResourceStorageService.ACCESS_PATH + "**")
                .addResourceLocations(localResourceStorageService.getBasePath().toUri().toString());
    }
}
