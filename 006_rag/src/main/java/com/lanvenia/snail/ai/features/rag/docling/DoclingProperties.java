package com.lanvenia.snail.ai.features.rag.docling;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Docling PDF 转换服务配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "snail-ai.rag.docling")
public class DoclingProperties {

    /**
     * 任务状态轮询默认间隔，单位毫秒
     */
    public static final int DEFAULT_POLL_INTERVAL_MILLIS = 3000;
    /**
     * 任务状态查询默认超时时间，单位毫秒
     */
    public static final int DEFAULT_STATUS_TIMEOUT_MILLIS = 10_000;
    /**
     * 转换结果获取默认超时时间，单位毫秒
     */
    public static final int DEFAULT_RESULT_TIMEOUT_MILLIS = 30_000;
    /**
     * 默认最大图片数量
     */
    public static final int DEFAULT_MAX_IMAGE_COUNT = 100;
    /**
     * 默认最大图片字节数
     */
    public static final long DEFAULT_MAX_IMAGE_BYTES = 10 * 1024 * 1024L;
    /**
     * PaddleOCR 默认超时时间，单位毫秒
     */
    public static final int DEFAULT_PADDLE_OCR_TIMEOUT_MILLIS = 180_000;
    /**
     * PaddleOCR 默认批处理图片数量
     */
    public static final int DEFAULT_PADDLE_OCR_BATCH_SIZE = 5;

    /**
     * 是否启用 Docling PDF 转换增强
     */
    private boolean enabled;
    /**
     * Docling 服务地址
     */
    private String url = "http://127.0.0.1:5100";
    /**
     * Docling 转换超时时间，单位秒
     */
    private int timeoutSeconds = 300;
    /**
     * Docling 转换任务并发数
     */
    private int concurrency = 3;
    /**
     * Docling 健康检查超时时间，单位毫秒
     */
    private int healthTimeoutMillis = 3000;
    /**
     * 任务状态轮询间隔，单位毫秒
     */
    private int pollIntervalMillis = DEFAULT_POLL_INTERVAL_MILLIS;
    /**
     * 任务状态查询超时时间，单位毫秒
     */
    private int statusTimeoutMillis = DEFAULT_STATUS_TIMEOUT_MILLIS;
    /**
     * 转换结果获取超时时间，单位毫秒
     */
    private int resultTimeoutMillis = DEFAULT_RESULT_TIMEOUT_MILLIS;
    /**
     * Docling 返回图片最大数量
     */
    private int maxImageCount = DEFAULT_MAX_IMAGE_COUNT;
    /**
     * Docling 返回图片最大字节数
     */
    private long maxImageBytes = DEFAULT_MAX_IMAGE_BYTES;
    /**
     * 是否启用 PaddleOCR 识别图片文本
     */
    private boolean paddleOcrEnabled;
    /**
     * PaddleOCR 服务地址
     */
    private String paddleOcrUrl = "http://127.0.0.1:8866/ocr";
    /**
     * PaddleOCR 识别超时时间，单位毫秒
     */
    private int paddleOcrTimeoutMillis = DEFAULT_PADDLE_OCR_TIMEOUT_MILLIS;
    /**
     * PaddleOCR 每批最多识别的图片数量
     */
    private int paddleOcrBatchSize = DEFAULT_PADDLE_OCR_BATCH_SIZE;
    /**
     * 关闭 PaddleOCR 后是否使用视觉模型识别图片
     */
    private boolean visionOcrFallbackEnabled;
}
