package com.lanvenia.snail.ai.common;

/**
 * 组件生命周期：服务启动后调用 start，关闭时调用 close。
 */
public interface Lifecycle {

    void start();

    void close();
}
