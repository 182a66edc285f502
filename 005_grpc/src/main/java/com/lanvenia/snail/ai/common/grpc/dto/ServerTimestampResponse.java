/*
 * Lombok data holder for one boxed server timestamp, which may be null.
 */
package com.lanvenia.snail.ai.common.grpc.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ServerTimestampResponse {

    /**
     * 服务端时间戳
     */
    private Long serverTimestamp;
}
