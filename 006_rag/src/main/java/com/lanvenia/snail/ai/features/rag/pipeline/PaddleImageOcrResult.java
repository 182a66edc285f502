/*
 * Outcome of OCR for one image: a status, the image's index, the text and an error. The three
 * factories fix the combinations. success carries text, empty and failed both carry "" as text,
 * and only failed carries an error. Each factory takes the image index from the request, or null
 * when the request is null.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 单张图片 OCR 结果
 */
@Data
@AllArgsConstructor
public class PaddleImageOcrResult {

    public enum Status {
        SUCCESS,
        EMPTY,
        FAILED
    }

    private Status status;
    private Integer imageIndex;
    private String text;
    private String error;

    public static PaddleImageOcrResult success(ImageOcrRequest request, String text) {
        return new PaddleImageOcrResult(Status.SUCCESS, imageIndexOf(request), text, null);
    }

    public static PaddleImageOcrResult empty(ImageOcrRequest request) {
        return new PaddleImageOcrResult(Status.EMPTY, imageIndexOf(request), "", null);
    }

    public static PaddleImageOcrResult failed(ImageOcrRequest request, String error) {
        return new PaddleImageOcrResult(Status.FAILED, imageIndexOf(request), "", error);
    }

    private static Integer imageIndexOf(ImageOcrRequest request) {
        return request == null ? null : request.getImageIndex();
    }
}
