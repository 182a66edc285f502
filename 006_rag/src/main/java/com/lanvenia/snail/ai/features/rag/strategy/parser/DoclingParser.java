/*
 * Converts documents with a Docling client. The request's input stream is written to a temporary
 * file, which is converted using options built from the request's RAG config, and the result is
 * turned into cleaned Markdown. supports picks this parser only when the client is enabled and the
 * file type is in a fixed list. parse additionally requires the service to be available. The
 * temporary file is removed whether conversion succeeds or fails.
 */
package com.lanvenia.snail.ai.features.rag.strategy.parser;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.lanvenia.snail.ai.common.execption.SnailAiException;
import com.lanvenia.snail.ai.features.rag.docling.DoclingClient;
import com.lanvenia.snail.ai.features.rag.docling.DoclingConvertOptions;
import com.lanvenia.snail.ai.features.rag.docling.DoclingParseResult;
import com.lanvenia.snail.ai.features.rag.docling.DoclingResponseParser;
import com.lanvenia.snail.ai.features.rag.enums.DocumentParseEngineEnum;
import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
@Slf4j
public class DoclingParser implements DocumentParser {

    /**
     * Entries must stay lowercase because supports lowercases the incoming type before the lookup,
     * so "PDF" and "pdf" both match.
     */
    private static final Set<String> SUPPORTED_TYPES = Set.of("pdf", "docx", "xlsx", "xls", "pptx", "html", "md");

    private static final String TEMP_FILE_PREFIX = "snail-ai-docling-";
    private static final String TEMP_FILE_SUFFIX = ".tmp";

    private final DoclingClient doclingClient;
    private final DoclingResponseParser responseParser;

    @Override
    public String parserType() {
        return DocumentParseEngineEnum.DOCLING.getValue();
    }

    @Override
    public boolean supports(String fileType) {
        // The blank check comes before toLowerCase, so a null type returns false instead of
        // throwing; a disabled client rejects every type.
        return doclingClient.isEnabled()
                && StrUtil.isNotBlank(fileType)
                && SUPPORTED_TYPES.contains(fileType.toLowerCase());
    }

    @Override
    public DocumentParseResult parse(DocumentParseRequest request) {
        // Checked outside the try, so this exception propagates unwrapped and no temporary file is
        // created.
        if (!doclingClient.isAvailable()) {
            throw new SnailAiException("Docling service is unavailable");
        }
        File tempFile = null;
        try {
            // The suffix from resolveTempSuffix gives the temporary file the document's extension
            // rather than a generic one.
            tempFile = File.createTempFile(
                    TEMP_FILE_PREFIX,
                    resolveTempSuffix(request)
            );
            FileUtil.writeFromStream(request.getInputStream(), tempFile);

            // A null config or null parse params yields null Docling params, which are passed
            // as-is to fromConfig.
            DoclingConvertOptions options = DoclingConvertOptions
                    .fromConfig(resolveDoclingParams(request.getConfig()));
            DoclingParseResult doclingResult = doclingClient.convert(tempFile, options);
            // The same cleaned Markdown fills both content and markdownContent, and the raw
            // Docling result is attached alongside its counts.
            String cleanMarkdown = responseParser.toCleanMarkdown(doclingResult);

            return DocumentParseResult.builder()
                    .content(cleanMarkdown)
                    .markdownContent(cleanMarkdown)
                    .docMetadata(doclingResult.getDocMetadata())
                    .pageCount(doclingResult.getPageCount())
                    .elementCount(doclingResult.getElementCount())
                    .tableCount(doclingResult.getTableCount())
                    .imageCount(doclingResult.getImageCount())
                    .parseTime(doclingResult.getParseTime())
                    .doclingResult(doclingResult)
                    .build();
        } catch (Exception e) {
            // Project exceptions thrown by the client or response parser are rethrown unchanged
            // rather than wrapped twice; anything else, such as an IOException from creating the
            // temporary file, is wrapped with its cause.
            if (e instanceof SnailAiException snailAiException) {
                throw snailAiException;
            }
            throw new SnailAiException("Failed to parse document with Docling", e);
        } finally {
            // Runs after both success and failure; a failed delete is only logged, so it never
            // replaces the result or the original exception.
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                log.warn("Failed to delete Docling temp file: {}", tempFile.getAbsolutePath());
            }
        }
    }

    @Override
    public String parse(InputStream inputStream) {
        // Without a request, the type is fixed to pdf, giving a ".pdf" temporary suffix; no config
        // is set, and only the text content is returned.
        return parse(DocumentParseRequest.builder()
                .inputStream(inputStream)
                .fileType("pdf")
                .build()).getContent();
    }

    private RagConfigDO.DoclingParams resolveDoclingParams(RagConfigDO config) {
        if (config == null || config.getParseParams() == null) {
            return null;
        }
        return config.getParseParams().getDocling();
    }

    /**
     * The file type wins over the file name: type "PDF" gives ".pdf"; a blank type with name
     * "a.b.docx" gives ".docx"; neither gives ".tmp".
     */
    private String resolveTempSuffix(DocumentParseRequest request) {
        String fileType = request.getFileType();
        if (StrUtil.isNotBlank(fileType)) {
            return "." + fileType.toLowerCase();
        }
        String fileName = request.getFileName();
        if (StrUtil.isNotBlank(fileName) && fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf('.'));
        }
        return TEMP_FILE_SUFFIX;
    }
}
