/*
 * A search-pipeline step at order 55 that adds image-based candidates to the result list. It loads
 * every image of the current knowledge base that is linked to a chunk and scores each one against
 * the query with ImageEvidenceMatcher. Each hit becomes a SearchResult whose content is a text
 * summary of the image's fields. It keeps the best resultCount of these, appends them to the
 * existing results and re-sorts the combined list by score, highest first. A chunk already present
 * in the results, or already recalled from an earlier image, is not added again.
 */
package com.lanvenia.snail.ai.features.rag.search.pipeline.handler;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.lanvenia.snail.ai.common.dto.rag.SearchResult;
import com.lanvenia.snail.ai.features.rag.enums.RagChunkSourceTypeEnum;
import com.lanvenia.snail.ai.features.rag.search.pipeline.RagSearchContext;
import com.lanvenia.snail.ai.features.rag.search.pipeline.RagSearchHandler;
import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;
import com.lanvenia.snail.ai.persistence.rag.mapper.RagDocumentImageMapper;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentImagePO;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 图片证据辅助召回 Handler
 *
 * <p>当 Query 命中知识库图片字段时，把图片证据以直接检索片段加入排序前候选。
 */
@Slf4j
@Component
@Order(55)
@RequiredArgsConstructor
public class ImageEvidenceRecallHandler implements RagSearchHandler {

    /**
     * Used when the search params are missing or give a resultCount of zero or less.
     */
    private static final int DEFAULT_RESULT_COUNT = 5;
    /**
     * Only the OCR line of the generated content is truncated. Matching still uses the full OCR
     * text.
     */
    private static final int MAX_OCR_CONTENT_LENGTH = 1200;
    /**
     * Raw evidence scores map to 0.75 + 0.05 × raw, capped at 0.95. Since raw scores are multiples
     * of 3, one hit gives 0.90 and two or more give 0.95.
     */
    private static final double EVIDENCE_BASE_SCORE = 0.75;
    private static final double EVIDENCE_SCORE_STEP = 0.05;
    private static final double EVIDENCE_MAX_SCORE = 0.95;

    private static final String CONTENT_TITLE = "图片证据";
    private static final String LABEL_DOCUMENT = "文档";
    private static final String LABEL_FIGURE_NO = "图号";
    private static final String LABEL_FIGURE_TITLE = "图标题";
    private static final String LABEL_SECTION_TITLE = "章节";
    private static final String LABEL_CAPTION = "图注";
    private static final String LABEL_OCR_TEXT = "OCR";

    private static final String METADATA_IMAGE_MATCH_TYPE = "imageMatchType";
    private static final String METADATA_IMAGE_MATCH_REASON = "imageMatchReason";

    private final RagDocumentImageMapper ragDocumentImageMapper;
    private final ImageEvidenceMatcher imageEvidenceMatcher;

    @Override
    public void handle(RagSearchContext ctx) {
        if (!canRecall(ctx)) {
            return;
        }

        // Images without a chunk id are excluded. The page, index, id order decides which image of
        // a chunk is tried first.
        List<RagDocumentImagePO> images = ragDocumentImageMapper.selectList(new LambdaQueryWrapper<RagDocumentImagePO>()
                .eq(RagDocumentImagePO::getRagId, ctx.getKnowledge().getId())
                .isNotNull(RagDocumentImagePO::getChunkId)
                .orderByAsc(RagDocumentImagePO::getSourcePage)
                .orderByAsc(RagDocumentImagePO::getImageIndex)
                .orderByAsc(RagDocumentImagePO::getId));
        if (CollUtil.isEmpty(images)) {
            return;
        }

        List<SearchResult> existingResults = ctx.getResults() == null ? List.of() : ctx.getResults();
        Set<Long> existingChunkIds = existingResults.stream()
                .map(SearchResult::getChunkId)
                .filter(Objects::nonNull)
                .collect(HashSet::new, Set::add, Set::addAll);
        // Shared across the sequential map step. The first image of a chunk reserves its id, so
        // later images of the same chunk are skipped.
        Set<Long> recalledChunkIds = new HashSet<>();
        int limit = resolveResultCount(ctx.getSearchParams());

        // The stream's sort is stable, so candidates with equal scores stay in page and image
        // order. The limit applies only after sorting.
        List<SearchResult> recalledResults = images.stream()
                .map(image -> toRecallResult(image, ctx.getQuery(), existingChunkIds, recalledChunkIds))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(SearchResult::getScore).reversed())
                .limit(limit)
                .toList();
        if (recalledResults.isEmpty()) {
            return;
        }

