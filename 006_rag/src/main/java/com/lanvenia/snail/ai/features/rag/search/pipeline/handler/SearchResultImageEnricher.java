/*
 * Attaches images to ranked search results by chunk, modifying the results in place. It collects
 * the distinct chunk ids, loads their images in page, index, id order, groups them by chunk and
 * converts them to DTOs. Query terms are extracted once. For each result with a chunk id, every
 * image of that chunk is marked as a direct hit or a context match, sorted, and cut to three. A
 * result whose chunk has no images gets null images.
 */
package com.lanvenia.snail.ai.features.rag.search.pipeline.handler;

import cn.hutool.core.collection.CollUtil;

import com.lanvenia.snail.ai.common.dto.rag.SearchResult;
import com.lanvenia.snail.ai.common.dto.rag.SearchResultImage;
import com.lanvenia.snail.ai.persistence.rag.mapper.RagDocumentImageMapper;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentImagePO;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 将命中 chunk 关联的图片资源注入检索结果。
 *
 * <p>命中图片字段只作为"直接证据"，普通命中 chunk 的关联图片只补图、不补文本。
 */
@Slf4j
@Component
public class SearchResultImageEnricher {

    /** 单个 chunk 最多补充的图片数量。 */
    private static final int MAX_IMAGES_PER_RESULT = 3;

    /**
     * Images of a hit chunk whose own fields do not match the query are tagged with this type and
     * reason.
     */
    private static final String MATCH_TYPE_CONTEXT = "CONTEXT_MATCH";
    private static final String CONTEXT_MATCH_REASON = "关联到命中的文本片段";

    private final RagDocumentImageMapper ragDocumentImageMapper;
    private final ImageEvidenceMatcher imageEvidenceMatcher;

    @Autowired
    public SearchResultImageEnricher(RagDocumentImageMapper ragDocumentImageMapper, ImageEvidenceMatcher imageEvidenceMatcher) {
        this.ragDocumentImageMapper = ragDocumentImageMapper;
        this.imageEvidenceMatcher = imageEvidenceMatcher;
    }

    /**
     * 内部使用默认图片证据匹配器。
     *
     * @param ragDocumentImageMapper 图片 Mapper
     */
    public SearchResultImageEnricher(RagDocumentImageMapper ragDocumentImageMapper) {
        // Builds its own matcher instead of receiving one; the matcher has no injected state, so
        // the behaviour is the same.
        this(ragDocumentImageMapper, new ImageEvidenceMatcher());
    }

