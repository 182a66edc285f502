/*
 * Sends base64 images to a remote PaddleOCR HTTP service configured in DoclingProperties and turns
 * each reply into a PaddleImageOcrResult with status SUCCESS, EMPTY or FAILED. Batch recognition
 * drops null or blank-image requests and splits the rest into chunks of the configured size. Each
 * chunk is posted to an /ocr/batch address derived from the configured URL. A 404 or 405 from that
 * address abandons the batch path and reruns every valid request through the single-image POST.
 * Text is pulled out of varied response shapes by a recursive search for known text fields, then
 * trimmed line by line.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.ContentType;
import cn.hutool.http.Header;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.lanvenia.snail.ai.features.rag.docling.DoclingProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * PaddleOCR 识别实现。
 * 通过独立开关接入远程 OCR 服务，开关关闭时不处理图片。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PaddleImageOcrHandler implements ImageOcrHandler {

    /**
     * JSON keys: imageBase64, id and images are sent; the others, plus id, are looked up when
     * reading replies.
     */
    private static final String IMAGE_BASE64_FIELD = "imageBase64";
    private static final String TEXT_FIELD = "text";
    private static final String DATA_FIELD = "data";
    private static final String ID_FIELD = "id";
    private static final String IMAGES_FIELD = "images";
    private static final String STATUS_FIELD = "status";
    private static final String ERROR_FIELD = "error";
    private static final String RESULTS_FIELD = "results";
    private static final String RESULT_FIELD = "result";
    private static final String REC_TEXTS_FIELD = "rec_texts";
    private static final String OCR_TEXT_FIELD = "ocrText";
    private static final String CONTENT_FIELD = "content";
    private static final String BATCH_PATH_SUFFIX = "/batch";

    /**
     * Either status from the batch address is read as "no batch endpoint" and triggers the
     * per-image path rather than per-item failures.
     */
    private static final int HTTP_NOT_FOUND = 404;
    private static final int HTTP_METHOD_NOT_ALLOWED = 405;

    private final DoclingProperties doclingProperties;

    @Override
    public String recognize(ImageOcrRequest request) {
        PaddleImageOcrResult result = recognizeSingleResult(request);
        // Failed and empty results both become an empty string, so this method does not separate
        // an error from an image without text.
        return result.getStatus() == PaddleImageOcrResult.Status.SUCCESS ? result.getText() : "";
    }

    @Override
    public List<PaddleImageOcrResult> recognizeBatch(List<ImageOcrRequest> requests) {
        // Unlike the interface default, a disabled handler returns an empty list rather than one
        // result per request.
        if (!isEnabled() || CollUtil.isEmpty(requests)) {
            return List.of();
        }

        // Dropped requests get no result entry, so results line up with validRequests, not with
        // the input list.
        List<ImageOcrRequest> validRequests = requests.stream()
                .filter(request -> request != null && StrUtil.isNotBlank(request.getBase64Image()))
                .toList();
        if (CollUtil.isEmpty(validRequests)) {
            return List.of();
        }

        String url = StrUtil.trimToNull(doclingProperties.getPaddleOcrUrl());
        if (url == null) {
            // A blank URL fails every valid request without making any HTTP call.
            return validRequests.stream()
                    .map(request -> PaddleImageOcrResult.failed(request, "PaddleOCR URL is blank"))
                    .toList();
        }

        String batchUrl = resolveBatchUrl(url);
        int batchSize = resolveBatchSize();
        // Ceiling division: 25 requests with a batch size of 10 give 3 chunks of 10, 10 and 5.
        int batchCount = (validRequests.size() + batchSize - 1) / batchSize;
        log.info("PaddleOCR batch request start. totalCount={} batchSize={} batchCount={} url={}",
                validRequests.size(), batchSize, batchCount, batchUrl);

        List<PaddleImageOcrResult> allResults = new ArrayList<>(validRequests.size());
        // The catch sits outside the loop, so when the endpoint is unavailable, results from
        // chunks already processed are discarded and all valid requests are redone one at a time.
        try {
            int batchNo = 1;
            for (int fromIndex = 0; fromIndex < validRequests.size(); fromIndex += batchSize) {
                int toIndex = Math.min(fromIndex + batchSize, validRequests.size());
                List<ImageOcrRequest> batch = validRequests.subList(fromIndex, toIndex);
                allResults.addAll(recognizeBatchPart(url, batchUrl, batch, batchNo, batchCount));
                batchNo++;
            }
            log.info("PaddleOCR batch request finished. totalCount={} success={} empty={} failed={}",
                    validRequests.size(),
                    countByStatus(allResults, PaddleImageOcrResult.Status.SUCCESS),
                    countByStatus(allResults, PaddleImageOcrResult.Status.EMPTY),
                    countByStatus(allResults, PaddleImageOcrResult.Status.FAILED));
            return allResults;
        } catch (BatchEndpointUnavailableException e) {
            log.info("PaddleOCR batch endpoint is unavailable, fallback to single requests. url={}", batchUrl);
            // Each fallback call re-reads the flag and URL and posts to the configured URL itself,
            // not the batch address.
            return validRequests.stream()
                    .map(this::recognizeSingleResult)
                    .toList();
        }
    }

    private List<PaddleImageOcrResult> recognizeBatchPart(String url, String batchUrl,
                                                          List<ImageOcrRequest> batch, int batchNo, int batchCount) {
        log.info("PaddleOCR batch part start. batch={}/{} count={} url={}",
                batchNo, batchCount, batch.size(), batchUrl);
        try {
            // Only the unavailable signal is rethrown to the outer loop. Any other error, such as
            // a timeout or a reply that is not a JSON object, fails just this chunk and the loop
            // moves on to the next.
            List<PaddleImageOcrResult> results = postBatch(url, batch);
            log.info("PaddleOCR batch part finished. batch={}/{} count={} success={} empty={} failed={}",
                    batchNo, batchCount, batch.size(),
                    countByStatus(results, PaddleImageOcrResult.Status.SUCCESS),
                    countByStatus(results, PaddleImageOcrResult.Status.EMPTY),
                    countByStatus(results, PaddleImageOcrResult.Status.FAILED));
            return results;
        } catch (BatchEndpointUnavailableException e) {
            throw e;
        } catch (Exception e) {
            log.warn("PaddleOCR batch part error. batch={}/{} count={} url={}: {}",
                    batchNo, batchCount, batch.size(), batchUrl, e.getMessage());
            return batch.stream()
                    .map(request -> PaddleImageOcrResult.failed(request, e.getMessage()))
                    .toList();
        }
    }

    private PaddleImageOcrResult recognizeSingleResult(ImageOcrRequest request) {
        // A disabled flag, a null request or a blank image gives EMPTY rather than FAILED.
        if (!isEnabled() || request == null || StrUtil.isBlank(request.getBase64Image())) {
            return PaddleImageOcrResult.empty(request);
        }

        String url = StrUtil.trimToNull(doclingProperties.getPaddleOcrUrl());
        if (url == null) {
            return PaddleImageOcrResult.failed(request, "PaddleOCR URL is blank");
        }

        try {
            JSONObject payload = JSONUtil.createObj()
                    .set(IMAGE_BASE64_FIELD, request.getBase64Image());
            HttpResponse response = HttpRequest.post(url)
                    .header(Header.CONTENT_TYPE, ContentType.JSON.getValue())
                    .body(payload.toString())
                    .timeout(resolveTimeoutMillis())
                    .execute();

            // The whole response body becomes the failure message; only the logged copy is cut to
            // 300 characters.
            if (!response.isOk()) {
                log.warn("PaddleOCR request failed. documentId={} imageIndex={} httpStatus={} response={}",
                        request.getDocumentId(), request.getImageIndex(),
                        response.getStatus(), StrUtil.maxLength(response.body(), 300));
                return PaddleImageOcrResult.failed(request, response.body());
            }

            // Blank text after extraction and trimming counts as EMPTY, not FAILED.
            String text = normalizeText(extractText(response.body()));
            return StrUtil.isBlank(text)
                    ? PaddleImageOcrResult.empty(request)
                    : PaddleImageOcrResult.success(request, text);
        } catch (Exception e) {
            log.warn("PaddleOCR request error. documentId={} imageIndex={}: {}",
                    request.getDocumentId(), request.getImageIndex(), e.getMessage());
            return PaddleImageOcrResult.failed(request, e.getMessage());
        }
    }

    private List<PaddleImageOcrResult> postBatch(String url, List<ImageOcrRequest> requests) {
        JSONObject payload = JSONUtil.createObj();
        JSONArray images = JSONUtil.createArray();
        // Insertion order fixes the order of the returned results. Ids come from imageIndex, so
        // two requests sharing an index map to one key: both images are sent, but only the later
        // request stays in the map and gets a result.
        Map<String, ImageOcrRequest> requestById = new LinkedHashMap<>();
        for (int i = 0; i < requests.size(); i++) {
            ImageOcrRequest request = requests.get(i);
            String id = resolveRequestId(request, i);
            requestById.put(id, request);
            images.add(JSONUtil.createObj()
                    .set(ID_FIELD, id)
                    .set(IMAGE_BASE64_FIELD, request.getBase64Image()));
        }
        payload.set(IMAGES_FIELD, images);

        // Applies resolveBatchUrl again to the raw URL, which gives the same address the caller
        // logged.
        HttpResponse response = HttpRequest.post(resolveBatchUrl(url))
                .header(Header.CONTENT_TYPE, ContentType.JSON.getValue())
                .body(payload.toString())
                .timeout(resolveTimeoutMillis())
                .execute();

        // Checked before isOk so that a 404 or 405 escapes as the fallback signal instead of
        // becoming per-item failures.
        if (isBatchEndpointUnavailable(response.getStatus())) {
            throw new BatchEndpointUnavailableException();
        }
        if (!response.isOk()) {
            log.warn("PaddleOCR batch request failed. count={} httpStatus={} response={}",
                    requests.size(), response.getStatus(), StrUtil.maxLength(response.body(), 300));
            // Any other non-2xx status fails each request in the chunk, with the full body as the
            // message.
            return requests.stream()
                    .map(request -> PaddleImageOcrResult.failed(request, response.body()))
                    .toList();
        }

        return parseBatchResponse(response.body(), requestById);
    }

    private List<PaddleImageOcrResult> parseBatchResponse(String responseBody,
                                                          Map<String, ImageOcrRequest> requestById) {
        // The reply must be a JSON object; parseObj throwing on other input sends the chunk to the
        // failure path in recognizeBatchPart. A missing items array leaves every request
        // unmatched.
        JSONObject response = JSONUtil.parseObj(responseBody);
        JSONArray items = response.getJSONArray("items");
        Map<String, PaddleImageOcrResult> resultById = new LinkedHashMap<>();
        if (items != null) {
            for (Object item : items) {
                // Non-object items and ids that were never sent are skipped; a repeated id keeps
                // the last item.
                if (!(item instanceof JSONObject obj)) {
                    continue;
                }
                String id = obj.getStr(ID_FIELD);
                ImageOcrRequest request = requestById.get(id);
                if (request == null) {
                    continue;
                }

                resultById.put(id, parseBatchItem(request, obj));
            }
        }

        List<PaddleImageOcrResult> results = new ArrayList<>();
        // Output follows request order, not reply order. For example, sending ids 1, 2 and 3 and
        // receiving items for 3 and 1 gives results for 1, then 2 as failed, then 3.
        requestById.forEach((id, request) -> results.add(
                resultById.getOrDefault(id, PaddleImageOcrResult.failed(request, "PaddleOCR batch item missing"))));
        return results;
    }

    private PaddleImageOcrResult parseBatchItem(ImageOcrRequest request, JSONObject item) {
        // A FAILED status in any letter case wins even if text is present. Any other status value,
        // or none, is judged only by whether text was found.
        String status = StrUtil.trimToEmpty(item.getStr(STATUS_FIELD));
        String text = normalizeText(extractText(item));
        if (PaddleImageOcrResult.Status.FAILED.name().equalsIgnoreCase(status)) {
            // A missing error field gives an empty message.
            return PaddleImageOcrResult.failed(request, item.getStr(ERROR_FIELD, ""));
        }
        if (StrUtil.isBlank(text)) {
            return PaddleImageOcrResult.empty(request);
        }
        return PaddleImageOcrResult.success(request, text);
    }

    private String resolveBatchUrl(String url) {
        // One trailing slash is removed first, so a URL ending in /ocr or /ocr/ gets /batch
        // appended, and any other URL gets /ocr/batch.
        String trimmedUrl = StrUtil.removeSuffix(url.trim(), "/");
        if (trimmedUrl.endsWith("/ocr")) {
            return trimmedUrl + BATCH_PATH_SUFFIX;
        }
        return trimmedUrl + "/ocr" + BATCH_PATH_SUFFIX;
    }

    private String resolveRequestId(ImageOcrRequest request, int position) {
        // Positions are 1-based and restart in every chunk. A request without an index can
        // therefore get the same id as another request's index, and the map then keeps only one of
        // them.
        if (request.getImageIndex() != null) {
            return String.valueOf(request.getImageIndex());
        }
        return String.valueOf(position + 1);
    }

    private boolean isBatchEndpointUnavailable(int status) {
        return status == HTTP_NOT_FOUND || status == HTTP_METHOD_NOT_ALLOWED;
    }

    private long countByStatus(List<PaddleImageOcrResult> results, PaddleImageOcrResult.Status status) {
        if (CollUtil.isEmpty(results)) {
            return 0;
        }
        return results.stream()
                .filter(result -> result != null && result.getStatus() == status)
                .count();
    }

    private boolean isEnabled() {
        return doclingProperties != null && doclingProperties.isPaddleOcrEnabled();
    }

    private int resolveTimeoutMillis() {
        int timeoutMillis = doclingProperties.getPaddleOcrTimeoutMillis();
        // Zero or negative settings fall back to the default timeout; batch size below uses the
        // same rule.
        return timeoutMillis > 0 ? timeoutMillis : DoclingProperties.DEFAULT_PADDLE_OCR_TIMEOUT_MILLIS;
    }

    private int resolveBatchSize() {
        int batchSize = doclingProperties.getPaddleOcrBatchSize();
        return batchSize > 0 ? batchSize : DoclingProperties.DEFAULT_PADDLE_OCR_BATCH_SIZE;
    }

    private String extractText(String responseBody) {
        if (StrUtil.isBlank(responseBody)) {
            return "";
        }

        try {
            // If parsing throws, the raw body is returned unchanged and treated as recognized
            // text. A parsed value that is neither object nor array yields an empty string.
            Object json = JSONUtil.parse(responseBody);
            return extractText(json);
        } catch (Exception ignored) {
            return responseBody;
        }
    }

    private String extractText(Object node) {
        // Search order for an object: a direct text field wins. Otherwise text is gathered under
        // data, then results, then result. Only if those give nothing are all keys scanned.
        if (node instanceof JSONObject obj) {
            String directText = firstTextValue(obj);
            if (StrUtil.isNotBlank(directText)) {
                return directText;
            }

            List<String> values = new ArrayList<>();
            collectText(obj.get(DATA_FIELD), values);
            collectText(obj.get(RESULTS_FIELD), values);
            collectText(obj.get(RESULT_FIELD), values);
            if (CollUtil.isNotEmpty(values)) {
                return String.join("\n", values);
            }

            // Reached only while values is still empty, so rescanning data, results and result
            // here cannot add duplicates.
            for (String key : obj.keySet()) {
                collectText(obj.get(key), values);
            }
            return CollUtil.isEmpty(values) ? "" : String.join("\n", values);
        }

        if (node instanceof JSONArray array) {
            List<String> values = new ArrayList<>();
            collectText(array, values);
            return CollUtil.isEmpty(values) ? "" : String.join("\n", values);
        }

        return "";
    }

    /**
     * Priority is text, then ocrText, then content, then the rec_texts strings joined by newlines.
     * The first non-blank one is returned, else an empty string.
     */
    private String firstTextValue(JSONObject obj) {
        String text = obj.getStr(TEXT_FIELD);
        if (StrUtil.isNotBlank(text)) {
            return text;
        }

        text = obj.getStr(OCR_TEXT_FIELD);
        if (StrUtil.isNotBlank(text)) {
            return text;
        }

        text = obj.getStr(CONTENT_FIELD);
        if (StrUtil.isNotBlank(text)) {
            return text;
        }

        Object recTexts = obj.get(REC_TEXTS_FIELD);
        if (recTexts instanceof JSONArray array) {
            List<String> values = new ArrayList<>();
            collectText(array, values);
            if (CollUtil.isNotEmpty(values)) {
                return String.join("\n", values);
            }
        }

        return "";
    }

    /**
     * Walks the tree depth-first. An object with a direct text field contributes that text, and
     * its other keys are not visited; otherwise each of its keys is searched. Non-blank strings
     * inside arrays are added as they are, and other array entries recurse. A string reached
     * outside an array adds nothing.
     */
    private void collectText(Object node, List<String> values) {
        if (node instanceof JSONObject obj) {
            String text = firstTextValue(obj);
            if (StrUtil.isNotBlank(text)) {
                values.add(text);
                return;
            }

            for (String key : obj.keySet()) {
                collectText(obj.get(key), values);
            }
            return;
        }

        if (node instanceof JSONArray array) {
            for (Object item : array) {
                if (item instanceof CharSequence text && StrUtil.isNotBlank(text)) {
                    values.add(text.toString());
                } else {
                    collectText(item, values);
                }
            }
        }
    }

    /**
     * Trims every line and drops blank ones, so "  a \n\n b " becomes "a\nb"; text that is blank
     * or null becomes an empty string.
     */
    private String normalizeText(String text) {
        if (StrUtil.isBlank(text)) {
            return "";
        }

        return text.lines()
                .map(String::trim)
                .filter(CharSequenceUtil::isNotBlank)
                .reduce((a, b) -> a + "\n" + b)
                .orElse("");
    }

    /**
     * A message-free signal thrown by postBatch and caught in recognizeBatch to switch to single
     * requests.
     */
    private static class BatchEndpointUnavailableException extends RuntimeException {
    }
}