        List<SearchResult> combinedResults = new ArrayList<>(existingResults.size() + recalledResults.size());
        combinedResults.addAll(existingResults);
        combinedResults.addAll(recalledResults);
        // List.sort is stable, so at equal scores existing results stay ahead of the recalled
        // ones.
        combinedResults.sort(Comparator.comparing(SearchResult::getScore).reversed());

        ctx.setResults(combinedResults);
        log.debug("图片证据辅助召回完成 ragId={}, recalled={}", ctx.getKnowledge().getId(), recalledResults.size());
    }

    private boolean canRecall(RagSearchContext ctx) {
        return ctx != null
                && ctx.getKnowledge() != null
                && ctx.getKnowledge().getId() != null
                && StrUtil.isNotBlank(ctx.getQuery());
    }

    /**
     * 将图片证据转换为检索片段。
     *
     * <p>只纳入命中真实图片字段的证据。
     */
    private SearchResult toRecallResult(RagDocumentImagePO image, String query, Set<Long> existingChunkIds, Set<Long> recalledChunkIds) {
        // Skips images without a chunk, chunks already in the results, and chunks already reserved
        // by an earlier image. add both tests and reserves in one step.
        if (image.getChunkId() == null || existingChunkIds.contains(image.getChunkId()) || !recalledChunkIds.add(image.getChunkId())) {
            return null;
        }

        ImageEvidenceMatcher.ImageEvidence evidence = imageEvidenceMatcher.match(image, query);
        if (evidence.score() <= 0) {
            // Releases the reservation, so a later image of the same chunk can still be recalled
            // if its fields hit. Per chunk, the earliest image that scores wins, not the
            // highest-scoring one.
            recalledChunkIds.remove(image.getChunkId());
            return null;
        }

        // The metadata marks the result as image-sourced and a direct match, and carries the
        // reason text built from the evidence.
        return SearchResult.builder()
                .chunkId(image.getChunkId())
                .content(buildEvidenceContent(image))
                .score(toSearchScore(evidence.score()))
                .documentId(image.getDocumentId())
                .documentName(image.getDocumentName())
                .metadata(Map.of(
                        "chunkId", image.getChunkId(),
                        "sourceType", RagChunkSourceTypeEnum.IMAGE.getValue(),
                        METADATA_IMAGE_MATCH_TYPE, ImageEvidenceMatcher.MATCH_TYPE_DIRECT,
                        METADATA_IMAGE_MATCH_REASON, imageEvidenceMatcher.buildDirectMatchReason(evidence)))
                .build();
    }

    /**
     * The content is a title line followed by one "label：value" line per non-blank field, joined
     * with newlines.
     */
    private String buildEvidenceContent(RagDocumentImagePO image) {
        List<String> lines = new ArrayList<>();
        lines.add(CONTENT_TITLE);
        appendLine(lines, LABEL_DOCUMENT, image.getDocumentName());
        appendLine(lines, LABEL_FIGURE_NO, image.getFigureNo());
        appendLine(lines, LABEL_FIGURE_TITLE, image.getFigureTitle());
        appendLine(lines, LABEL_SECTION_TITLE, image.getSectionTitle());
        appendLine(lines, LABEL_CAPTION, image.getCaption());
        appendLine(lines, LABEL_OCR_TEXT, StrUtil.maxLength(image.getOcrText(), MAX_OCR_CONTENT_LENGTH));
        return String.join("\n", lines);
    }

    private void appendLine(List<String> lines, String label, String value) {
        if (StrUtil.isBlank(value)) {
            return;
        }
        lines.add(label + "：" + value);
    }

    /**
     * 图片证据原始分数映射到 0~1 的检索分。
     */
    private double toSearchScore(int evidenceScore) {
        // Example: raw score 3 gives 0.75 + 0.15 = 0.90, and raw score 6 would give 1.05, which is
        // capped to 0.95.
        return Math.min(EVIDENCE_MAX_SCORE, EVIDENCE_BASE_SCORE + evidenceScore * EVIDENCE_SCORE_STEP);
    }

    private int resolveResultCount(RagConfigDO.SearchParams searchParams) {
        if (searchParams == null || searchParams.getResultCount() == null || searchParams.getResultCount() <= 0) {
            return DEFAULT_RESULT_COUNT;
        }
        return searchParams.getResultCount();
    }
}
