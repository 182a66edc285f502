/*
 * Turns a Docling conversion response into a DoclingParseResult and can render that result back as
 * cleaned Markdown. parse reads the top-level document object and keeps its md_content. It then
 * fills an ordered element list and an image list, either by walking json_content's body tree of
 * $ref pointers or, when json_content is absent, by reading a flat elements array. During the tree
 * walk a ResolveState carries the running element index, table count, last seen page and last
 * section title, so later pictures inherit page and section context from the text before them.
 * toCleanMarkdown prefers those elements over the raw Markdown whenever any were produced.
 */
package com.lanvenia.snail.ai.features.rag.docling;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Docling 响应解析器
 * <p>
 * 解析 Docling API 返回的 document 对象，提取 Markdown 正文、结构化元素、表格和图片数据。
 * 支持 json_content 格式，并兼容旧版 elements[] 格式。
 */
@Slf4j
@Component
public class DoclingResponseParser {

    /**
     * Keys of the top-level response: document holds everything, json_content selects the
     * structured path, md_content is kept as the raw Markdown fallback.
     */
    private static final String DOCUMENT_FIELD = "document";
    private static final String JSON_CONTENT_FIELD = "json_content";
    private static final String MARKDOWN_CONTENT_FIELD = "md_content";

    private static final String TYPE_TITLE = "title";
    private static final String TYPE_PARAGRAPH = "paragraph";
    private static final String TYPE_TABLE = "table";
    private static final String TYPE_PICTURE = "picture";
    private static final String TYPE_FORMULA = "formula";
    /**
     * $ref values look like "#/texts/12"; only refs with this prefix are resolved.
     */
    private static final String REF_PREFIX = "#/";
    /**
     * Text given to a picture with neither caption nor OCR text; toCleanMarkdown drops elements
     * whose trimmed text equals it.
     */
    private static final String IMAGE_PLACEHOLDER = "[image]";
    private static final String IMAGE_CAPTION_PREFIX = "[图片说明: ";
    private static final String IMAGE_CAPTION_SUFFIX = "]";
    private static final String TEXT_SEPARATOR = "\n";

