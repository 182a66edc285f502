/*
 * Turns one stored document into persisted chunks. It picks a parser by engine and file type,
 * parses the file, applies image OCR, and splits the text into token-limited chunks. It then
 * appends image knowledge chunks, inserts every chunk, and, if the config asks for it, stores the
 * Docling images linked to matching chunks. All steps run in that order inside ingest, and
 * saveImages works on the chunk list ingest has already inserted.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.features.rag.docling.DoclingConvertOptions;
import com.lanvenia.snail.ai.features.rag.docling.DoclingParseResult;
import com.lanvenia.snail.ai.features.rag.docling.DoclingProperties;
import com.lanvenia.snail.ai.features.rag.enums.DocumentParseEngineEnum;
import com.lanvenia.snail.ai.features.rag.enums.RagChunkSourceTypeEnum;
import com.lanvenia.snail.ai.features.rag.strategy.chunker.TokenAwareChunker;
import com.lanvenia.snail.ai.features.rag.strategy.parser.DocumentParseRequest;
import com.lanvenia.snail.ai.features.rag.strategy.parser.DocumentParseResult;
import com.lanvenia.snail.ai.features.rag.strategy.parser.DocumentParser;
import com.lanvenia.snail.ai.features.rag.util.ContentHashUtil;
import com.lanvenia.snail.ai.features.resource.strategy.ResourceStorageFactory;
import com.lanvenia.snail.ai.features.resource.strategy.ResourceStorageService;
import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;
import com.lanvenia.snail.ai.persistence.rag.mapper.RagChunkMapper;
import com.lanvenia.snail.ai.persistence.rag.mapper.RagDocumentImageMapper;
import com.lanvenia.snail.ai.persistence.rag.po.RagChunkPO;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentImagePO;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentPO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 文档入库流水线：读取文档、解析、图片 OCR、文本分块与图片知识分块入库，并保存 Docling 图片。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DocumentIngestionPipeline {

    private final DocumentContentResolver documentContentResolver;
    /**
     * All parser beans. ingest takes the first one whose parserType equals the engine value and
     * which supports the file type, so list order decides between matching parsers.
     */
    private final List<DocumentParser> documentParsers;
    private final DoclingImageOcrApplier doclingImageOcrApplier;
    private final TokenAwareChunker tokenAwareChunker;
    private final DocumentImageKnowledgeChunkBuilder imageKnowledgeChunkBuilder;
    private final DocumentImageChunkMatcher documentImageChunkMatcher;
    private final DoclingProperties doclingProperties;
    private final ResourceStorageFactory resourceStorageFactory;
    private final RagChunkMapper ragChunkMapper;
    private final RagDocumentImageMapper ragDocumentImageMapper;

    /**
     * 入库一个文档，返回保存的分块（文本分块在前，图片知识分块在后）。
     */
    public List<RagChunkPO> ingest(RagConfigDO config, RagDocumentPO document) {
        // A null config or missing parse params passes null to fromValue instead of failing here.
        RagConfigDO.ParseParams parseParams = config == null ? null : config.getParseParams();
        DocumentParseEngineEnum engine = DocumentParseEngineEnum.fromValue(parseParams == null ? null : parseParams.getEngine());
        // Both filters must pass. When no parser matches, the SnailAiException names the engine
        // value and the file type so the failing combination is visible.
        DocumentParser parser = documentParsers.stream()
                .filter(candidate -> engine.getValue().equals(candidate.parserType()))
                .filter(candidate -> candidate.supports(document.getFileType()))
                .findFirst()
                .orElseThrow(() -> new SnailAiException("没有可用的文档解析器: engine=" + engine.getValue()
                        + ", fileType=" + document.getFileType()));

        DocumentParseResult parseResult;
        // try-with-resources closes the stream after parsing, even when parsing fails. An
        // IOException from this block, including one raised while closing, is rewrapped with the
        // document name, and runtime exceptions pass through unchanged.
        try (InputStream inputStream = documentContentResolver.resolve(document)) {
            parseResult = parser.parse(DocumentParseRequest.builder()
                    .inputStream(inputStream)
                    .fileType(document.getFileType())
                    .fileName(document.getName())
                    .config(config)
                    .build());
        } catch (IOException e) {
            throw new SnailAiException("文档读取失败: " + document.getName(), e);
        }
        // OCR is applied to the parse result before anything else reads it, so chunking and image
        // handling see any change it makes.
        doclingImageOcrApplier.apply(config, document, parseResult);

        // A null config or null chunk params gives a null size, and split then falls back to its
        // 500-token default.
        Integer chunkSize = config == null || config.getChunkParams() == null ? null : config.getChunkParams().getChunkSize();
        List<String> texts = tokenAwareChunker.split(parseResult.getContent(), chunkSize);
        List<RagChunkPO> chunks = new ArrayList<>();
        // paragraphIndex and chunkIndex both take the piece's position, starting at 0. For
        // example, three text pieces get 0, 1 and 2. tokenCount uses the same estimator that
        // bounded the split.
        for (int i = 0; i < texts.size(); i++) {
            String content = texts.get(i);
            chunks.add(RagChunkPO.builder()
                    .ragId(document.getRagId())
                    .documentId(document.getId())
                    .paragraphIndex(i)
                    .chunkIndex(i)
                    .content(content)
                    .tokenCount(tokenAwareChunker.estimateTokens(content))
                    .contentHash(ContentHashUtil.sha256Hex(content))
                    .sourceType(RagChunkSourceTypeEnum.TEXT.getValue())
                    .build());
        }
        DoclingParseResult doclingResult = parseResult.getDoclingResult();
        // When there is no Docling result or it has no image list, an empty list is used. Image
        // chunk building and image saving then simply see zero images.
        List<DoclingParseResult.DoclingImage> images = doclingResult == null || doclingResult.getImages() == null
                ? List.of() : doclingResult.getImages();
        // startChunkIndex is the number of text chunks, so image chunk numbering can continue
        // after them. With three text chunks it starts at 3.
        chunks.addAll(imageKnowledgeChunkBuilder.build(ImageKnowledgeChunkBuildRequest.builder()
                .ragId(document.getRagId())
                .documentId(document.getId())
                .documentName(document.getName())
                .startChunkIndex(texts.size())
                .images(images)
                .build()));
        // Each chunk is inserted on its own, text chunks first. This happens before saveImages,
        // which passes this same list to the chunk matcher.
        chunks.forEach(ragChunkMapper::insert);

        RagConfigDO.DoclingParams doclingParams = parseParams == null ? null : parseParams.getDocling();
        // Image files are saved only when the Docling options derived from the config say so. A
        // config without Docling params passes null to fromConfig.
        if (DoclingConvertOptions.fromConfig(doclingParams).isSaveImages()) {
            saveImages(config, document, images, chunks);
        }
        log.info("文档入库完成 documentId={} chunks={} images={}", document.getId(), chunks.size(), images.size());
        return chunks;
    }

    private void saveImages(RagConfigDO config, RagDocumentPO document,
                            List<DoclingParseResult.DoclingImage> images, List<RagChunkPO> chunks) {
        // The save policy combines the global Docling properties with this config, and it supplies
        // both the count limit and the size limit used below.
        DoclingImageSavePolicy policy = DoclingImageSavePolicy.from(doclingProperties, config);
        ResourceStorageService storage = resourceStorageFactory.getStorage();
        // Counts only images actually stored, so oversized images that are skipped never use up
        // the count limit.
        int savedCount = 0;
        for (int i = 0; i < images.size(); i++) {
            // Checked before each image against the number already saved. The loop ends at the
            // first image for which the policy reports the limit exceeded, and no further images
            // are decoded.
            if (policy.isCountExceeded(savedCount)) {
                log.info("Docling 图片数量超过上限 documentId={} max={}", document.getId(), policy.getMaxImageCount());
                break;
            }
            DoclingParseResult.DoclingImage image = images.get(i);
            // The MIME decoder skips line separators, so Base64 wrapped across lines still
            // decodes.
            byte[] bytes = Base64.getMimeDecoder().decode(image.getBase64());
            if (policy.isOversized(bytes.length)) {
                log.info("Docling 图片超过大小上限 documentId={} imageIndex={} bytes={}", document.getId(), i + 1, bytes.length);
                continue;
            }
            // The index is the 1-based position in the full image list, not among saved images, so
            // skipped images leave gaps. If image 2 is oversized, the stored names are image-1.png
            // and image-3.png.
            int imageIndex = i + 1;
            // Objects are grouped by knowledge base id, then document id, and the content type is
            // always image/png.
            String objectName = "rag/" + document.getRagId() + "/" + document.getId() + "/image-" + imageIndex + ".png";
            storage.store(objectName, "image/png", new ByteArrayInputStream(bytes));
            // The row records the stored object's access URL and the chunk the matcher picks from
            // the full chunk list. It also keeps the image's caption, figure data, page and OCR
            // text.
            ragDocumentImageMapper.insert(RagDocumentImagePO.builder()
                    .ragId(document.getRagId())
                    .documentId(document.getId())
                    .chunkId(documentImageChunkMatcher.matchChunkId(image, chunks))
                    .imageIndex(imageIndex)
                    .imageUrl(storage.getAccessUrl(null, objectName))
                    .caption(image.getCaption())
                    .figureNo(image.getFigureNo())
                    .figureTitle(image.getFigureTitle())
                    .sectionTitle(image.getSectionTitle())
                    .sourcePage(image.getPage())
                    .documentName(document.getName())
                    .ocrText(image.getOcrText())
                    .build());
            // Incremented only after both the object and its row have been written.
            savedCount++;
        }
    }
}
