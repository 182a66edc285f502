/*
 * Tests image-based recall and result enrichment in the RAG search pipeline, using image rows
 * written straight to the database under a rag id unique to each test instance. The recall test
 * checks that ImageEvidenceRecallHandler adds chunks whose image caption or title matches the
 * query, skips chunks already present and honours the result count. The enrichment test checks
 * that a result carries at most three images, with direct matches placed first.
 */
package com.lanvenia.snail.ai.features.rag.search.pipeline;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanvenia.snail.ai.admin.SnailAiAdminApplication;
import com.lanvenia.snail.ai.common.dto.rag.SearchResult;
import com.lanvenia.snail.ai.common.dto.rag.SearchResultImage;
import com.lanvenia.snail.ai.features.rag.search.pipeline.handler.ImageEvidenceRecallHandler;
import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;
import com.lanvenia.snail.ai.persistence.rag.mapper.RagDocumentImageMapper;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentImagePO;
import com.lanvenia.snail.ai.persistence.rag.po.RagPO;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = SnailAiAdminApplication.class)
class RagSearchPipelineTest {

    @Autowired
    private RagSearchPipeline pipeline;
    @Autowired
    private ImageEvidenceRecallHandler recallHandler;
    @Autowired
    private RagDocumentImageMapper imageMapper;

    /**
     * JUnit creates a new instance for each test, so each test gets its own rag id from nanoTime
     * modulo 10^12.
     */
    private final long ragId = System.nanoTime() % 1_000_000_000_000L;

    /**
     * Chunk ids of this test's own, apart from those of other tests' rows.
     */
    private long chunk(int no) {
        // Multiplying by 100 leaves two digits for the chunk number: rag id 5 and number 12 give
        // chunk 512.
        return ragId * 100 + no;
    }

    private void image(int chunkNo, int page, String caption, String figureTitle) {
        // Page is also used as the image index, and every row shares document 1.
        imageMapper.insert(RagDocumentImagePO.builder().ragId(ragId).documentId(1L).chunkId(chunk(chunkNo))
                .sourcePage(page).imageIndex(page).caption(caption).figureTitle(figureTitle).build());
    }

    private static RagConfigDO.SearchParams resultCount(int count) {
        RagConfigDO.SearchParams params = new RagConfigDO.SearchParams();
        params.setResultCount(count);
        return params;
    }

    @Test
    void recallSkipsKnownChunksMapsScoresAndLimitsCount() {
        // Chunks 11, 12 and 14 mention ab in caption or title; chunk 13 does not and must never be
        // recalled.
        image(11, 1, "ab chart", null);
        image(12, 2, "ab chart", "ab view");
        image(13, 3, "nothing here", null);
        image(14, 4, "ab", null);
        RagSearchContext ctx = new RagSearchContext();
        ctx.setKnowledge(new RagPO(ragId));
        ctx.setQuery("ab");
        ctx.setSearchParams(resultCount(1));
        // Chunk 12 is already a result scored 0.5, so recall must not add it a second time.
        ctx.setResults(new ArrayList<>(List.of(SearchResult.builder().chunkId(chunk(12)).score(0.5).build())));

        recallHandler.handle(ctx);

        // A result count of 1 lets recall add only one of chunks 11 and 14, scored 0.9 and placed
        // ahead of the existing result.
        assertThat(ctx.getResults()).extracting(SearchResult::getScore).containsExactly(0.9, 0.5);
        assertThat(ctx.getResults().get(0).getChunkId()).isIn(chunk(11), chunk(14));
        assertThat(ctx.getResults().get(0).getMetadata()).containsEntry("imageMatchType", "DIRECT_MATCH");

        // The full pipeline with room for five results finds all three matching chunks.
        List<SearchResult> all = pipeline.search(new RagPO(ragId), "ab", resultCount(5));
        assertThat(all).extracting(SearchResult::getChunkId).containsExactly(chunk(12), chunk(11), chunk(14));
        assertThat(all.get(0).getScore()).isEqualTo(0.95);
    }

    @Test
    void enrichmentPutsDirectMatchesFirstAndKeepsThreeImages() {
        image(21, 1, "Event photo", null);
        image(21, 2, "plain photo", null);
        image(21, 3, "Revenue chart", null);
        image(21, 4, "plain photo", null);

        List<SearchResult> results = pipeline.search(new RagPO(ragId), "revenue", null);

        assertThat(results).hasSize(1);
        List<SearchResultImage> images = results.get(0).getImages();
        // Page 3 matches the query directly and moves to the front; of the other three images on
        // the chunk only two are kept, for three in all.
        assertThat(images).extracting(SearchResultImage::getSourcePage).containsExactly(3, 1, 2);
        assertThat(images).extracting(SearchResultImage::getMatchType)
                .containsExactly("DIRECT_MATCH", "CONTEXT_MATCH", "CONTEXT_MATCH");
        // A blank query yields no results.
        assertThat(pipeline.search(new RagPO(ragId), " ", null)).isEmpty();
    }
}
