/*
 * Lists the supported full-text engine types; ELASTICSEARCH is the only one.
 */
package com.lanvenia.snail.ai.search.storage.search.enums;

/**
 * 全文检索引擎类型
 */
public enum SearchEngineEnum {
    ELASTICSEARCH
}
