/*
 * Fills in OCR text for the images a Docling parse returned, then folds that text back into the
 * parse result. apply works in stages over one shared image list. It first reuses meaningful text
 * already on a matching picture element, then sends the rest to PaddleOCR in one batch, then tries
 * a vision model one image at a time for whatever is still empty. Each stage skips images that
 * already carry OCR text, so earlier stages win. When any image ends up with indexable text, that
 * text is merged into picture elements or appended as new ones, and the clean markdown is rebuilt
 * into both content fields.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import cn.hutool.core.util.StrUtil;

import com.lanvenia.snail.ai.features.rag.docling.DoclingParseResult;
import com.lanvenia.snail.ai.features.rag.docling.DoclingProperties;
import com.lanvenia.snail.ai.features.rag.docling.DoclingResponseParser;
import com.lanvenia.snail.ai.features.rag.strategy.parser.DocumentParseResult;
import com.lanvenia.snail.ai.model.dto.ModelConfigInfoDTO;
import com.lanvenia.snail.ai.model.handle.VisionModelConfigResolver;
import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentPO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Docling 图片描述回写器：对 Docling 返回的图片执行 OCR，
 * 并把识别结果回写到 elements 和 content 中。
 */
@Component
@Slf4j
public class DoclingImageOcrApplier {

    /**
     * Element type that marks a picture element; appended OCR elements use it too.
     */
    private static final String TYPE_PICTURE = "picture";
    /**
     * Text Docling leaves for a picture with no content; treated as empty when matching and
     * merging.
     */
    private static final String IMAGE_PLACEHOLDER = "[image]";
    private static final String TEXT_SEPARATOR = "\n";

    private final DoclingResponseParser responseParser;
    private final DoclingProperties doclingProperties;
    /**
     * The Paddle handler recognizes a whole batch at once; the vision handler is called per image
     * and may throw DoclingImageOcrQuotaExceededException.
     */
    private final ImageOcrHandler paddleImageOcrHandler;
    private final ImageOcrHandler visionImageOcrHandler;
    private final VisionModelConfigResolver visionModelConfigResolver;
    private final ImageOcrQualityEvaluator imageOcrQualityEvaluator;

    public DoclingImageOcrApplier(DoclingResponseParser responseParser,
                                  DoclingProperties doclingProperties,
                                  @Qualifier("paddleImageOcrHandler") ImageOcrHandler paddleImageOcrHandler,
                                  @Qualifier("doclingImageOcrService") ImageOcrHandler visionImageOcrHandler,
                                  VisionModelConfigResolver visionModelConfigResolver,
                                  ImageOcrQualityEvaluator imageOcrQualityEvaluator) {
        this.responseParser = responseParser;
        this.doclingProperties = doclingProperties;
        this.paddleImageOcrHandler = paddleImageOcrHandler;
        this.visionImageOcrHandler = visionImageOcrHandler;
        this.visionModelConfigResolver = visionModelConfigResolver;
        this.imageOcrQualityEvaluator = imageOcrQualityEvaluator;
    }

