/*
 * Starts every Lifecycle bean once the application has started, and closes them in the same list
 * order when the context shuts down.
 */
package com.lanvenia.snail.ai.admin.lifecycle;

import com.lanvenia.snail.ai.common.Lifecycle;

import jakarta.annotation.PreDestroy;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 应用启动后启动所有 Lifecycle 组件，关闭时逐个关闭。
 */
@Component
@RequiredArgsConstructor
public class LifecycleManager {

    private final List<Lifecycle> lifecycles;

    /**
     * ApplicationStartedEvent fires after the context is refreshed, so all beans already exist
     * when components start.
     */
    @EventListener(ApplicationStartedEvent.class)
    public void start() {
        lifecycles.forEach(Lifecycle::start);
    }

    @PreDestroy
    public void close() {
        lifecycles.forEach(Lifecycle::close);
    }
}