    /**
     * 查询并注入图片资源。
     *
     * @param results 排序后的检索结果
     * @param query 用户查询
     */
    public void enrich(List<SearchResult> results, String query) {
        // results must be non-null, since it is streamed directly. Duplicate chunk ids are queried
        // only once.
        List<Long> chunkIds = results.stream()
                .map(SearchResult::getChunkId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (chunkIds.isEmpty()) {
            return;
        }

        List<RagDocumentImagePO> images = ragDocumentImageMapper.selectList(new LambdaQueryWrapper<RagDocumentImagePO>()
                .in(RagDocumentImagePO::getChunkId, chunkIds)
                .orderByAsc(RagDocumentImagePO::getSourcePage)
                .orderByAsc(RagDocumentImagePO::getImageIndex)
                .orderByAsc(RagDocumentImagePO::getId));
        if (CollUtil.isEmpty(images)) {
            return;
        }

        // Rows come from an IN over non-null ids, so every grouping key is non-null. Each group
        // keeps the query's page, index, id order.
        Map<Long, List<SearchResultImage>> imageMap = images.stream()
                .collect(Collectors.groupingBy(
                        RagDocumentImagePO::getChunkId,
                        Collectors.mapping(this::toDTO, Collectors.toList())));

        // Terms are extracted once and reused for every image of every result.
        List<String> queryTerms = imageEvidenceMatcher.extractQueryTerms(query);
        for (SearchResult result : results) {
            if (result.getChunkId() == null) {
                continue;
            }
            // Overwrites any images already on the result. A chunk with no images gets null.
            result.setImages(filterImages(imageMap.get(result.getChunkId()), queryTerms));
        }

        log.debug("检索结果图片回填完成 hitChunks={}, candidateImages={}", chunkIds.size(), images.size());
    }

    /**
     * 对同 chunk 图片按命中状态、命中分数、页码和图片序号排序并截断。
     *
     * @param images 图片列表
     * @param queryTerms 查询关键词
     * @return 排序后的图片列表
     */
    private List<SearchResultImage> filterImages(List<SearchResultImage> images, List<String> queryTerms) {
        if (CollUtil.isEmpty(images)) {
            // Returns null rather than an empty list, and that null is written into the result.
            return null;
        }
        // sorted buffers every element, so peek marks all images of the chunk, not just the three
        // that survive the limit.
        return images.stream()
                .peek(image -> applyMatchMetadata(image, queryTerms))
                .sorted(this::compareImages)
                .limit(MAX_IMAGES_PER_RESULT)
                .toList();
    }

    /**
     * 标记图片展示属性。
     *
     * <p>图片要么直接命中查询关键词，要么为上下文关联到命中的文本片段。
     *
     * @param image 图片
     * @param queryTerms 查询关键词
     */
    private void applyMatchMetadata(SearchResultImage image, List<String> queryTerms) {
        ImageEvidenceMatcher.ImageEvidence evidence = imageEvidenceMatcher.match(image, queryTerms);
        if (evidence.score() > 0) {
            image.setMatchType(ImageEvidenceMatcher.MATCH_TYPE_DIRECT);
            image.setMatchScore(evidence.score());
            image.setMatchReason(imageEvidenceMatcher.buildDirectMatchReason(evidence));
            image.setMatchedTerms(evidence.terms());
            image.setMatchedFields(evidence.fields());
            return;
        }

        // Context images get score 0 and empty term and field lists, so compareImages ranks them
        // after every direct hit.
        image.setMatchType(MATCH_TYPE_CONTEXT);
        image.setMatchScore(0);
        image.setMatchReason(CONTEXT_MATCH_REASON);
        image.setMatchedTerms(List.of());
        image.setMatchedFields(List.of());
    }

    /**
     * 图片排序规则。
     *
     * <p>直接命中优于普通关联；再按命中分数降序；最后按页码和图片序号升序。
     */
    private int compareImages(SearchResultImage left, SearchResultImage right) {
        // The arguments are swapped, so a direct image sorts before a context one. Example: left
        // direct, right context gives compare(false, true) = -1.
        int typeCompare = Boolean.compare(isDirect(right), isDirect(left));
        if (typeCompare != 0) {
            return typeCompare;
        }

        int scoreCompare = Integer.compare(nullToZero(right.getMatchScore()), nullToZero(left.getMatchScore()));
        if (scoreCompare != 0) {
            return scoreCompare;
        }

        // Missing page numbers or image indexes become Integer.MAX_VALUE, so such images sort last
        // within their tier.
        int pageCompare = Integer.compare(nullToMax(left.getSourcePage()), nullToMax(right.getSourcePage()));
        if (pageCompare != 0) {
            return pageCompare;
        }

        return Integer.compare(nullToMax(left.getImageIndex()), nullToMax(right.getImageIndex()));
    }

    private boolean isDirect(SearchResultImage image) {
        return ImageEvidenceMatcher.MATCH_TYPE_DIRECT.equals(image.getMatchType());
    }

    private int nullToZero(Integer value) {
        return value == null ? 0 : value;
    }

    private int nullToMax(Integer value) {
        return value == null ? Integer.MAX_VALUE : value;
    }

    /**
     * 图片 PO 转 DTO。
     *
     * @param po 图片实体
     * @return 图片 DTO
     */
    private SearchResultImage toDTO(RagDocumentImagePO po) {
        // Copies the stored fields only. The match type, score, reason, terms and fields are
        // filled in later by applyMatchMetadata.
        return SearchResultImage.builder()
                .id(po.getId())
                .ragId(po.getRagId())
                .documentId(po.getDocumentId())
                .chunkId(po.getChunkId())
                .resourceId(po.getResourceId())
                .imageIndex(po.getImageIndex())
                .imageUrl(po.getImageUrl())
                .caption(po.getCaption())
                .figureNo(po.getFigureNo())
                .figureTitle(po.getFigureTitle())
                .sectionTitle(po.getSectionTitle())
                .sourcePage(po.getSourcePage())
                .documentName(po.getDocumentName())
                .ocrText(po.getOcrText())
                .build();
    }
}