    /**
     * Mutates parseResult in place: images get OCR text, and when any text is indexable the
     * elements, content and markdownContent are rewritten. Returns early without changes when OCR
     * is off, there is no Docling result, or there are no images.
     */
    void apply(RagConfigDO config, RagDocumentPO document, DocumentParseResult parseResult) {
        // 1. 开关和输入数据校验
        if (!isImageOcrEnabled(config) || parseResult == null || parseResult.getDoclingResult() == null) {
            return;
        }
        DoclingParseResult doclingResult = parseResult.getDoclingResult();
        List<DoclingParseResult.DoclingImage> images = doclingResult.getImages();
        if (images == null || images.isEmpty()) {
            return;
        }

        // The document may be null; its id is used only for logging and inside OCR requests.
        Long documentId = document == null ? null : document.getId();
        log.info("Docling image OCR started. documentId={} imageCount={} paddleEnabled={} visionFallbackEnabled={}",
                documentId,
                images.size(),
                doclingProperties != null && doclingProperties.isPaddleOcrEnabled(),
                isVisionOcrFallbackEnabled());

        // 2. 先尝试使用 Docling element text，再批量走 PaddleOCR
        List<ImageOcrRequest> paddleRequests = new ArrayList<>();
        // Keyed by the 1-based imageIndex placed in each request, so batch results can be routed
        // back to their image through result.getImageIndex(); LinkedHashMap keeps image order.
        Map<Integer, DoclingParseResult.DoclingImage> paddleImageByIndex = new LinkedHashMap<>();
        for (int i = 0; i < images.size(); i++) {
            // 1-based index: the third image in the list is sent as imageIndex 3.
            int imageIndex = i + 1;
            DoclingParseResult.DoclingImage image = images.get(i);
            // Images without base64 data cannot be recognized, and images that already have OCR
            // text are left as they are.
            if (image == null || StrUtil.isBlank(image.getBase64()) || StrUtil.isNotBlank(image.getOcrText())) {
                continue;
            }
            // Reusing text Docling already attached to the picture element saves an OCR call for
            // that image.
            String ocrText = resolveExistingPictureText(doclingResult, image);
            if (StrUtil.isNotBlank(ocrText)) {
                image.setOcrText(ocrText);
                continue;
            }
            ImageOcrRequest request = buildImageOcrRequest(documentId, image, imageIndex, null);
            paddleRequests.add(request);
            paddleImageByIndex.put(imageIndex, image);
        }
        applyPaddleBatchOcr(documentId, paddleRequests, paddleImageByIndex);

        // 3. 再由视觉模型兜底识别
        Long visionModelConfigId = isVisionOcrFallbackEnabled() ? resolveVisionModelConfigId(config) : null;
        // Set on the first quota or rate-limit error, so later images in this run make no further
        // vision calls.
        boolean skipRemainingVisionOcr = false;
        for (int i = 0; i < images.size(); i++) {
            int imageIndex = i + 1;
            DoclingParseResult.DoclingImage image = images.get(i);
            // Re-checks OCR text, so images already filled by element text or PaddleOCR are not
            // sent to the vision model.
            if (image == null || StrUtil.isBlank(image.getBase64()) || StrUtil.isNotBlank(image.getOcrText())) {
                continue;
            }
            if (!shouldUseVisionFallback(visionModelConfigId, skipRemainingVisionOcr)) {
                continue;
            }
            try {
                String ocrText = visionImageOcrHandler.recognize(
                        buildImageOcrRequest(documentId, image, imageIndex, visionModelConfigId));
                if (StrUtil.isNotBlank(ocrText)) {
                    image.setOcrText(ocrText);
                }
            } catch (DoclingImageOcrQuotaExceededException ex) {
                skipRemainingVisionOcr = true;
                log.warn("Docling vision OCR fallback stopped because model quota or rate limit was reached. documentId={} imageIndex={} modelConfigId={}",
                        documentId, imageIndex, visionModelConfigId);
            }
        }

        log.info("Docling image OCR finished. documentId={} textImages={} totalImages={}",
                documentId,
                countImagesWithOcrText(images),
                images.size());

        // 4. OCR 之后重建带文字的 markdown
        if (!hasIndexableOcrText(images)) {
            return;
        }
        // Runs before toCleanMarkdown so the merged element text is already in the result passed
        // to it.
        mergeOcrTextIntoElements(doclingResult);
        String cleanMarkdown = responseParser.toCleanMarkdown(doclingResult);
        parseResult.setContent(cleanMarkdown);
        parseResult.setMarkdownContent(cleanMarkdown);
    }

    /**
     * Only an explicit TRUE imageOcr flag turns OCR on; a missing config, missing chunk params or
     * null flag means off.
     */
    private boolean isImageOcrEnabled(RagConfigDO config) {
        return config != null
                && config.getChunkParams() != null
                && Boolean.TRUE.equals(config.getChunkParams().getImageOcr());
    }

    private ImageOcrRequest buildImageOcrRequest(Long documentId, DoclingParseResult.DoclingImage image,
                                                 int imageIndex, Long modelConfigId) {
        return ImageOcrRequest.builder()
                .documentId(documentId)
                .imageIndex(imageIndex)
                .base64Image(image.getBase64())
                .modelConfigId(modelConfigId)
                .build();
    }

    /**
     * Outcome counts are only logged. A null result counts as failed, and so does a SUCCESS whose
     * text is blank or whose index is not in the map, with a warning logged for it.
     */
    private void applyPaddleBatchOcr(Long documentId, List<ImageOcrRequest> requests,
                                     Map<Integer, DoclingParseResult.DoclingImage> imageByIndex) {
        if (requests.isEmpty()) {
            log.info("Docling image OCR skipped PaddleOCR because no image requires recognition. documentId={}", documentId);
            return;
        }
        log.info("Docling PaddleOCR batch started. documentId={} count={}", documentId, requests.size());
        // Results are matched by their imageIndex rather than list position, so their order need
        // not follow the requests.
        List<PaddleImageOcrResult> results = paddleImageOcrHandler.recognizeBatch(requests);
        int successCount = 0;
        int emptyCount = 0;
        int failedCount = 0;
        for (PaddleImageOcrResult result : results) {
            if (result == null) {
                failedCount++;
                continue;
            }
            if (result.getStatus() == PaddleImageOcrResult.Status.SUCCESS) {
                DoclingParseResult.DoclingImage image = imageByIndex.get(result.getImageIndex());
                if (image != null && StrUtil.isNotBlank(result.getText())) {
                    image.setOcrText(result.getText());
                    successCount++;
                    continue;
                }
            }
            if (result.getStatus() == PaddleImageOcrResult.Status.EMPTY) {
                emptyCount++;
                continue;
            }
            failedCount++;
            log.warn("Docling PaddleOCR image failed. documentId={} imageIndex={} error={}",
                    documentId, result.getImageIndex(), result.getError());
        }
        log.info("Docling PaddleOCR batch finished. documentId={} count={} success={} empty={} failed={}",
                documentId, requests.size(), successCount, emptyCount, failedCount);
    }