    /**
     * Page used when no positive page_no can be found; pages are 1-based here.
     */
    private static final int DEFAULT_PAGE = 1;
    private static final int DEFAULT_LEVEL = 0;
    /**
     * Group 1 captures the label plus number, for example "图3" or "Fig. 12"; group 2 is the rest.
     * Arabic digits or Chinese numerals are accepted, case-insensitive for the English labels.
     */
    private static final Pattern FIGURE_CAPTION_PATTERN = Pattern.compile(
            "^((?:(?:图表|图|Figure|Fig\\.)\\s*)[0-9一二三四五六七八九十百千万]+)\\s*(.*)$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * 解析 Docling 响应 JSON
     *
     * @param json   Docling API 返回的原始 JSON
     * @param costMs 解析耗时（用于记录解析时间）
     * @return DoclingParseResult 解析结果
     */
    public DoclingParseResult parse(String json, long costMs) {
        // A malformed body or a missing document object yields a failed result rather than an
        // exception, so callers must check success.
        JSONObject root;
        try {
            root = JSONUtil.parseObj(json);
        } catch (Exception e) {
            log.warn("Docling 响应 JSON 解析失败: {}", e.getMessage());
            return DoclingParseResult.fail("Docling response json is invalid");
        }
        JSONObject document = root.getJSONObject(DOCUMENT_FIELD);
        if (document == null) {
            log.warn("Docling 响应缺少 document 字段, keys={}", root.keySet());
            return DoclingParseResult.fail("Docling response missing document field");
        }

        // costMs is narrowed to int for parseTime; both lists start empty and mutable because the
        // parse helpers append to them in place.
        DoclingParseResult result = DoclingParseResult.builder()
                .success(true)
                .markdownContent(document.getStr(MARKDOWN_CONTENT_FIELD, ""))
                .parseTime((int) costMs)
                .elements(new ArrayList<>())
                .images(new ArrayList<>())
                .build();

        // json_content wins when present; the legacy elements[] array is read only as the
        // fallback.
        JSONObject jsonContent = document.getJSONObject(JSON_CONTENT_FIELD);
        if (jsonContent != null) {
            parseJsonContent(jsonContent, result);
        } else {
            parseLegacyElements(document, result);
        }

        log.debug("Docling 解析完成, elements={}, tables={}, images={}, pages={}, costMs={}",
                result.getElementCount(), result.getTableCount(), result.getImageCount(), result.getPageCount(), costMs);

        return result;
    }

    public String toCleanMarkdown(DoclingParseResult result) {
        // Null or failed results render as an empty string.
        if (result == null || !result.isSuccess()) {
            return "";
        }
        // With no structured elements the raw md_content is used, still passed through the base64
        // image cleaner.
        if (CollUtil.isEmpty(result.getElements())) {
            return DoclingMarkdownSanitizer.cleanBase64Images(result.getMarkdownContent());
        }
        StringBuilder builder = new StringBuilder();
        for (DoclingParseResult.DoclingElement element : result.getElements()) {
            String text = element.getText();
            // Skips blank text and bare "[image]" placeholders, so pictures without caption or OCR
            // leave nothing in the output.
            if (StrUtil.isBlank(text) || IMAGE_PLACEHOLDER.equals(text.trim())) {
                continue;
            }
            if (TYPE_TITLE.equals(element.getType())) {
                // Heading depth comes from level, clamped to 1..6: null or 0 gives "#", level 8
                // gives "######".
                int level = element.getLevel() != null && element.getLevel() > 0 ? element.getLevel() : 1;
                builder.append("#".repeat(Math.min(level, 6))).append(" ").append(text.trim()).append(TEXT_SEPARATOR).append(TEXT_SEPARATOR);
            } else if (TYPE_PICTURE.equals(element.getType())) {
                // Picture text, caption and OCR text, becomes a bracketed caption line such as
                // "[图片说明: 图1 架构]".
                builder.append(IMAGE_CAPTION_PREFIX).append(text.trim()).append(IMAGE_CAPTION_SUFFIX).append(TEXT_SEPARATOR).append(TEXT_SEPARATOR);
            } else if (TYPE_FORMULA.equals(element.getType())) {
                builder.append(text.trim()).append(TEXT_SEPARATOR).append(TEXT_SEPARATOR);
            } else {
                builder.append(text.trim()).append(TEXT_SEPARATOR).append(TEXT_SEPARATOR);
            }
        }
        // Every element ends with a blank line, so blocks stay separate paragraphs in Markdown.
        return DoclingMarkdownSanitizer.cleanBase64Images(builder.toString());
    }

    // ==================== json_content 格式解析 ====================

    private void parseJsonContent(JSONObject jsonContent, DoclingParseResult result) {
        // Page count is the number of keys in the pages object; when pages is missing it is left
        // unset.
        JSONObject pages = jsonContent.getJSONObject("pages");
        if (pages != null) {
            result.setPageCount(pages.size());
        }

        JSONArray texts = jsonContent.getJSONArray("texts");
        JSONArray pictures = jsonContent.getJSONArray("pictures");
        JSONArray tables = jsonContent.getJSONArray("tables");
        JSONArray groups = jsonContent.getJSONArray("groups");

        JSONObject body = jsonContent.getJSONObject("body");
        // Without body.children nothing is resolved: counts are applied with zero tables and
        // docMetadata is not set.
        JSONArray children = body != null ? body.getJSONArray("children") : null;
        if (children == null) {
            applyCounts(result, 0);
            return;
        }

        // One state and one set of source arrays are shared through the whole recursive walk, so
        // element indices run on across nested groups.
        ResolveState state = new ResolveState();
        ResolveSources sources = new ResolveSources(texts, pictures, tables, groups);
        resolveChildren(children, sources, result, state);

        JSONObject origin = jsonContent.getJSONObject("origin");
        if (origin != null) {
            result.setDocMetadata(origin.toString());
        }
        applyCounts(result, state.tableCount);
    }

    /**
     * Walks refs in order, so the element list follows body reading order. Group refs recurse into
     * the group's own children; text, table and picture refs append one element each; any other
     * category or an unparsable ref is ignored.
     */
    private void resolveChildren(JSONArray children, ResolveSources sources, DoclingParseResult result, ResolveState state) {
        for (int i = 0; i < children.size(); i++) {
            JSONObject childRef = children.getJSONObject(i);
            String ref = childRef.getStr("$ref");
            RefParts refParts = parseRef(ref);
            if (refParts == null) {
                continue;
            }

            // The group index is range-checked here; the other categories check their index inside
            // their add methods.
            if ("groups".equals(refParts.category) && sources.groups != null && refParts.index < sources.groups.size()) {
                JSONObject group = sources.groups.getJSONObject(refParts.index);
                JSONArray groupChildren = group.getJSONArray("children");
                if (groupChildren != null) {
                    resolveChildren(groupChildren, sources, result, state);
                }
            } else if ("texts".equals(refParts.category)) {
                addTextElement(sources.texts, refParts.index, result, state);
            } else if ("tables".equals(refParts.category)) {
                addTableElement(sources.tables, refParts.index, result, state);
            } else if ("pictures".equals(refParts.category)) {
                // A picture may take the immediately following sibling text as its caption. When
                // it does, i is advanced past that text so it is not also emitted as a paragraph.
                LookaheadCaption resolvedLookaheadCaption = lookaheadCaption(children, i + 1, sources.texts);
                addPictureElement(sources.pictures, refParts.index, result, state, resolvedLookaheadCaption);
                if (resolvedLookaheadCaption.hasText()) {
                    i += 1;
                }
            }
        }
    }

    /**
     * Splits "#/texts/12" into ("texts", 12). Refs with fewer or more than two segments, such as
     * "#/body", or a non-numeric index yield null.
     */
    private RefParts parseRef(String ref) {
        if (StrUtil.isBlank(ref) || !ref.startsWith(REF_PREFIX)) {
            return null;
        }
        String[] parts = ref.substring(REF_PREFIX.length()).split("/");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new RefParts(parts[0], Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Out-of-range or missing text arrays add nothing. The label defaults to "text", which maps to
     * paragraph.
     */
    private void addTextElement(JSONArray texts, int refIndex, DoclingParseResult result, ResolveState state) {
        if (texts == null || refIndex >= texts.size()) {
            return;
        }

        JSONObject textObj = texts.getJSONObject(refIndex);
        String label = textObj.getStr("label", "text");
        String type = mapLabelToType(label);
        String text = textObj.getStr("text", "");
        int page = extractPage(textObj);

        result.getElements().add(DoclingParseResult.DoclingElement.builder()
                .index(state.nextIndex())
                .type(type)
                .text(text)
                .page(page)
                .level(textObj.getInt("level", TYPE_TITLE.equals(type) ? 1 : DEFAULT_LEVEL))
                .build());
        // Records page and section title for later pictures: a "section_header" with text " Intro
        // " sets currentSectionTitle to "Intro".
        state.currentPage = page;
        if (TYPE_TITLE.equals(type) && StrUtil.isNotBlank(text)) {
            state.currentSectionTitle = text.trim();
        }
    }

    /**
     * tableCount rises only for tables actually appended, so it can differ from the size of the
     * tables array.
     */
    private void addTableElement(JSONArray tables, int refIndex, DoclingParseResult result, ResolveState state) {
        if (tables == null || refIndex >= tables.size()) {
            return;
        }

        JSONObject tableObj = tables.getJSONObject(refIndex);
        int page = extractPage(tableObj);
        result.getElements().add(DoclingParseResult.DoclingElement.builder()
                .index(state.nextIndex())
                .type(TYPE_TABLE)
                .text(buildTableText(tableObj))
                .page(page)
                .level(DEFAULT_LEVEL)
                .build());
        state.currentPage = page;
        state.tableCount++;
    }

    /**
     * Looks only at the next sibling in the same children array. It must be an in-range texts ref
     * with non-blank text that starts like a figure caption; otherwise an empty caption is
     * returned.
     */
    private LookaheadCaption lookaheadCaption(JSONArray children, int nextIndex, JSONArray texts) {
        if (children == null || nextIndex >= children.size() || texts == null) {
            return LookaheadCaption.empty();
        }

        JSONObject nextRef = children.getJSONObject(nextIndex);
        RefParts nextParts = parseRef(nextRef.getStr("$ref"));
        if (nextParts == null || !"texts".equals(nextParts.category) || nextParts.index >= texts.size()) {
            return LookaheadCaption.empty();
        }

        JSONObject textObj = texts.getJSONObject(nextParts.index);
        String label = textObj.getStr("label", "");
        String text = textObj.getStr("text", "");
        if (StrUtil.isBlank(text)) {
            return LookaheadCaption.empty();
        }

        String trimmedText = text.trim();
        if (isFigureCaptionText(trimmedText)) {
            // The caption page comes from extractPage, so a found caption always carries a page of
            // at least 1.
            return new LookaheadCaption(trimmedText, extractPage(textObj));
        }
        if (TYPE_TITLE.equals(label) || "section_header".equals(label)) {
            return LookaheadCaption.empty();
        }
        return LookaheadCaption.empty();
    }

    /**
     * Looser than FIGURE_CAPTION_PATTERN: "图像说明" passes here but later yields an empty figureNo,
     * while "fig 3" without a dot is rejected. The English prefixes are compared in lower case.
     */
    private boolean isFigureCaptionText(String text) {
        if (StrUtil.isBlank(text)) {
            return false;
        }
        String lowerText = text.toLowerCase();
        return text.startsWith("图")
                || lowerText.startsWith("figure")
                || lowerText.startsWith("fig.");
    }

    private void addPictureElement(JSONArray pictures, int refIndex, DoclingParseResult result, ResolveState state) {
        addPictureElement(pictures, refIndex, result, state, LookaheadCaption.empty());
    }

    /**
     * Always appends a picture element; an image record is added only when the image has a
     * non-blank uri.
     */
    private void addPictureElement(JSONArray pictures, int refIndex, DoclingParseResult result, ResolveState state, LookaheadCaption lookaheadCaption) {
        if (pictures == null || refIndex >= pictures.size()) {
            return;
        }

        JSONObject pictureObj = pictures.getJSONObject(refIndex);
        int page = resolvePicturePage(pictureObj, lookaheadCaption, state);
        // A lookahead caption takes precedence over the picture's own captions[0].text.
        String caption = lookaheadCaption.hasText() ? lookaheadCaption.text() : extractCaption(pictureObj);
        FigureCaption figureCaption = parseFigureCaption(caption);
        String ocrText = extractPictureOcrText(pictureObj);
        // Element text is caption and OCR text joined by a newline, else whichever is non-blank,
        // else "[image]".
        String pictureText = StrUtil.isNotBlank(caption) && StrUtil.isNotBlank(ocrText)
                ? caption + TEXT_SEPARATOR + ocrText
                : (StrUtil.isNotBlank(caption) ? caption : (StrUtil.isNotBlank(ocrText) ? ocrText : IMAGE_PLACEHOLDER));
        // The index is taken before the image is built so DoclingImage.elementIndex points back to
        // this element.
        int elementIndex = state.nextIndex();

        result.getElements().add(DoclingParseResult.DoclingElement.builder()
                .index(elementIndex)
                .type(TYPE_PICTURE)
                .text(pictureText)
                .page(page)
                .level(DEFAULT_LEVEL)
                .build());

        JSONObject imageObj = pictureObj.getJSONObject("image");
        String base64 = extractImageBase64(imageObj);
        if (StrUtil.isBlank(base64)) {
            return;
        }

        result.getImages().add(DoclingParseResult.DoclingImage.builder()
                .base64(base64)
                .caption(caption)
                .figureNo(figureCaption.figureNo())
                .figureTitle(figureCaption.figureTitle())
                .sectionTitle(state.currentSectionTitle)
                .elementIndex(elementIndex)
                .page(page)
                .ocrText(ocrText)
                .build());
    }

    /**
     * "图3 系统架构" gives ("图3", "系统架构"). "Figure 12: Results" gives ("Figure 12", ": Results"),
     * because punctuation after the number stays in the title. Non-matching or blank captions give
     * two empty strings.
     */
    private FigureCaption parseFigureCaption(String caption) {
        if (StrUtil.isBlank(caption)) {
            return new FigureCaption("", "");
        }
        Matcher matcher = FIGURE_CAPTION_PATTERN.matcher(caption.trim());
        if (!matcher.matches()) {
            return new FigureCaption("", "");
        }
        return new FigureCaption(matcher.group(1).trim(), StrUtil.trimToEmpty(matcher.group(2)));
    }

    /**
     * Renders table_cells as a Markdown pipe table; a missing data object, no cells, or
     * non-positive dimensions give the literal "[table]".
     */
    private String buildTableText(JSONObject tableObj) {
        JSONObject data = tableObj.getJSONObject("data");
        if (data == null) {
            return "[table]";
        }
        JSONArray cells = data.getJSONArray("table_cells");
        int numCols = data.getInt("num_cols", 0);
        int numRows = data.getInt("num_rows", 0);
        if (cells == null || cells.isEmpty() || numCols <= 0 || numRows <= 0) {
            return "[table]";
        }

        // Cells are placed by their start row and column only, so a spanning cell shows once at
        // its top-left position. Out-of-range cells are dropped, and a later cell at the same
        // position overwrites an earlier one.
        String[][] grid = new String[numRows][numCols];
        for (int i = 0; i < cells.size(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            int row = cell.getInt("start_row_offset_idx", 0);
            int col = cell.getInt("start_col_offset_idx", 0);
            if (row < 0 || row >= numRows || col < 0 || col >= numCols) {
                continue;
            }
            grid[row][col] = cell.getStr("text", "");
        }

        StringBuilder builder = new StringBuilder();
        // The first row is treated as the header: a 2x2 grid renders as "| a | b |\n|---|---|\n| c
        // | d |" with no trailing newline.
        for (int row = 0; row < numRows; row++) {
            builder.append("|");
            for (int col = 0; col < numCols; col++) {
                builder.append(" ").append(StrUtil.blankToDefault(grid[row][col], "")).append(" |");
            }
            if (row == 0) {
                builder.append("\n|");
                for (int col = 0; col < numCols; col++) {
                    builder.append("---|");
                }
            }
            if (row < numRows - 1) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    // ==================== 旧版 elements[] 格式兼容 ====================

    private void parseLegacyElements(JSONObject document, DoclingParseResult result) {
        // In this format, page count and docMetadata both come from document.metadata.
        JSONObject metadata = document.getJSONObject("metadata");
        if (metadata != null) {
            result.setPageCount(metadata.getInt("page_count", 0));
            result.setDocMetadata(metadata.toString());
        }

        JSONArray elements = document.getJSONArray("elements");
        if (elements == null) {
            applyCounts(result, 0);
            return;
        }

        int tableCount = 0;
        String currentSectionTitle = "";
        for (int i = 0; i < elements.size(); i++) {
            JSONObject elementObj = elements.getJSONObject(i);
            // Types are taken verbatim here, not passed through mapLabelToType, and the element
            // index is simply the array position.
            String type = elementObj.getStr("type", "paragraph");
            String text = elementObj.getStr("text", "");

            result.getElements().add(DoclingParseResult.DoclingElement.builder()
                    .index(i)
                    .type(type)
                    .text(text)
                    .page(elementObj.getInt("page", DEFAULT_PAGE))
                    .level(elementObj.getInt("level", DEFAULT_LEVEL))
                    .build());

            // The title is updated before the picture check, so a picture sees the most recent
            // title at or before it.
            if (TYPE_TITLE.equals(type) && StrUtil.isNotBlank(text)) {
                currentSectionTitle = text.trim();
            }

            if (TYPE_TABLE.equals(type)) {
                tableCount++;
            }

            // Only picture entries with a non-blank image string produce an image record; any
            // data-URI prefix and whitespace are stripped.
            if (TYPE_PICTURE.equals(type) && StrUtil.isNotBlank(elementObj.getStr("image"))) {
                String caption = elementObj.getStr("caption", "");
                FigureCaption figureCaption = parseFigureCaption(caption);
                result.getImages().add(DoclingParseResult.DoclingImage.builder()
                        .base64(stripBase64Prefix(elementObj.getStr("image")))
                        .caption(caption)
                        .figureNo(figureCaption.figureNo())
                        .figureTitle(figureCaption.figureTitle())
                        .sectionTitle(currentSectionTitle)
                        .elementIndex(i)
                        .page(elementObj.getInt("page", DEFAULT_PAGE))
                        .ocrText(elementObj.getStr("ocr_text", ""))
                        .build());
            }
        }
        applyCounts(result, tableCount);
    }

    // ==================== 工具方法 ====================

    private void applyCounts(DoclingParseResult result, int tableCount) {
        // Element and image counts are taken from the list sizes at the end; tables are counted by
        // the callers and passed in.
        result.setElementCount(result.getElements() == null ? 0 : result.getElements().size());
        result.setTableCount(tableCount);
        result.setImageCount(result.getImages() == null ? 0 : result.getImages().size());
    }

    private String mapLabelToType(String label) {
        // Maps Docling text labels onto the types toCleanMarkdown understands: section headers
        // become titles, list items become "list", equations become formulas, and anything else,
        // captions included, becomes paragraph.
        return switch (label) {
            case TYPE_TITLE, "section_header" -> TYPE_TITLE;
            case "list_item" -> "list";
            case "caption" -> TYPE_PARAGRAPH;
            case TYPE_FORMULA, "equation" -> TYPE_FORMULA;
            default -> TYPE_PARAGRAPH;
        };
    }

    /**
     * Page fallback order: the picture's own prov or annotations, then the caption's page, then
     * the last page seen in the walk, then 1.
     */
    private int resolvePicturePage(JSONObject pictureObj, LookaheadCaption lookaheadCaption, ResolveState state) {
        Integer picturePage = extractPageOrNull(pictureObj);
        if (picturePage != null) {
            return picturePage;
        }
        if (lookaheadCaption.page() != null && lookaheadCaption.page() > 0) {
            return lookaheadCaption.page();
        }
        if (state.currentPage != null && state.currentPage > 0) {
            return state.currentPage;
        }
        return DEFAULT_PAGE;
    }

    private int extractPage(JSONObject element) {
        Integer page = extractPageOrNull(element);
        return page == null ? DEFAULT_PAGE : page;
    }

    /**
     * Uses only the first prov entry's page_no. If that is missing or not positive, it takes the
     * first positive page_no among the annotations; otherwise it returns null.
     */
    private Integer extractPageOrNull(JSONObject element) {
        if (element == null) {
            return null;
        }
        JSONArray prov = element.getJSONArray("prov");
        if (prov != null && !prov.isEmpty()) {
            JSONObject first = prov.getJSONObject(0);
            int pageNo = first.getInt("page_no", -1);
            if (pageNo > 0) {
                return pageNo;
            }
        }
        JSONArray annotations = element.getJSONArray("annotations");
        if (annotations != null && !annotations.isEmpty()) {
            for (int i = 0; i < annotations.size(); i++) {
                JSONObject ann = annotations.getJSONObject(i);
                int pageNo = ann.getInt("page_no", -1);
                if (pageNo > 0) {
                    return pageNo;
                }
            }
        }
        return null;
    }

    /**
     * Reads only the first captions entry's text, defaulting to an empty string.
     */
    private String extractCaption(JSONObject element) {
        JSONArray captions = element.getJSONArray("captions");
        if (captions == null || captions.isEmpty()) {
            return "";
        }
        JSONObject first = captions.getJSONObject(0);
        return first == null ? "" : first.getStr("text", "");
    }

    /**
     * Joins every non-blank annotation text, trimmed, with single spaces; no annotations gives an
     * empty string.
     */
    private String extractPictureOcrText(JSONObject pictureObj) {
        JSONArray annotations = pictureObj.getJSONArray("annotations");
        if (annotations == null || annotations.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < annotations.size(); i++) {
            JSONObject ann = annotations.getJSONObject(i);
            String text = ann.getStr("text", "");
            if (!StrUtil.isBlank(text)) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(text.trim());
            }
        }
        return sb.toString();
    }

    private String extractImageBase64(JSONObject imageObj) {
        if (imageObj == null) {
            return "";
        }
        String uri = imageObj.getStr("uri", "");
        return StrUtil.isBlank(uri) ? "" : stripBase64Prefix(uri);
    }

    /**
     * Drops everything up to the first comma, such as a "data:image/png;base64," prefix, then
     * removes all whitespace including line breaks. A string without a comma is kept whole apart
     * from whitespace.
     */
    private String stripBase64Prefix(String uri) {
        if (uri == null) {
            return "";
        }
        int commaIndex = uri.indexOf(',');
        String base64 = commaIndex >= 0 ? uri.substring(commaIndex + 1) : uri;
        return base64.replaceAll("\\s+", "");
    }

    /**
     * Any of these arrays may be null when json_content lacks that section; each consumer checks
     * before indexing.
     */
    private record ResolveSources(JSONArray texts, JSONArray pictures, JSONArray tables, JSONArray groups) {
    }

    private record RefParts(String category, int index) {
    }

    private record FigureCaption(String figureNo, String figureTitle) {
    }

    /**
     * empty() has an empty text and a null page, and hasText() decides whether the following
     * sibling was consumed.
     */
    private record LookaheadCaption(String text, Integer page) {
        private static LookaheadCaption empty() {
            return new LookaheadCaption("", null);
        }

        private boolean hasText() {
            return StrUtil.isNotBlank(text);
        }
    }

    /**
     * Mutable walk state, shared by reference through recursion. index starts at 0, and nextIndex
     * returns the current value and then increments it.
     */
    private static class ResolveState {
        private int index;
        private int tableCount;
        private String currentSectionTitle;
        private Integer currentPage;

        private int nextIndex() {
            return index++;
        }
    }
}
