/*
 * Header keys that GrpcHandlerRequest looks up in a request's header map.
 */
package com.lanvenia.snail.ai.common.grpc.constant;

/**
 * Header 常量信息定义
 *
 */
public interface HeaderConstants {

    String HOST_ID = "host-id";

    String HOST_IP = "host-ip";

    String HOST_PORT = "host-port";

    String APP_ID = "app-id";

    String TOKEN = "token";

    String VERSION = "version";

}
