package com.lanvenia.snail.ai.common.grpc.handler;

import com.lanvenia.snail.ai.common.grpc.auto.GrpcSnailAiResult;

import io.grpc.stub.StreamObserver;

/**
 * gRPC 请求流式处理
 *
 */
public interface GrpcStreamingRequestHandler {

    /**
     * 检查是否支持指定请求类型
     *
     * @param uri 请求
     * @return 检查结果
     */
    boolean supports(String uri);

    /**
     * 处理请求（流式）
     *
     * @param requestData        请求数据
     * @param responseObserver   响应流观察者
     */
    void handle(GrpcHandlerRequest requestData, StreamObserver<GrpcSnailAiResult> responseObserver);
}
