/*
 * Runs document conversion against a Docling HTTP service in three calls: submit the file as an
 * async task, poll its status until it finishes or a deadline passes, then fetch the result and
 * hand the body to the response parser. A semaphore sized from configured concurrency caps how
 * many conversions run at once, and init must run before convert because it creates that
 * semaphore. isAvailable is a separate health probe. All URLs are built from the configured base
 * URL, trimmed, stripped of a trailing slash, and defaulting to a local address when blank.
 */
package com.lanvenia.snail.ai.features.rag.docling;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.concurrent.Semaphore;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Docling HTTP 客户端封装。
 * 负责异步任务提交、状态轮询和结果读取。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DoclingClient {

    private static final String ASYNC_CONVERT_PATH = "/v1/convert/file/async";
    private static final String STATUS_POLL_PATH = "/v1/status/poll/";
    private static final String RESULT_PATH = "/v1/result/";
    private static final String HEALTH_PATH = "/health";
    private static final String TASK_ID_FIELD = "task_id";
    private static final String TASK_STATUS_FIELD = "task_status";
    private static final String STATUS_SUCCESS = "success";
    private static final String STATUS_FAILURE = "failure";
    private static final String FORMAT_MARKDOWN = "md";
    private static final String FORMAT_JSON = "json";
    /**
     * Configured values below these floors are raised; for example, a configured poll interval of
     * 20 ms becomes 100 ms.
     */
    private static final int MIN_POLL_INTERVAL_MILLIS = 100;
    private static final int MIN_HTTP_TIMEOUT_MILLIS = 1000;
    private static final int MILLIS_PER_SECOND = 1000;

    private final DoclingProperties properties;
    private final DoclingResponseParser responseParser;
    /**
     * Assigned in init rather than the constructor, so it is null until the post-construct hook
     * has run.
     */
    private Semaphore parseSemaphore;

    @PostConstruct
    public void init() {
        // A concurrency of zero or less still yields one permit, so callers are never blocked by a
        // zero-permit semaphore.
        this.parseSemaphore = new Semaphore(
                Math.max(1, properties.getConcurrency()));
    }

    public boolean isEnabled() {
        return properties.isEnabled();
    }

    /**
     * 健康检查：返回 2xx 表示可用。
     */
    public boolean isAvailable() {
        // When disabled, no HTTP request is made at all.
        if (!properties.isEnabled()) {
            return false;
        }
        try {
            // The health timeout is used as configured, without the minimum that status and result
            // requests get.
            HttpResponse response = HttpRequest.get(normalizeBaseUrl() + HEALTH_PATH)
                    .timeout(properties.getHealthTimeoutMillis())
                    .execute();
            return response.isOk();
        } catch (Exception e) {
            log.warn("Docling service unavailable: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 提交 Docling 异步任务，轮询直至完成后拉取结果。
     */
    public DoclingParseResult convert(File file, DoclingConvertOptions options) {
        if (!properties.isEnabled()) {
            throw new DoclingException("Docling is disabled");
        }
        try {
            // Blocks until a permit is free; an interrupt restores the thread's flag and surfaces
            // as a DoclingException without taking a permit.
            parseSemaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DoclingException("Interrupted while waiting for Docling parse permit", e);
        }
        // The permit is released in finally only after acquire succeeded, so every exit path,
        // including a thrown DoclingException, gives back exactly the permit it took.
        try {
            long start = System.currentTimeMillis();
            String baseUrl = normalizeBaseUrl();
            // The same value, at least 1 second, bounds both the submit request timeout and the
            // overall polling deadline.
            int timeoutSeconds = Math.max(1, properties.getTimeoutSeconds());

            String taskId = submitAsyncTask(baseUrl, file, timeoutSeconds, options);
            String status = pollTaskStatus(baseUrl, taskId, timeoutSeconds);
            // Both "failure" and the "timeout" sentinel from polling end here, and the status text
            // in the message tells them apart.
            if (!STATUS_SUCCESS.equals(status)) {
                throw new DoclingException("Docling task failed, taskId="
                        + taskId + ", status=" + status);
            }

            // The reported cost covers submission and polling, measured before the result fetch
            // starts.
            return fetchTaskResult(baseUrl, taskId, System.currentTimeMillis() - start);
        } finally {
            parseSemaphore.release();
        }
    }

    private String submitAsyncTask(String baseUrl, File file,
                                   int timeoutSeconds, DoclingConvertOptions options) {
        // Adds both markdown and JSON under to_formats, so the result response can carry both
        // outputs.
        HttpRequest request = HttpRequest.post(baseUrl + ASYNC_CONVERT_PATH)
                .form("files", file)
                .form("to_formats", FORMAT_MARKDOWN)
                .form("to_formats", FORMAT_JSON)
                .timeout(timeoutSeconds * MILLIS_PER_SECOND);
        applyOptions(request, options);

        HttpResponse response = request.execute();
        if (!response.isOk()) {
            throw new DoclingException("Docling task submit failed, httpStatus="
                    + response.getStatus());
        }

        JSONObject body = JSONUtil.parseObj(response.body());
        String taskId = body.getStr(TASK_ID_FIELD);
        // A 2xx reply without a task id fails here, before any polling begins.
        if (StrUtil.isBlank(taskId)) {
            throw new DoclingException("Docling task submit response missing " + TASK_ID_FIELD);
        }
        return taskId;
    }

    private void applyOptions(HttpRequest request, DoclingConvertOptions options) {
        // Null options fall back to the defaults, so OCR and table structure are requested as
        // true.
        DoclingConvertOptions effective = options == null
                ? DoclingConvertOptions.defaults()
                : options;
        request.form("do_ocr", String.valueOf(effective.isDoOcr()));
        request.form("do_table_structure", String.valueOf(effective.isDoTableStructure()));
        request.form("image_export_mode", effective.getImageExportMode());
        // pdf_backend is left out of the form entirely when blank, not sent as an empty value.
        if (StrUtil.isNotBlank(effective.getPdfBackend())) {
            request.form("pdf_backend", effective.getPdfBackend());
        }
        // Each language is added as its own ocr_lang field.
        if (CollUtil.isNotEmpty(effective.getOcrLang())) {
            effective.getOcrLang().forEach(lang -> request.form("ocr_lang", lang));
        }
    }

    private String pollTaskStatus(String baseUrl, String taskId, int timeoutSeconds) {
        // The long cast keeps the product from overflowing int; for example, 120 seconds puts the
        // deadline 120000 ms after now.
        long deadline = System.currentTimeMillis() + timeoutSeconds * (long) MILLIS_PER_SECOND;
        String url = baseUrl + STATUS_POLL_PATH + taskId;
        int pollIntervalMillis = resolvePollIntervalMillis();
        int statusTimeoutMillis = resolveStatusTimeoutMillis();

        // Each round sleeps before requesting, so the first poll comes one interval after
        // submission. A round that starts just before the deadline can still run for a full sleep
        // plus one status timeout.
        while (System.currentTimeMillis() < deadline) {
            sleepBeforePoll(pollIntervalMillis);
            try {
                HttpResponse response = HttpRequest.get(url).timeout(statusTimeoutMillis).execute();
                // A non-2xx reply or any exception is logged and the loop retries until the
                // deadline, so transient errors do not abort the task.
                if (!response.isOk()) {
                    log.warn("Docling status poll failed, httpStatus={}", response.getStatus());
                    continue;
                }
                JSONObject statusBody = JSONUtil.parseObj(response.body());
                String status = statusBody.getStr(TASK_STATUS_FIELD);
                // Any other status, including a missing field, keeps the loop going.
                if (STATUS_SUCCESS.equals(status) || STATUS_FAILURE.equals(status)) {
                    return status;
                }
            } catch (Exception e) {
                log.warn("Docling status poll error: {}", e.getMessage());
            }
        }
        // Reaching the deadline returns this sentinel, which convert rejects because it is not
        // "success".
        return "timeout";
    }

    private void sleepBeforePoll(int pollIntervalMillis) {
        try {
            Thread.sleep(pollIntervalMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DoclingException("Interrupted while polling Docling task", e);
        }
    }

    private DoclingParseResult fetchTaskResult(String baseUrl, String taskId, long costMs) {
        HttpResponse response = HttpRequest.get(baseUrl + RESULT_PATH + taskId)
                .timeout(resolveResultTimeoutMillis())
                .execute();
        if (!response.isOk()) {
            throw new DoclingException("Docling result fetch failed, httpStatus="
                    + response.getStatus());
        }

        // A 2xx body can still parse as a failure, which becomes an exception carrying the
        // parser's own error message.
        DoclingParseResult result = responseParser.parse(response.body(), costMs);
        if (!result.isSuccess()) {
            throw new DoclingException(result.getErrorMessage());
        }
        return result;
    }

    private String normalizeBaseUrl() {
        String baseUrl = StrUtil.blankToDefault(properties.getUrl(), "http://127.0.0.1:5100").trim();
        return StrUtil.removeSuffix(baseUrl, "/");
    }

    private int resolvePollIntervalMillis() {
        return Math.max(MIN_POLL_INTERVAL_MILLIS, properties.getPollIntervalMillis());
    }

    private int resolveStatusTimeoutMillis() {
        return Math.max(MIN_HTTP_TIMEOUT_MILLIS, properties.getStatusTimeoutMillis());
    }

    private int resolveResultTimeoutMillis() {
        return Math.max(MIN_HTTP_TIMEOUT_MILLIS, properties.getResultTimeoutMillis());
    }
}
