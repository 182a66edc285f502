/*
 * Sends a base64 image to a configured chat model with a fixed OCR prompt and returns the trimmed
 * recognized text. It returns an empty string when input is missing, when the reply is null or is
 * one of the known "no text" replies, or when the call fails. Quota and rate-limit failures are
 * the exception: the message of the thrown exception and of every cause is scanned for quota
 * signals. A match is rethrown as DoclingImageOcrQuotaExceededException instead of being turned
 * into empty text. The image is always declared as PNG with a fixed file name, whatever its real
 * format.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import cn.hutool.core.util.StrUtil;

import com.lanvenia.snail.ai.common.model.ModelCallException;
import com.lanvenia.snail.ai.model.service.ModelRuntimeHandler;

import java.util.Base64;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DoclingImageOcrService implements ImageOcrHandler {

    private static final String OCR_SYSTEM_PROMPT = "你是一个 OCR 识别助手。请识别图片中的所有文字，只输出识别结果，不要添加任何解释。如果没有文字，输出空字符串。";
    private static final String OCR_USER_PROMPT = "请识别这张图片中的所有文字。";
    private static final String DEFAULT_IMAGE_MIME_TYPE = "image/png";
    private static final String DEFAULT_IMAGE_FILE_NAME = "docling-ocr.png";

    /**
     * Replies the model may give instead of an empty string when it finds no text. They are
     * compared after trimming: the Chinese ones exactly, the English one ignoring case.
     */
    private static final String EMPTY_TEXT_CN = "无";
    private static final String NO_TEXT_CN = "没有文字";
    private static final String IMAGE_NO_TEXT_CN = "图片中没有文字";
    private static final String NO_TEXT_EN = "No text found.";

    /**
     * Substrings searched for in exception messages to detect quota or rate-limit failures. The
     * English keywords are checked against a lower-cased copy of the message and the Chinese ones
     * against the original.
     */
    private static final String HTTP_TOO_MANY_REQUESTS = "429";
    private static final String QUOTA_KEYWORD = "quota";
    private static final String TOKEN_LIMIT_KEYWORD = "token-limit";
    private static final String RATE_LIMIT_KEYWORD = "rate limit";
    private static final String QUOTA_CN_KEYWORD = "额度";
    private static final String RATE_LIMIT_CN_KEYWORD = "限流";

    private final ModelRuntimeHandler modelRuntimeHandler;

    @Override
    public String recognize(ImageOcrRequest request) {
        // A null request yields empty text rather than an exception, the same as a blank image or
        // a missing model config id.
        if (request == null) {
            return "";
        }
        return recognize(request.getBase64Image(), request.getModelConfigId());
    }

    /**
     * Blank image data or a null config id returns "" without calling the model.
     */
    public String recognize(String base64Image, Long chatModelConfigId) {
        if (StrUtil.isBlank(base64Image) || chatModelConfigId == null) {
            return "";
        }
        try {
            // The MIME decoder tolerates line breaks in the base64 text. A decoding error is an
            // ordinary exception, so the generic handler below turns it into "" unless its message
            // carries a quota signal.
            String result = modelRuntimeHandler.chat(new ModelRuntimeHandler.ChatMediaRequest(
                    chatModelConfigId,
                    OCR_USER_PROMPT,
                    OCR_SYSTEM_PROMPT,
                    DEFAULT_IMAGE_MIME_TYPE,
                    DEFAULT_IMAGE_FILE_NAME,
                    Base64.getMimeDecoder().decode(base64Image)
            ));
            if (result == null) {
                return "";
            }
            String trimmed = result.trim();
            // For example, the reply "  No text found.  " trims to "No text found." and is
            // reported as empty text.
            if (isEmptyOcrResult(trimmed)) {
                return "";
            }
            log.debug("OCR 识别成功 modelConfigId={} textLen={}", chatModelConfigId, trimmed.length());
            return trimmed;
        } catch (ModelCallException e) {
            if (isQuotaExceeded(e)) {
                throw new DoclingImageOcrQuotaExceededException("OCR 模型配额不足或触发限流", e);
            }
            log.warn("OCR 识别失败 modelConfigId={}: {}", chatModelConfigId, e.getMessage());
            return "";
        } catch (Exception e) {
            if (isQuotaExceeded(e)) {
                throw new DoclingImageOcrQuotaExceededException("OCR 模型配额不足或触发限流", e);
            }
            log.warn("OCR 识别失败 modelConfigId={}: {}", chatModelConfigId, e.getMessage());
            return "";
        }
    }

    private boolean isEmptyOcrResult(String result) {
        return result.isEmpty()
                || EMPTY_TEXT_CN.equals(result)
                || NO_TEXT_CN.equals(result)
                || IMAGE_NO_TEXT_CN.equals(result)
                || NO_TEXT_EN.equalsIgnoreCase(result);
    }

    /**
     * Follows getCause() until it returns null and checks every message on the way. For example, a
     * RuntimeException wrapping an exception whose message is "HTTP 429 Too Many Requests" returns
     * true.
     */
    private boolean isQuotaExceeded(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (containsQuotaSignal(current.getMessage())) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    private boolean containsQuotaSignal(String message) {
        if (StrUtil.isBlank(message)) {
            return false;
        }
        String lowerMessage = message.toLowerCase(Locale.ROOT);
        // Matching is plain substring search, so "429" anywhere in the message counts, as does
        // "quota" inside a longer word.
        return lowerMessage.contains(HTTP_TOO_MANY_REQUESTS)
                || lowerMessage.contains(QUOTA_KEYWORD)
                || lowerMessage.contains(TOKEN_LIMIT_KEYWORD)
                || lowerMessage.contains(RATE_LIMIT_KEYWORD)
                || message.contains(QUOTA_CN_KEYWORD)
                || message.contains(RATE_LIMIT_CN_KEYWORD);
    }
}
