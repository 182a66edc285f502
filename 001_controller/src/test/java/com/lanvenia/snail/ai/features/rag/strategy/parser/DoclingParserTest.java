/*
 * Tests DoclingParser against a FakeHttpServer acting as the Docling API: health check, async
 * convert, status polling and result fetch for task t1. One test feeds a json_content result and
 * checks the rendered Markdown, the counts, the metadata and the figure details of the image.
 * Another feeds the older flat elements list. The last turns a failure status, a timeout and a
 * failing health check into SnailAiException. setUp enables the shared properties with a 100 ms
 * poll and a 5 s timeout, and tearDown disables them.
 */
package com.lanvenia.snail.ai.features.rag.strategy.parser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lanvenia.snail.ai.admin.FakeHttpServer;
import com.lanvenia.snail.ai.admin.SnailAiAdminApplication;
import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.features.rag.docling.DoclingParseResult;
import com.lanvenia.snail.ai.features.rag.docling.DoclingProperties;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = SnailAiAdminApplication.class)
class DoclingParserTest {

    /**
     * Body children are a header, a group nesting a second group, a table, a picture, a caption
     * and a closing text. The table is declared 2x2 but one cell sits at row 5, outside the grid.
     * The picture's data URI contains an escaped newline inside the base64.
     */
    private static final String JSON_CONTENT_RESULT = """
            {"document": {"md_content": "raw", "json_content": {
              "origin": {"filename": "a.md"},
              "pages": {"1": {}, "2": {}},
              "texts": [
                {"label": "section_header", "text": "Sales", "level": 2, "prov": [{"page_no": 1}]},
                {"label": "list_item", "text": "first item"},
                {"label": "list_item", "text": "second item"},
                {"label": "caption", "text": "Figure 2 Growth by region", "prov": [{"page_no": 2}]},
                {"label": "text", "text": "Closing words"}
              ],
              "groups": [{"children": [{"$ref": "#/texts/1"}, {"$ref": "#/groups/1"}]},
                         {"children": [{"$ref": "#/texts/2"}]}],
              "tables": [{"data": {"num_rows": 2, "num_cols": 2, "table_cells": [
                {"text": "Region", "start_row_offset_idx": 0, "start_col_offset_idx": 0},
                {"text": "Amount", "start_row_offset_idx": 0, "start_col_offset_idx": 1},
                {"text": "North", "start_row_offset_idx": 1, "start_col_offset_idx": 0},
                {"text": "9", "start_row_offset_idx": 5, "start_col_offset_idx": 0}]}}],
              "pictures": [{"image": {"uri": "data:image/png;base64,QUJD\\nREVG"}}],
              "body": {"children": [{"$ref": "#/texts/0"}, {"$ref": "#/groups/0"}, {"$ref": "#/tables/0"},
                                    {"$ref": "#/pictures/0"}, {"$ref": "#/texts/3"}, {"$ref": "#/texts/4"}]}
            }}}""";

    /**
     * Older shape with a flat elements list and page_count metadata; md_content is empty, so the
     * content has to be built from the elements.
     */
    private static final String LEGACY_RESULT = """
            {"document": {"md_content": "", "metadata": {"page_count": 3}, "elements": [
              {"type": "title", "text": "Intro", "level": 1},
              {"type": "table", "text": "| a |"},
              {"type": "picture", "text": "", "image": "data:image/png;base64,WFla", "caption": "图3 流程", "page": 2}
            ]}}""";

    @Autowired
    private DoclingParser doclingParser;
    @Autowired
    private DoclingProperties properties;

    private FakeHttpServer docling;

    @BeforeEach
    void setUp() throws Exception {
        docling = new FakeHttpServer()
                .on("/health", call -> new FakeHttpServer.Reply(200, "{}"))
                .on("/v1/convert/file/async", call -> new FakeHttpServer.Reply(200, "{\"task_id\":\"t1\"}"));
        properties.setEnabled(true);
        properties.setUrl(docling.url());
        properties.setPollIntervalMillis(100);
        properties.setTimeoutSeconds(5);
    }

    @AfterEach
    void tearDown() {
        docling.close();
        properties.setEnabled(false);
    }

    /**
     * Only fileType changes between tests; the fake server ignores the uploaded bytes.
     */
    private DocumentParseResult parse(String fileType) {
        return doclingParser.parse(DocumentParseRequest.builder()
                .inputStream(new ByteArrayInputStream("# doc".getBytes(StandardCharsets.UTF_8)))
                .fileType(fileType)
                .build());
    }

