/*
 * Boots the full application on a random port to check two things. First, that the admin page at
 * /root is served and that the vector and search store types are registered in their static
 * factories. Second, an in-process gRPC server answers the Milvus connect call and counts
 * connects. The count shows that VectorStoreFactory.build reuses one client for the same config
 * until MilvusVectorLifecycle.close is called.
 */
package com.lanvenia.snail.ai.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.lanvenia.snail.ai.search.storage.search.SearchEngineFactory;
import com.lanvenia.snail.ai.search.storage.search.enums.SearchEngineEnum;
import com.lanvenia.snail.ai.vector.storage.enums.VectorStoreType;
import com.lanvenia.snail.ai.vector.storage.vector.VectorStoreConfigDTO;
import com.lanvenia.snail.ai.vector.storage.vector.VectorStoreFactory;
import com.lanvenia.snail.ai.vector.storage.vector.milvus.MilvusSnailAiVectorStore;
import com.lanvenia.snail.ai.vector.storage.vector.milvus.MilvusVectorLifecycle;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.MilvusServiceGrpc;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SnailAiAdminApplicationTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private MilvusVectorLifecycle milvusVectorLifecycle;

    @Test
    void adminPageIsServedAndStoresAreRegistered() {
        // TestRestTemplate resolves the relative path against the random port.
        ResponseEntity<String> page = restTemplate.getForEntity("/root", String.class);
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(page.getBody()).contains("Snail AI 管理后台");

        assertThat(VectorStoreFactory.REGISTER).containsKeys(VectorStoreType.MILVUS, VectorStoreType.PG_VECTOR);
        assertThat(SearchEngineFactory.REGISTER).containsKey(SearchEngineEnum.ELASTICSEARCH);
    }

    @Test
    void milvusStoreConnectsOnceUntilTheLifecycleCloses() throws Exception {
        AtomicInteger connects = new AtomicInteger();
        // Port 0 picks a free port; the anonymous service overrides only connect, so the counter
        // shows how many clients opened a connection.
        Server milvus = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(new MilvusServiceGrpc.MilvusServiceImplBase() {
                    @Override
                    public void connect(ConnectRequest request, StreamObserver<ConnectResponse> observer) {
                        connects.incrementAndGet();
                        observer.onNext(ConnectResponse.getDefaultInstance());
                        observer.onCompleted();
                    }
                }).build().start();
        // The port in the JSON comes from the running gRPC server, so the built store connects to
        // it.
        VectorStoreConfigDTO config = VectorStoreConfigDTO.builder()
                .type(VectorStoreType.MILVUS)
                .embeddingModel(mock(EmbeddingModel.class))
                .dimensions(3)
                .config("{\"port\":" + milvus.getPort() + ",\"collectionName\":\"bar\"}")
                .build();
        try {
            // Two builds with the same config leave the count at 1, so the second build reuses the
            // first connection.
            assertThat(VectorStoreFactory.build(config)).isInstanceOf(MilvusSnailAiVectorStore.class);
            VectorStoreFactory.build(config);
            assertThat(connects).hasValue(1);

            // Closing the lifecycle drops the cached client, so the next build must connect again
            // and the count becomes 2.
            milvusVectorLifecycle.close();
            VectorStoreFactory.build(config);
            assertThat(connects).hasValue(2);
        } finally {
            // Closing again in finally releases any client still open even when an assertion
            // fails, before the gRPC server is stopped.
            milvusVectorLifecycle.close();
            milvus.shutdownNow();
        }
    }
}
