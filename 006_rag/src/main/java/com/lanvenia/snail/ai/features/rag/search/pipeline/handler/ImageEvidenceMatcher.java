/*
 * Scores how well a user query hits the text fields of one image and turns that score into a short
 * reason for display. The query and each field are normalized the same way: lowercased, with
 * whitespace and ASCII and CJK punctuation removed. The query then becomes a set of terms: the
 * whole string, its short non-alphanumeric substrings, and its Latin and digit words. Each term
 * found inside a field adds a fixed weight. The two match overloads for image types differ only in
 * which class they read, and the query-string overload extracts terms first. Both return an
 * ImageEvidence that buildDirectMatchReason reads.
 */
package com.lanvenia.snail.ai.features.rag.search.pipeline.handler;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.lanvenia.snail.ai.common.dto.rag.SearchResultImage;
import com.lanvenia.snail.ai.persistence.rag.po.RagDocumentImagePO;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * 图片证据关键词匹配器。
 *
 * <p>从图号、标题、章节标题、图注、OCR 文本中抽取稳定关键词，用于给图片证据打方向性命中标记。
 */
@Component
public class ImageEvidenceMatcher {

    /** 图片结构化字段直接命中。 */
    public static final String MATCH_TYPE_DIRECT = "DIRECT_MATCH";

    public static final String FIELD_FIGURE_NO = "figureNo";

    public static final String FIELD_FIGURE_TITLE = "figureTitle";

    public static final String FIELD_SECTION_TITLE = "sectionTitle";

    public static final String FIELD_CAPTION = "caption";

    public static final String FIELD_OCR_TEXT = "ocrText";

    /**
     * Also the minimum normalized query length: a query that normalizes to fewer than 2 characters
     * yields no terms at all.
     */
    private static final int MIN_TERM_LENGTH = 2;
    /**
     * Caps the length of the substring terms. The loop bound also uses the query length, so a
     * 4-character query stops at 4.
     */
    private static final int MAX_CJK_TERM_LENGTH = 6;
    /**
     * Every term found in a field adds 3, so a total score is always a multiple of 3. The recall
     * handler's score mapping relies on this.
     */
    private static final int STRONG_MATCH_WEIGHT = 3;
    private static final String DEFAULT_FIELD_LABEL = "图片内容";
    /**
     * Used two ways: find() pulls 2+ character ASCII words from the raw query, and matches()
     * rejects substrings made only of such characters.
     */
    private static final Pattern LATIN_WORD_PATTERN = Pattern.compile("[A-Za-z0-9]{2,}");
    private static final Pattern NON_TEXT_PATTERN = Pattern.compile("[\\p{Punct}\\s，。！？、：；（）【】《》]+");

    /**
     * 使用用户 Query 做图片命中评分。
     *
     * @param image 图片证据
     * @param query 用户查询
     * @return 图片证据评分结果
     */
    public ImageEvidence match(RagDocumentImagePO image, String query) {
        if (image == null) {
            return ImageEvidence.empty();
        }
        // A null or blank query normalizes to "", so it produces no terms and the overload below
        // returns empty evidence.
        return match(image, extractQueryTerms(query));
    }

    /**
     * 使用预处理后的关键词做图片命中评分。
     *
     * @param image 图片证据
     * @param queryTerms 查询关键词
     * @return 图片证据评分结果
     */
    public ImageEvidence match(RagDocumentImagePO image, List<String> queryTerms) {
        if (image == null || CollUtil.isEmpty(queryTerms)) {
            return ImageEvidence.empty();
        }

        List<String> matchedTerms = new ArrayList<>();
        List<String> matchedFields = new ArrayList<>();
        // Fields are scored in a fixed order, and matchedFields keeps that order. The reason label
        // is therefore the first hit among figure number, figure title, section title, caption,
        // then OCR.
        int score = 0;
        score += scoreField(FIELD_FIGURE_NO, image.getFigureNo(), queryTerms, matchedTerms, matchedFields);
        score += scoreField(FIELD_FIGURE_TITLE, image.getFigureTitle(), queryTerms, matchedTerms, matchedFields);
        score += scoreField(FIELD_SECTION_TITLE, image.getSectionTitle(), queryTerms, matchedTerms, matchedFields);
        score += scoreField(FIELD_CAPTION, image.getCaption(), queryTerms, matchedTerms, matchedFields);
        score += scoreField(FIELD_OCR_TEXT, image.getOcrText(), queryTerms, matchedTerms, matchedFields);
        // The score counts every term-field hit, but terms and fields are de-duplicated in
        // first-seen order. Example: one term found in both title and caption scores 6 but is
        // listed once.
        return new ImageEvidence(score, matchedTerms.stream().distinct().toList(), matchedFields.stream().distinct().toList());
    }

    /**
     * 使用已转换的图片 DTO 做图片命中评分。
     *
     * @param image 图片 DTO
     * @param queryTerms 查询关键词
     * @return 图片证据评分结果
     */
    public ImageEvidence match(SearchResultImage image, List<String> queryTerms) {
        if (image == null || CollUtil.isEmpty(queryTerms)) {
            return ImageEvidence.empty();
        }

        List<String> matchedTerms = new ArrayList<>();
        List<String> matchedFields = new ArrayList<>();
        int score = 0;
        score += scoreField(FIELD_FIGURE_NO, image.getFigureNo(), queryTerms, matchedTerms, matchedFields);
        score += scoreField(FIELD_FIGURE_TITLE, image.getFigureTitle(), queryTerms, matchedTerms, matchedFields);
        score += scoreField(FIELD_SECTION_TITLE, image.getSectionTitle(), queryTerms, matchedTerms, matchedFields);
        score += scoreField(FIELD_CAPTION, image.getCaption(), queryTerms, matchedTerms, matchedFields);
        score += scoreField(FIELD_OCR_TEXT, image.getOcrText(), queryTerms, matchedTerms, matchedFields);
        return new ImageEvidence(score, matchedTerms.stream().distinct().toList(), matchedFields.stream().distinct().toList());
    }

