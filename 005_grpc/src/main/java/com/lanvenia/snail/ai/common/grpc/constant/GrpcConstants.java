package com.lanvenia.snail.ai.common.grpc.constant;

/**
 * gRPC 常量
 *
 */
public interface GrpcConstants {

    /**
     * 一元RPC调用
     */
    String UNARY_SERVICE_NAME = "UnaryRequest";

    /**
     * Method name paired with UNARY_SERVICE_NAME; both must match on client and server.
     */
    String UNARY_METHOD_NAME = "unaryRequest";

    /**
     * 服务端流式RPC调用
     */
    String STREAMING_SERVICE_NAME = "ServerStreamingRequest";

    /**
     * Method name paired with STREAMING_SERVICE_NAME; both sides must use the same pair.
     */
    String STREAMING_METHOD_NAME = "serverStreamingRequest";

    /**
     * 默认 GRPC 服务端口
     */
    int DEFAULT_SERVER_GRPC_PORT = 1789;

    /**
     * 默认 GRPC 客户端端口
     */
    int DEFAULT_CLIENT_GRPC_PORT = 1790;

}
