/*
 * Runs DocumentIngestionPipeline end to end with Docling replaced by a FakeHttpServer. The fake
 * accepts a convert task, reports success on every poll and returns a fixed document with two
 * headed sections, a caption and three embedded pictures of 10, 500 and 20 bytes. Each test stores
 * a small markdown file under a new id and ingests it with a chunk size of 12 tokens. The tests
 * then check chunk numbering, source types, which images were saved and linked to chunks, and that
 * a saved image is served back over HTTP. Other tests cover the image count limit, the save
 * switch, an unsupported file type, mixed-script chunking and path escape in storage.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.lanvenia.snail.ai.admin.FakeHttpServer;
import com.lanvenia.snail.ai.admin.SnailAiAdminApplication;
import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.features.rag.docling.DoclingProperties;
import com.lanvenia.snail.ai.features.rag.strategy.chunker.TokenAwareChunker;
import com.lanvenia.snail.ai.features.resource.strategy.ResourceStorageFactory;
import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;
import com.lanvenia.snail.ai.persistence.rag.mapper.RagDocumentImageMapper;
import com.lanvenia.snail.ai.persistence.rag.po.RagChunkPO;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentImagePO;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentPO;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(classes = SnailAiAdminApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DocumentIngestionPipelineTest {

    /**
     * Seeded from the clock, so ids differ from those written by earlier runs; each call gives a
     * new document id, also used as its rag id.
     */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    @Autowired
    private DocumentIngestionPipeline pipeline;
    @Autowired
    private DoclingProperties properties;
    @Autowired
    private ResourceStorageFactory resourceStorageFactory;
    @Autowired
    private RagDocumentImageMapper imageMapper;
    @Autowired
    private TestRestTemplate restTemplate;
    @Autowired
    private TokenAwareChunker chunker;

    private FakeHttpServer docling;

    private static String picture(int bytes) {
        // The data URI holds the given number of zero bytes, so the decoded image is exactly that
        // size.
        return "{\"image\": {\"uri\": \"data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[bytes]) + "\"}}";
    }

    @BeforeEach
    void setUp() throws Exception {
        // Body order is header, text, picture 0, caption, header, picture 1, picture 2: the
        // caption follows picture 0, and the second header precedes pictures 1 and 2.
        String result = """
                {"document": {"json_content": {
                  "texts": [{"label": "section_header", "text": "Sales Overview"},
                            {"label": "text", "text": "Revenue grew in the north."},
                            {"label": "caption", "text": "Figure 1 Revenue by region"},
                            {"label": "section_header", "text": "Stock"}],
                  "pictures": [%s, %s, %s],
                  "body": {"children": [{"$ref": "#/texts/0"}, {"$ref": "#/texts/1"}, {"$ref": "#/pictures/0"},
                    {"$ref": "#/texts/2"}, {"$ref": "#/texts/3"}, {"$ref": "#/pictures/1"}, {"$ref": "#/pictures/2"}]}
                }}}""".formatted(picture(10), picture(500), picture(20));
        docling = new FakeHttpServer()
                .on("/health", call -> new FakeHttpServer.Reply(200, "{}"))
                .on("/v1/convert/file/async", call -> new FakeHttpServer.Reply(200, "{\"task_id\":\"t\"}"))
                .on("/v1/status/poll/", call -> new FakeHttpServer.Reply(200, "{\"task_status\":\"success\"}"))
                .on("/v1/result/", call -> new FakeHttpServer.Reply(200, result));
        properties.setEnabled(true);
        properties.setUrl(docling.url());
        properties.setPollIntervalMillis(100);
        // A 100-byte limit rejects the 500-byte picture and keeps those of 10 and 20 bytes; the
        // short poll interval keeps the test quick.
        properties.setMaxImageBytes(100);
    }

    @AfterEach
    void tearDown() {
        docling.close();
        properties.setEnabled(false);
        // Restores the default limit, since the properties bean is shared with other tests in the
        // same context.
        properties.setMaxImageBytes(DoclingProperties.DEFAULT_MAX_IMAGE_BYTES);
    }

    private RagDocumentPO storedDocument(String fileType) {
        long id = IDS.incrementAndGet();
        RagDocumentPO document = RagDocumentPO.builder().id(id).ragId(id).name("report." + fileType)
                .fileType(fileType).objectName("docs/" + id + "/report." + fileType).build();
        // The stored bytes are only placeholder markdown; the fake Docling returns its fixed
        // result whatever is uploaded.
        resourceStorageFactory.getStorage().store(document.getObjectName(), "text/markdown",
                new ByteArrayInputStream("# Sales Overview".getBytes()));
        return document;
    }

    /**
     * Null arguments leave the Docling options unset so the pipeline falls back to its defaults; a
     * chunk size of 12 splits the text into two chunks.
     */
    private static RagConfigDO config(Boolean saveImages, Integer maxImageCount) {
        RagConfigDO config = new RagConfigDO();
        config.setParseParams(new RagConfigDO.ParseParams());
        config.getParseParams().setEngine("docling");
        config.getParseParams().setDocling(new RagConfigDO.DoclingParams());
        config.getParseParams().getDocling().setSaveImages(saveImages);
        config.getParseParams().getDocling().setMaxImageCount(maxImageCount);
        config.setChunkParams(new RagConfigDO.ChunkParams());
        config.getChunkParams().setChunkSize(12);
        return config;
    }

    private List<RagDocumentImagePO> imagesOf(RagDocumentPO document) {
        return imageMapper.selectList(new LambdaQueryWrapper<RagDocumentImagePO>()
                .eq(RagDocumentImagePO::getDocumentId, document.getId())
                .orderByAsc(RagDocumentImagePO::getImageIndex));
    }

    @Test
    void storesNumberedChunksAndLinkedImagesWithinTheSizeLimit() {
        RagDocumentPO document = storedDocument("md");

        List<RagChunkPO> chunks = pipeline.ingest(config(null, null), document);

        // Two text chunks come first, then one image chunk per picture, even the oversized one,
        // all numbered in a single sequence from 0 to 4.
        assertThat(chunks).extracting(RagChunkPO::getChunkIndex).containsExactly(0, 1, 2, 3, 4);
        assertThat(chunks).extracting(RagChunkPO::getSourceType)
                .containsExactly("TEXT", "TEXT", "IMAGE", "IMAGE", "IMAGE");
        assertThat(chunks).allSatisfy(chunk -> assertThat(chunk.getId()).isNotNull());
        assertThat(chunks.get(1).getContent()).contains("Figure 1 Revenue by region", "Stock");
        // The first image chunk carries the figure number from the caption after it and the title
        // of the section it sits under.
        assertThat(chunks.get(2).getContent()).contains("图号：Figure 1", "章节：Sales Overview");

        List<RagDocumentImagePO> images = imagesOf(document);
        // Indexes 1 and 3 are the 10- and 20-byte pictures; index 2, the 500-byte one, is over the
        // limit and not stored.
        assertThat(images).extracting(RagDocumentImagePO::getImageIndex).containsExactly(1, 3);
        // Both saved images link to the second text chunk, the one holding the caption.
        assertThat(images).extracting(RagDocumentImagePO::getChunkId)
                .containsExactly(chunks.get(1).getId(), chunks.get(1).getId());
        // The URL is fetched from the running server, so this also exercises the resource handler;
        // 20 bytes is the size of the third picture.
        assertThat(restTemplate.getForObject(images.get(1).getImageUrl(), byte[].class)).hasSize(20);
    }

    @Test
    void countLimitAndSaveImagesSwitchAndMissingParser() {
        RagDocumentPO limited = storedDocument("md");
        // With a count limit of 1 only the first picture within the size limit is kept.
        pipeline.ingest(config(null, 1), limited);
        assertThat(imagesOf(limited)).extracting(RagDocumentImagePO::getImageIndex).containsExactly(1);

        RagDocumentPO unsaved = storedDocument("md");
        // With saving off, all five chunks are still produced but no image rows are written.
        assertThat(pipeline.ingest(config(false, null), unsaved)).hasSize(5);
        assertThat(imagesOf(unsaved)).isEmpty();

        // No parser handles exe, and the error message names the file type.
        assertThatThrownBy(() -> pipeline.ingest(config(null, null), storedDocument("exe")))
                .isInstanceOf(SnailAiException.class).hasMessageContaining("fileType=exe");
    }

    @Test
    void mixedScriptParagraphIsCutWithinTheTokenLimit() {
        // Forty Latin letters plus ten CJK characters exceed 12 tokens, so the chunker must cut
        // inside the run; it yields three chunks, each within the limit.
        assertThat(chunker.split("a".repeat(40) + "中".repeat(10), 12))
                .hasSize(3).allSatisfy(chunk -> assertThat(chunker.estimateTokens(chunk)).isLessThanOrEqualTo(12));
    }

    @Test
    void objectNamesStayInsideTheStorageFolder() {
        // An object name that climbs out of the folder with ../ is rejected with SnailAiException.
        assertThatThrownBy(() -> resourceStorageFactory.getStorage().store("../escaped.md", "text/markdown",
                new ByteArrayInputStream(new byte[1]))).isInstanceOf(SnailAiException.class);
    }
}
