package com.lanvenia.snail.ai.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

import com.lanvenia.snail.ai.search.storage.search.SearchEngineFactory;
import com.lanvenia.snail.ai.search.storage.search.enums.SearchEngineEnum;
import com.lanvenia.snail.ai.vector.storage.enums.VectorStoreType;
import com.lanvenia.snail.ai.vector.storage.vector.VectorStoreConfigDTO;
import com.lanvenia.snail.ai.vector.storage.vector.VectorStoreFactory;

import java.net.ServerSocket;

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

    @Test
    void adminPageIsServedAndStoresAreRegistered() {
        ResponseEntity<String> page = restTemplate.getForEntity("/root", String.class);
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(page.getBody()).contains("Snail AI 管理后台");

        assertThat(VectorStoreFactory.REGISTER).containsKeys(VectorStoreType.MILVUS, VectorStoreType.PG_VECTOR);
        assertThat(SearchEngineFactory.REGISTER).containsKey(SearchEngineEnum.ELASTICSEARCH);
    }

    @Test
    void milvusStoreGetsAsFarAsTheConnectionAttempt() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        VectorStoreConfigDTO config = VectorStoreConfigDTO.builder()
                .type(VectorStoreType.MILVUS)
                .embeddingModel(mock(EmbeddingModel.class))
                .dimensions(3)
                .config("{\"port\":" + port + ",\"collectionName\":\"bar\"}")
                .build();
        assertThatThrownBy(() -> VectorStoreFactory.build(config)).isInstanceOf(RuntimeException.class)
                .hasMessageContaining("Failed to initialize connection");
    }
}