    /**
     * Returns the trimmed text of the first matching picture element that passes
     * isMeaningfulPictureText, or empty; the caller treats empty as no text.
     */
    private String resolveExistingPictureText(DoclingParseResult result, DoclingParseResult.DoclingImage image) {
        List<DoclingParseResult.DoclingElement> elements = result.getElements();
        if (elements == null || elements.isEmpty()) {
            return StrUtil.EMPTY;
        }
        for (DoclingParseResult.DoclingElement element : elements) {
            if (!isPictureElementForImage(element, image)) {
                continue;
            }
            String text = StrUtil.trimToEmpty(element.getText());
            if (isMeaningfulPictureText(text, image.getCaption())) {
                return text;
            }
        }
        return StrUtil.EMPTY;
    }

    /**
     * Blank text, the bare placeholder, or text identical to the caption after trimming adds
     * nothing, so the image still goes to OCR. Example: caption "Figure 2" and element text "
     * Figure 2 " gives false.
     */
    private boolean isMeaningfulPictureText(String text, String caption) {
        if (StrUtil.isBlank(text) || IMAGE_PLACEHOLDER.equals(text.trim())) {
            return false;
        }
        String normalizedCaption = StrUtil.trimToEmpty(caption);
        if (StrUtil.isBlank(normalizedCaption)) {
            return true;
        }
        return !normalizedCaption.equals(text.trim());
    }

    private boolean shouldUseVisionFallback(Long visionModelConfigId, boolean skipRemainingVisionOcr) {
        return !skipRemainingVisionOcr && isVisionOcrFallbackEnabled() && visionModelConfigId != null;
    }

    private boolean isVisionOcrFallbackEnabled() {
        return doclingProperties != null && doclingProperties.isVisionOcrFallbackEnabled();
    }

    /**
     * Only the resolver's default vision chat model is used; a model set in the RAG config is
     * ignored, and a warning is logged whenever one is set. Returns null when there is no resolver
     * or no default model.
     */
    private Long resolveVisionModelConfigId(RagConfigDO config) {
        if (config != null && config.getModelParams() != null && config.getModelParams().getModelId() != null) {
            log.warn("Docling vision OCR fallback ignores normal chat model config. "
                    + "Please mark a vision-capable fallback model in model management.");
        }
        if (visionModelConfigResolver == null) {
            return null;
        }
        ModelConfigInfoDTO defaultVisionModel = visionModelConfigResolver.getDefaultVisionChatModel();
        return defaultVisionModel == null ? null : defaultVisionModel.getId();
    }

    private boolean hasOcrText(List<DoclingParseResult.DoclingImage> images) {
        return images.stream().anyMatch(image -> image != null && StrUtil.isNotBlank(image.getOcrText()));
    }

    private boolean hasIndexableOcrText(List<DoclingParseResult.DoclingImage> images) {
        return images.stream().anyMatch(image -> image != null && isIndexableOcrText(image.getOcrText()));
    }

    /**
     * Counts images with any non-blank OCR text, indexable or not; the result feeds only the
     * finish log.
     */
    private long countImagesWithOcrText(List<DoclingParseResult.DoclingImage> images) {
        if (images == null || images.isEmpty()) {
            return 0L;
        }
        return images.stream().filter(image -> image != null && StrUtil.isNotBlank(image.getOcrText())).count();
    }

    /**
     * First merges each indexable OCR text into the image's matching picture element, then appends
     * a new element for each indexable image that had no match. The indexes recorded here are
     * 0-based list positions, unlike the 1-based request indexes in apply.
     */
    private void mergeOcrTextIntoElements(DoclingParseResult result) {
        Set<Integer> mergedImageIndexes = new HashSet<>();
        List<DoclingParseResult.DoclingElement> elements = result.getElements();
        List<DoclingParseResult.DoclingImage> images = result.getImages();
        if (elements != null) {
            for (int imageIndex = 0; imageIndex < images.size(); imageIndex++) {
                DoclingParseResult.DoclingImage image = images.get(imageIndex);
                if (image != null && isIndexableOcrText(image.getOcrText())
                        && mergeOcrTextIntoExistingElement(elements, image)) {
                    mergedImageIndexes.add(imageIndex);
                }
            }
        }
        appendStandaloneOcrElements(result, mergedImageIndexes);
    }

