/*
 * Checks that the protobuf request and result messages survive serialization unchanged. It also
 * checks that GrpcHandlerRequest reads the app id, token and host port from the header map.
 */
package com.lanvenia.snail.ai.common.grpc;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanvenia.snail.ai.common.grpc.auto.GrpcSnailAiRequest;
import com.lanvenia.snail.ai.common.grpc.auto.GrpcSnailAiResult;
import com.lanvenia.snail.ai.common.grpc.auto.Metadata;
import com.lanvenia.snail.ai.common.grpc.constant.HeaderConstants;
import com.lanvenia.snail.ai.common.grpc.handler.GrpcHandlerRequest;

import org.junit.jupiter.api.Test;

class GrpcMessagesTest {

    @Test
    void messagesRoundTripAndHeadersAreRead() throws Exception {
        GrpcSnailAiRequest request = GrpcSnailAiRequest.newBuilder()
                .setReqId(42L)
                .setMetadata(Metadata.newBuilder()
                        .setUri("/chat/dispatch")
                        .putHeaders(HeaderConstants.APP_ID, "app-1")
                        .putHeaders(HeaderConstants.HOST_PORT, "1790"))
                .setBody("{\"q\":\"hi\"}")
                .build();
        // Parsing the serialized bytes and comparing with equals confirms that every field,
        // including the header map, round-trips.
        GrpcSnailAiRequest parsed = GrpcSnailAiRequest.parseFrom(request.toByteArray());
        assertThat(parsed).isEqualTo(request);

        // Repeats the same byte round trip for the result message, covering its id, status,
        // message and data fields.
        GrpcSnailAiResult result = GrpcSnailAiResult.newBuilder()
                .setReqId(42L).setStatus(1).setMessage("ok").setData("done").build();
        assertThat(GrpcSnailAiResult.parseFrom(result.toByteArray())).isEqualTo(result);

        GrpcHandlerRequest handlerRequest = GrpcHandlerRequest.builder()
                .reqId(parsed.getReqId())
                .uri(parsed.getMetadata().getUri())
                .headers(parsed.getMetadata().getHeadersMap())
                .body(parsed.getBody())
                .build();
        // These values are read from the header map under the HeaderConstants keys. The host port
        // header arrives as the string "1790" and must come back as the number 1790.
        assertThat(handlerRequest.getAppId()).isEqualTo("app-1");
        // No token header was set, so the getter must return an empty value rather than fail.
        assertThat(handlerRequest.getToken()).isEmpty();
        assertThat(handlerRequest.getHostPort()).isEqualTo(1790);
    }
}
