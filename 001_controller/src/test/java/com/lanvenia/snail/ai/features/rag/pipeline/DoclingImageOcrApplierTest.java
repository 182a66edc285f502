/*
 * Drives DoclingImageOcrApplier against a FakeHttpServer that acts as both the OCR service under
 * /ocr and an OpenAI-compatible vision model. Each test builds three picture elements whose text
 * is only a placeholder and runs apply with image OCR switched on. It then checks which endpoints
 * were hit, the OCR text stored on each image and the captions merged into the content. setUp
 * points the shared DoclingProperties bean at the fake server with batch size 2. tearDown switches
 * both OCR paths off again, because the bean outlives each test.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lanvenia.snail.ai.admin.FakeHttpServer;
import com.lanvenia.snail.ai.admin.ModelRuntimeTest;
import com.lanvenia.snail.ai.admin.SnailAiAdminApplication;
import com.lanvenia.snail.ai.features.rag.docling.DoclingParseResult;
import com.lanvenia.snail.ai.features.rag.docling.DoclingProperties;
import com.lanvenia.snail.ai.features.rag.strategy.parser.DocumentParseResult;
import com.lanvenia.snail.ai.persistence.model.mapper.ModelConfigMapper;
import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentPO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = SnailAiAdminApplication.class)
class DoclingImageOcrApplierTest {

    @Autowired
    private DoclingImageOcrApplier applier;
    @Autowired
    private DoclingProperties properties;
    @Autowired
    private ModelConfigMapper modelConfigMapper;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private FakeHttpServer server;

    @BeforeEach
    void setUp() throws Exception {
        server = new FakeHttpServer();
        properties.setPaddleOcrUrl(server.url() + "/ocr");
        // Batch size 2 splits the three images into one batch of two and one of one, which the
        // batch test counts.
        properties.setPaddleOcrBatchSize(2);
        // Clears every model so only the one a test saves can be chosen as vision fallback.
        modelConfigMapper.delete(new QueryWrapper<>());
    }

    @AfterEach
    void tearDown() {
        server.close();
        properties.setPaddleOcrEnabled(false);
        properties.setVisionOcrFallbackEnabled(false);
    }

    /**
     * Three picture elements holding only the placeholder, each with its image.
     */
    private static DocumentParseResult parseResult() {
        // Element i and image i share index i, which is how OCR text finds its way back to its
        // element; the base64 values img1 to img3 let the fake server tell images apart.
        List<DoclingParseResult.DoclingElement> elements = new ArrayList<>();
        List<DoclingParseResult.DoclingImage> images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            elements.add(DoclingParseResult.DoclingElement.builder().index(i).type("picture").text("[image]").build());
            images.add(DoclingParseResult.DoclingImage.builder().base64("img" + (i + 1)).elementIndex(i).build());
        }
        // Content starts empty, so anything in it after apply comes only from merged OCR captions.
        return DocumentParseResult.builder().content("")
                .doclingResult(DoclingParseResult.builder().success(true).elements(elements).images(images).build())
                .build();
    }

    private static RagConfigDO imageOcrConfig() {
        RagConfigDO config = new RagConfigDO();
        config.setChunkParams(new RagConfigDO.ChunkParams());
        config.getChunkParams().setImageOcr(true);
        return config;
    }

    private static String imageNo(FakeHttpServer.Call call) {
        // Extracts the digit of the last quoted imgN token in the body, so a body holding "img2"
        // yields 2; a body with no such token is returned unchanged.
        return call.body().replaceAll("(?s).*\"img(\\d)\".*", "$1");
    }

    private List<String> ocrTexts(DocumentParseResult result) {
        return result.getDoclingResult().getImages().stream().map(DoclingParseResult.DoclingImage::getOcrText).toList();
    }

    @Test
    void batchResultsAreMappedBackByImageIndexAndPoorTextIsNotMerged() {
        properties.setPaddleOcrEnabled(true);
        // The batch holding img3 returns text made only of table pipes and dashes; the other batch
        // answers ids 2 and 1 out of order, so results must be matched by id rather than position.
        server.on("/ocr/batch", call -> new FakeHttpServer.Reply(200, call.body().contains("img3")
                ? "{\"items\":[{\"id\":\"3\",\"status\":\"SUCCESS\",\"text\":\"| | |\\n- -\"}]}"
                : "{\"items\":[{\"id\":\"2\",\"status\":\"SUCCESS\",\"text\":\"Second chart text\"},"
                + "{\"id\":\"1\",\"status\":\"SUCCESS\",\"text\":\"First chart text\"}]}"));
        DocumentParseResult result = parseResult();

        // The document id 7 is given here, while the other tests pass null for the document.
        applier.apply(imageOcrConfig(), RagDocumentPO.builder().id(7L).build(), result);

        assertThat(server.callsTo("/ocr/batch")).hasSize(2);
        // All three OCR texts are stored on their images in element order, including the
        // symbol-only one.
        assertThat(ocrTexts(result)).containsExactly("First chart text", "Second chart text", "| | |\n- -");
        // The symbol-only text is left out of the content, which joins the two real captions with
        // a blank line.
        assertThat(result.getContent()).isEqualTo("[图片说明: First chart text]\n\n[图片说明: Second chart text]");
        assertThat(result.getMarkdownContent()).isEqualTo(result.getContent());
    }

    @Test
    void missingBatchEndpointFallsBackToSingleCalls() {
        properties.setPaddleOcrEnabled(true);
        // Single-image calls to /ocr get text naming the image number; batch calls match the
        // longer /ocr/batch prefix and get a 404.
        server.on("/ocr", call -> new FakeHttpServer.Reply(200, "{\"text\":\"Image number " + imageNo(call) + " text\"}"))
                .on("/ocr/batch", call -> new FakeHttpServer.Reply(404, "{}"));
        DocumentParseResult result = parseResult();

        applier.apply(imageOcrConfig(), null, result);

        // One batch attempt fails, then each of the three images is sent on its own; the exact
        // path match counts only the single calls.
        assertThat(server.callsTo("/ocr/batch")).hasSize(1);
        assertThat(server.calls.stream().filter(call -> call.path().equals("/ocr"))).hasSize(3);
        assertThat(ocrTexts(result)).containsExactly("Image number 1 text", "Image number 2 text", "Image number 3 text");
    }

    @Test
    void visionFallbackStopsAtModelQuota() {
        // Only the vision fallback is switched on here, so the OCR service must receive no calls.
        properties.setVisionOcrFallbackEnabled(true);
        AtomicInteger modelCalls = new AtomicInteger();
        // The first model call succeeds and every later one returns 429, so a quota error after
        // the first image must stop further calls.
        server.on("/v1/chat/completions", call -> modelCalls.incrementAndGet() == 1
                ? FakeHttpServer.chatCompletion("Quarterly revenue by region")
                : new FakeHttpServer.Reply(429, "{\"error\":\"quota exceeded\"}"));
        // The model's base URL is the server root, so its chat requests hit /v1/chat/completions
        // directly.
        ModelRuntimeTest.saveModel(modelConfigMapper, server.url(), true);
        DocumentParseResult result = parseResult();

        applier.apply(imageOcrConfig(), null, result);

        assertThat(modelCalls.get()).isEqualTo(2);
        assertThat(server.callsTo("/ocr")).isEmpty();
        // Images 2 and 3 keep null OCR text: image 2 failed on quota and image 3 was never sent.
        assertThat(ocrTexts(result)).containsExactly("Quarterly revenue by region", null, null);
        assertThat(result.getContent()).isEqualTo("[图片说明: Quarterly revenue by region]");
    }

    @Test
    void anOrdinaryModelFailureStopsNothingWhateverTheModelId() {
        properties.setVisionOcrFallbackEnabled(true);
        AtomicInteger modelCalls = new AtomicInteger();
        server.on("/v1/chat/completions", call -> modelCalls.incrementAndGet() == 1
                ? new FakeHttpServer.Reply(400, "{\"error\":\"bad image\"}")
                : FakeHttpServer.chatCompletion("Quarterly revenue by region"));
        // Written with plain SQL so the row gets an id above Integer.MAX_VALUE, which cannot fit
        // an int.
        jdbcTemplate.update("INSERT INTO model_config (id, adapter_key, base_url, api_key, vision_fallback)"
                + " VALUES (4290000000, 'openai', ?, 'test-key', TRUE)", server.url());

        applier.apply(imageOcrConfig(), null, parseResult());

        // A 400 on the first image does not stop the run, so all three images reach the model.
        assertThat(modelCalls.get()).isEqualTo(3);
    }
}