    @Test
    void submitsPollsAndParsesJsonContent() {
        AtomicInteger polls = new AtomicInteger();
        // The first poll answers started and the second success, so the parser must poll more than
        // once before fetching the result.
        docling.on("/v1/status/poll/t1", call -> new FakeHttpServer.Reply(200,
                        "{\"task_status\":\"" + (polls.incrementAndGet() < 2 ? "started" : "success") + "\"}"))
                .on("/v1/result/t1", call -> new FakeHttpServer.Reply(200, JSON_CONTENT_RESULT));

        DocumentParseResult result = parse("md");

        // The upload is multipart form data: the filename carries the file type's extension, and
        // the form includes OCR and output format options.
        assertThat(docling.callsTo("/v1/convert/file/async").get(0).body())
                .contains("filename=\"", ".md\"", "do_ocr", "to_formats");
        assertThat(polls.get()).isEqualTo(2);
        // Level 2 becomes ##, the nested groups flatten into separate paragraphs, and the row-5
        // cell is dropped, leaving North's amount empty. The picture becomes a caption line built
        // from the caption text that follows it.
        assertThat(result.getContent()).isEqualTo("""
                ## Sales

                first item

                second item

                | Region | Amount |
                |---|---|
                | North |  |

                [图片说明: Figure 2 Growth by region]

                Closing words""");
        // Page count comes from the two keys under pages, and element count from the six body
        // children.
        assertThat(result.getPageCount()).isEqualTo(2);
        assertThat(result.getElementCount()).isEqualTo(6);
        assertThat(result.getTableCount()).isEqualTo(1);
        assertThat(result.getDocMetadata()).contains("a.md");
        DoclingParseResult.DoclingImage image = result.getDoclingResult().getImages().get(0);
        // The escaped newline is stripped from the base64 payload.
        assertThat(image.getBase64()).isEqualTo("QUJDREVG");
        // Figure number and title are split from the caption Figure 2 Growth by region, and the
        // section title is the nearest header above.
        assertThat(image.getFigureNo()).isEqualTo("Figure 2");
        assertThat(image.getFigureTitle()).isEqualTo("Growth by region");
        assertThat(image.getSectionTitle()).isEqualTo("Sales");
        // The picture has no prov of its own, so page 2 comes from the caption's prov.
        assertThat(image.getPage()).isEqualTo(2);
        // Index 4 counts the two flattened list items as separate elements: header 0, items 1 and
        // 2, table 3, picture 4.
        assertThat(image.getElementIndex()).isEqualTo(4);
    }

    @Test
    void readsLegacyElements() {
        docling.on("/v1/status/poll/t1", call -> new FakeHttpServer.Reply(200, "{\"task_status\":\"success\"}"))
                .on("/v1/result/t1", call -> new FakeHttpServer.Reply(200, LEGACY_RESULT));

        DocumentParseResult result = parse("pdf");

        // Page count comes from the metadata page_count, and the title renders as a level-1
        // heading.
        assertThat(result.getPageCount()).isEqualTo(3);
        assertThat(result.getTableCount()).isEqualTo(1);
        assertThat(result.getContent()).startsWith("# Intro");
        DoclingParseResult.DoclingImage image = result.getDoclingResult().getImages().get(0);
        assertThat(image.getBase64()).isEqualTo("WFla");
        // The figure number is split from a Chinese caption as well as from an English one.
        assertThat(image.getFigureNo()).isEqualTo("图3");
        assertThat(image.getSectionTitle()).isEqualTo("Intro");
        assertThat(image.getElementIndex()).isEqualTo(2);
    }

    @Test
    void failureAndTimeoutBecomeSnailAiExceptions() {
        // A failure status becomes an exception whose message names status=failure.
        docling.on("/v1/status/poll/t1", call -> new FakeHttpServer.Reply(200, "{\"task_status\":\"failure\"}"));
        assertThatThrownBy(() -> parse("pdf")).isInstanceOf(SnailAiException.class)
                .hasMessageContaining("status=failure");

        // With a 1 s timeout and a poll that always reports started, the parser gives up with
        // status=timeout.
        properties.setTimeoutSeconds(1);
        docling.on("/v1/status/poll/t1", call -> new FakeHttpServer.Reply(200, "{\"task_status\":\"started\"}"));
        assertThatThrownBy(() -> parse("pdf")).isInstanceOf(SnailAiException.class)
                .hasMessageContaining("status=timeout");

        // A 503 from the health check makes parsing fail with a fixed unavailability message.
        docling.on("/health", call -> new FakeHttpServer.Reply(503, "{}"));
        assertThatThrownBy(() -> parse("pdf")).isInstanceOf(SnailAiException.class)
                .hasMessage("Docling service is unavailable");
    }
}