    /**
     * 将直接命中证据转换为给用户看的简短原因。
     *
     * @param evidence 图片证据评分结果
     * @return 展示用命中原因
     */
    public String buildDirectMatchReason(ImageEvidence evidence) {
        if (evidence == null) {
            return "图片内容 命中";
        }
        String fieldLabel = evidence.fields().isEmpty() ? DEFAULT_FIELD_LABEL : fieldLabel(evidence.fields().get(0));
        if (CollUtil.isEmpty(evidence.terms())) {
            return fieldLabel + " 命中";
        }
        // Picks the longest matched term. BinaryOperator.maxBy keeps the earlier element on a tie,
        // so equal lengths resolve to the first-listed term. The orElse applies only to an empty
        // list, which the check above excludes.
        String bestTerm = evidence.terms().stream()
                .max((left, right) -> Integer.compare(left.length(), right.length()))
                .orElse(evidence.terms().get(0));
        return fieldLabel + " 命中：" + bestTerm;
    }

    /**
     * 抽取适合图片字段匹配的关键词。
     *
     * <p>中文不走简单分词，按短语和短子串匹配；英文、数字、图号和版本号按字母数字单词匹配。
     *
     * @param query 用户查询
     * @return 查询关键词
     */
    public List<String> extractQueryTerms(String query) {
        String normalized = normalize(query);
        if (normalized.length() < MIN_TERM_LENGTH) {
            return List.of();
        }

        List<String> terms = new ArrayList<>();
        // The whole normalized query is kept even when longer than 6, so a long phrase can still
        // hit as a whole.
        terms.add(normalized);
        // Worked example for "图号版本": the terms are 图号版本, 图号, 号版, 版本, 图号版 and 号版本. A field
        // containing the whole phrase contains all six, so it scores 18.
        int maxLength = Math.min(MAX_CJK_TERM_LENGTH, normalized.length());
        for (int length = MIN_TERM_LENGTH; length <= maxLength; length++) {
            // Every contiguous substring of 2 to 6 characters that is not made only of Latin letters
            // and digits becomes a term, so "图号版本" yields the whole string plus "图号", "号版", "版本",
            // "图号版", "号版本" and so on, while Latin text is matched by its words below.
            for (int i = 0; i + length <= normalized.length(); i++) {
                String term = normalized.substring(i, i + length);
                if (!LATIN_WORD_PATTERN.matcher(term).matches()) {
                    terms.add(term);
                }
            }
        }

        // Runs on the raw query rather than the normalized one, so words split by spaces or
        // punctuation stay separate. Example: "Figure 12 配置" adds "figure" and "12".
        Matcher matcher = LATIN_WORD_PATTERN.matcher(query);
        while (matcher.find()) {
            terms.add(matcher.group().toLowerCase());
        }
        // distinct drops repeats, such as a whole query of 2 to 6 characters that the substring
        // loop also produced.
        return terms.stream()
                .filter(term -> term.length() >= MIN_TERM_LENGTH)
                .distinct()
                .toList();
    }

    private int scoreField(String field, String value, List<String> queryTerms, List<String> matchedTerms, List<String> matchedFields) {
        // The value goes through the same normalize as the query, so case, spaces and punctuation
        // never block a contains check.
        String normalized = normalize(value);
        if (StrUtil.isBlank(normalized)) {
            return 0;
        }

        int score = 0;
        for (String term : queryTerms) {
            // Plain substring containment with no word boundaries, so overlapping substring terms
            // of one phrase each score separately.
            if (normalized.contains(term)) {
                score += STRONG_MATCH_WEIGHT;
                matchedTerms.add(term);
                matchedFields.add(field);
            }
        }
        return score;
    }

    /**
     * Unknown field keys fall back to the generic label.
     */
    private String fieldLabel(String field) {
        return switch (field) {
            case FIELD_FIGURE_NO -> "图号";
            case FIELD_FIGURE_TITLE -> "图标题";
            case FIELD_SECTION_TITLE -> "章节标题";
            case FIELD_CAPTION -> "图注";
            case FIELD_OCR_TEXT -> "OCR";
            default -> DEFAULT_FIELD_LABEL;
        };
    }

    private String normalize(String text) {
        if (StrUtil.isBlank(text)) {
            return "";
        }
        // Lowercasing comes before stripping, so the Latin words the query side adds in lowercase
        // can match here.
        return NON_TEXT_PATTERN.matcher(text.toLowerCase()).replaceAll("");
    }

    /**
     * 图片证据评分结果。
     *
     * @param score 图片命中总分
     * @param terms 命中关键词
     * @param fields 命中字段
     */
    public record ImageEvidence(int score, List<String> terms, List<String> fields) {

        /**
         * Zero score with empty immutable lists; callers test score() > 0 to decide on a hit.
         */
        public static ImageEvidence empty() {
            return new ImageEvidence(0, List.of(), List.of());
        }
    }
}
