package com.lanvenia.snail.ai.common.grpc.handler;

import com.lanvenia.snail.ai.common.grpc.auto.GrpcSnailAiResult;

/**
 * Non-streaming handler; a dispatcher picks the implementation whose supports returns true for the
 * request uri.
 */
public interface GrpcRequestHandler {

    /**
     * 检查是否支持指定请求类型
     *
     * @param uri 请求
     * @return 检查结果
     */
    boolean supports(String uri);


    /**
     * 处理请求（非流式）
     *
     * @param requestData 请求数据
     * @return 响应数据
     */
    GrpcSnailAiResult handle(GrpcHandlerRequest requestData);
}
