/*
 * Holds the form options sent with a Docling conversion request. fromConfig builds them from
 * optional config params, and null or blank values fall back to the default constants. defaults()
 * yields the same values that fromConfig gives for null params.
 */
package com.lanvenia.snail.ai.features.rag.docling;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.lanvenia.snail.ai.persistence.rag.dataobject.RagConfigDO;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Docling 提交转换参数
 */
@Data
@Builder
public class DoclingConvertOptions {

    public static final String DEFAULT_IMAGE_EXPORT_MODE = "embedded";
    public static final String DEFAULT_PDF_BACKEND = "dlparse_v4";
    public static final String DEFAULT_OCR_LANG = "en";

    private boolean doOcr;
    private boolean doTableStructure;
    private String imageExportMode;
    private List<String> ocrLang;
    private String pdfBackend;
    private boolean saveImages;

    /**
     * Null params give the defaults. For each flag, a null value or TRUE gives true, and only an
     * explicit FALSE turns it off: doOcr null gives true, doOcr FALSE gives false.
     */
    public static DoclingConvertOptions fromConfig(RagConfigDO.DoclingParams params) {
        if (params == null) {
            return defaults();
        }
        return DoclingConvertOptions.builder()
                .doOcr(params.getDoOcr() == null || Boolean.TRUE.equals(params.getDoOcr()))
                .doTableStructure(params.getDoTableStructure() == null
                        || Boolean.TRUE.equals(params.getDoTableStructure()))
                .imageExportMode(StrUtil.blankToDefault(
                        params.getImageExportMode(), DEFAULT_IMAGE_EXPORT_MODE))
                .ocrLang(CollUtil.isNotEmpty(params.getOcrLang())
                        ? params.getOcrLang()
                        : List.of(DEFAULT_OCR_LANG))
                .pdfBackend(StrUtil.blankToDefault(
                        params.getPdfBackend(), DEFAULT_PDF_BACKEND))
                .saveImages(params.getSaveImages() == null || Boolean.TRUE.equals(params.getSaveImages()))
                .build();
    }

    /**
     * Every flag is true and every string or list takes its default constant.
     */
    public static DoclingConvertOptions defaults() {
        return DoclingConvertOptions.builder()
                .doOcr(true)
                .doTableStructure(true)
                .imageExportMode(DEFAULT_IMAGE_EXPORT_MODE)
                .ocrLang(List.of(DEFAULT_OCR_LANG))
                .pdfBackend(DEFAULT_PDF_BACKEND)
                .saveImages(true)
                .build();
    }
}
