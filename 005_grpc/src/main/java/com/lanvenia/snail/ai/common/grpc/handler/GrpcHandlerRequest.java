/*
 * Carries one request's id, uri, headers and body, and reads the known headers by the keys in
 * HeaderConstants. Each string getter goes through getHeader, so a missing map or key gives an
 * empty string instead of null.
 */
package com.lanvenia.snail.ai.common.grpc.handler;

import java.util.Map;

import com.lanvenia.snail.ai.common.grpc.constant.HeaderConstants;

import lombok.Builder;
import lombok.Data;

/**
 * Rpc 请求处理类
 *
 */
@Data
@Builder
public class GrpcHandlerRequest {

    /**
     * 请求 ID
     */
    private long reqId;

    /**
     * 请求地址
     */
    private String uri;

    /**
     * 请求头信息
     */
    private Map<String, String> headers;

    /**
     * 请求参数
     */
    private String body;

    /**
     * 获取特定header
     *
     * @param key
     * @return
     */
    public String getHeader(String key) {
        // A null map and an absent key both give an empty string, so callers need no null check.
        return headers != null ? headers.getOrDefault(key, "") : "";
    }

    /**
     * 获取 appId
     *
     * @return
     */
    public String getAppId() {
        return getHeader(HeaderConstants.APP_ID);
    }

    /**
     * 获取 token
     *
     * @return
     */
    public String getToken() {
        return getHeader(HeaderConstants.TOKEN);
    }

    /**
     * 获取 hostId
     *
     * @return
     */
    public String getHostId() {
        return getHeader(HeaderConstants.HOST_ID);
    }

    /**
     * 获取 hostIp
     *
     * @return
     */
    public String getHostIp() {
        return getHeader(HeaderConstants.HOST_IP);
    }

    /**
     * 获取 hostPort
     *
     * @return
     */
    public int getHostPort() {
        // A missing map or key falls back to "0", giving port 0; a value such as "abc" makes
        // parseInt throw NumberFormatException instead of falling back.
        String port = headers != null ? headers.getOrDefault(HeaderConstants.HOST_PORT, "0") : "0";
        return Integer.parseInt(port);
    }

}