    /**
     * Only the first matching picture element is updated; returns false when none matches.
     */
    private boolean mergeOcrTextIntoExistingElement(List<DoclingParseResult.DoclingElement> elements,
                                                    DoclingParseResult.DoclingImage image) {
        for (DoclingParseResult.DoclingElement element : elements) {
            if (!isPictureElementForImage(element, image)) {
                continue;
            }
            element.setText(mergeText(element.getText(), image.getCaption(), image.getOcrText()));
            return true;
        }
        return false;
    }

    /**
     * Rules in order: the element must be a picture; if the image names an element index, only
     * that index matches; known but differing pages rule it out; otherwise the element text must
     * be the placeholder or, when the image has a caption, contain that caption.
     */
    private boolean isPictureElementForImage(DoclingParseResult.DoclingElement element,
                                             DoclingParseResult.DoclingImage image) {
        if (element == null || !TYPE_PICTURE.equals(element.getType())) {
            return false;
        }
        if (image.getElementIndex() != null) {
            return image.getElementIndex().equals(element.getIndex());
        }
        if (image.getPage() != null && element.getPage() != null && !image.getPage().equals(element.getPage())) {
            return false;
        }
        String text = StrUtil.blankToDefault(element.getText(), StrUtil.EMPTY);
        if (StrUtil.isBlank(image.getCaption())) {
            return IMAGE_PLACEHOLDER.equals(text.trim());
        }
        return text.contains(image.getCaption()) || IMAGE_PLACEHOLDER.equals(text.trim());
    }

    /**
     * Combines existing text with OCR text, first swapping a bare placeholder for the caption.
     * Example: element "[image]", caption "Fig 1", OCR "Total 42" gives "Fig 1", a newline, then
     * "Total 42". If the base already contains the OCR text, it is returned unchanged.
     */
    private String mergeText(String elementText, String caption, String ocrText) {
        String baseText = StrUtil.blankToDefault(elementText, StrUtil.EMPTY);
        if (IMAGE_PLACEHOLDER.equals(baseText.trim())) {
            baseText = StrUtil.blankToDefault(caption, StrUtil.EMPTY);
        }
        if (StrUtil.isBlank(baseText)) {
            return ocrText;
        }
        if (baseText.contains(ocrText)) {
            return baseText;
        }
        return baseText + TEXT_SEPARATOR + ocrText;
    }

    /**
     * New elements get indexes after the current maximum, so they never reuse an existing index;
     * they sit at level 0 on the image's page.
     */
    private void appendStandaloneOcrElements(DoclingParseResult result, Set<Integer> mergedImageIndexes) {
        List<DoclingParseResult.DoclingImage> images = result.getImages();
        if (images == null || images.isEmpty()) {
            return;
        }
        // Creates and stores a list when the result had none, so appended elements stay attached
        // to the result.
        List<DoclingParseResult.DoclingElement> elements = ensureElements(result);
        int nextIndex = resolveNextElementIndex(elements);
        for (int imageIndex = 0; imageIndex < images.size(); imageIndex++) {
            if (mergedImageIndexes.contains(imageIndex)) {
                continue;
            }
            DoclingParseResult.DoclingImage image = images.get(imageIndex);
            if (image == null || !isIndexableOcrText(image.getOcrText())) {
                continue;
            }
            elements.add(DoclingParseResult.DoclingElement.builder()
                    .index(nextIndex++)
                    .type(TYPE_PICTURE)
                    .text(mergeText(StrUtil.EMPTY, image.getCaption(), image.getOcrText()))
                    .page(image.getPage())
                    .level(0)
                    .build());
        }
    }

    private List<DoclingParseResult.DoclingElement> ensureElements(DoclingParseResult result) {
        if (result.getElements() != null) {
            return result.getElements();
        }
        List<DoclingParseResult.DoclingElement> elements = new ArrayList<>();
        result.setElements(elements);
        return elements;
    }

    /**
     * Returns one past the largest non-null index, skipping null elements and null indexes.
     * Example: indexes 0, 3 and 7 give 8; an empty or null list gives 0.
     */
    private int resolveNextElementIndex(List<DoclingParseResult.DoclingElement> elements) {
        int nextIndex = 0;
        if (elements == null) {
            return nextIndex;
        }
        for (DoclingParseResult.DoclingElement element : elements) {
            if (element != null && element.getIndex() != null) {
                nextIndex = Math.max(nextIndex, element.getIndex() + 1);
            }
        }
        return nextIndex;
    }

    /**
     * With no evaluator configured, every value is treated as indexable.
     */
    private boolean isIndexableOcrText(String ocrText) {
        return imageOcrQualityEvaluator == null || imageOcrQualityEvaluator.isIndexable(ocrText);
    }
}
