/*
 * Generic response wrapper holding a status code, a message and a payload of type T.
 */
package com.lanvenia.snail.ai.common.model;

import lombok.Data;

/**
 * 接口统一返回结果
 */
@Data
public class Result<T> {

    private Integer status;

    private String message;

    private T data;
}
