/*
 * Tests the model runtime against a FakeHttpServer acting as an OpenAI-compatible endpoint. One
 * test checks that an image chat is sent as a base64 data URL together with the system and user
 * text. The same test checks that an HTTP 429 reply surfaces as ModelCallException whose cause
 * mentions the status. Another checks that the vision resolver returns the model flagged as vision
 * fallback, or null when none is flagged. Each test starts from an empty model_config table, and
 * saveModel is shared with other test classes.
 */
package com.lanvenia.snail.ai.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lanvenia.snail.ai.common.model.ModelCallException;
import com.lanvenia.snail.ai.model.handle.VisionModelConfigResolver;
import com.lanvenia.snail.ai.model.service.ModelRuntimeHandler;
import com.lanvenia.snail.ai.persistence.model.mapper.ModelConfigMapper;
import com.lanvenia.snail.ai.persistence.model.po.ModelConfigPO;

import java.util.Base64;

import org.assertj.core.api.InstanceOfAssertFactories;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
public class ModelRuntimeTest {

    @Autowired
    private ModelConfigMapper modelConfigMapper;
    @Autowired
    private ModelRuntimeHandler modelRuntimeHandler;
    @Autowired
    private VisionModelConfigResolver visionModelConfigResolver;

    @BeforeEach
    void clearModels() {
        // A wrapper without conditions deletes every model row; left-over rows would change which
        // model the resolver picks.
        modelConfigMapper.delete(new QueryWrapper<>());
    }

    /**
     * Inserts an openai-adapter model pointing at baseUrl; MyBatis-Plus fills the generated id
     * into the returned object, which callers read.
     */
    public static ModelConfigPO saveModel(ModelConfigMapper mapper, String baseUrl, boolean visionFallback) {
        ModelConfigPO model = new ModelConfigPO();
        model.setAdapterKey("openai");
        model.setBaseUrl(baseUrl);
        model.setApiKey("test-key");
        model.setModelKey("vision-model");
        model.setVisionFallback(visionFallback);
        mapper.insert(model);
        return model;
    }

    @Test
    void chatSendsImageAsMediaAndQuotaErrorKeepsCause() throws Exception {
        // A PNG signature followed by three arbitrary bytes; only the exact bytes matter, since
        // the request must carry their base64 form.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        try (FakeHttpServer server = new FakeHttpServer()
                .on("/ok/v1/chat/completions", call -> FakeHttpServer.chatCompletion("Invoice 2024"))
                .on("/busy/v1/chat/completions", call -> new FakeHttpServer.Reply(429, "{\"error\":\"rate limit\"}"))) {
            // The base URL ends in /ok, so the client's /v1/chat/completions path lands on the
            // first route; the /busy model below hits the 429 route.
            Long okId = saveModel(modelConfigMapper, server.url() + "/ok", false).getId();
            String reply = modelRuntimeHandler.chat(new ModelRuntimeHandler.ChatMediaRequest(
                    okId, "read it", "you are OCR", "image/png", "a.png", png));

            assertThat(reply).isEqualTo("Invoice 2024");
            String sent = server.callsTo("/ok").get(0).body();
            assertThat(sent).contains("data:image/png;base64," + Base64.getEncoder().encodeToString(png))
                    .contains("you are OCR").contains("read it");

            // Same request with a model whose base URL leads to the 429 route.
            Long busyId = saveModel(modelConfigMapper, server.url() + "/busy", false).getId();
            // The 429 must stay visible as the cause, not only as the wrapper's own message.
            assertThatThrownBy(() -> modelRuntimeHandler.chat(new ModelRuntimeHandler.ChatMediaRequest(
                    busyId, "read it", "you are OCR", "image/png", "a.png", png)))
                    .isInstanceOf(ModelCallException.class)
                    .extracting(Throwable::getCause, InstanceOfAssertFactories.THROWABLE)
                    .hasMessageContaining("429");
        }
    }

    @Test
    void visionFallbackIsTheFlaggedModelOrNull() {
        // With only an unflagged model stored, the resolver must yield null; the address is only
        // stored, not called by this test.
        saveModel(modelConfigMapper, "http://127.0.0.1:1", false);
        assertThat(visionModelConfigResolver.getDefaultVisionChatModel()).isNull();

        // Flagging a second model makes it the one returned, checked by both id and base URL.
        ModelConfigPO flagged = saveModel(modelConfigMapper, "http://127.0.0.1:2", true);
        assertThat(visionModelConfigResolver.getDefaultVisionChatModel())
                .satisfies(model -> assertThat(model.getId()).isEqualTo(flagged.getId()))
                .satisfies(model -> assertThat(model.getBaseUrl()).isEqualTo("http://127.0.0.1:2"));
    }
}
