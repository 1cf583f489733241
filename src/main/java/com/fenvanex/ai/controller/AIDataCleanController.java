/*
 * Exposes three REST endpoints under /api/v1/ai/clean for cleaning uploaded spreadsheets. /analyze
 * hands the file to DataAnalysisService and returns its quality report. /suggestions turns such a
 * report into a list of repair maps, taken from the AI model when its reply holds a parseable JSON
 * array and otherwise built by rules from each issue's own FixSuggestion or from keywords in its
 * type and severity. /fix applies a client-chosen list of those maps to the uploaded file and
 * returns the repaired workbook as a download. Error messages are in English only when language is
 * "en", and in Chinese otherwise.
 */
package com.fenvanex.ai.controller;

import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.model.anomaly.ProcessResult;
import com.fenvanex.ai.model.clean.DataAnalysisResult;
import com.fenvanex.ai.model.clean.DataIssue;
import com.fenvanex.ai.model.clean.FixSuggestion;
import com.fenvanex.ai.prompt.DataCleanPromptTemplate;
import com.fenvanex.ai.service.AIService;
import com.fenvanex.ai.service.DataAnalysisService;
import com.fenvanex.common.Result;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1/ai/clean")
@Tag(name = "AI Data Clean", description = "AI数据清洗接口")
public class AIDataCleanController {

    private static final Logger logger = LoggerFactory.getLogger(AIDataCleanController.class);

    private final DataAnalysisService dataAnalysisService;
    private final AIService aiService;
    private final DataCleanPromptTemplate promptTemplate;
    /**
     * Shared by /fix, to read the fixes form field, and by parseSuggestions, to read the model's
     * reply.
     */
    private final ObjectMapper objectMapper;

    public AIDataCleanController(DataAnalysisService dataAnalysisService,
                                 AIService aiService,
                                 DataCleanPromptTemplate promptTemplate,
                                 ObjectMapper objectMapper) {
        this.dataAnalysisService = dataAnalysisService;
        this.aiService = aiService;
        this.promptTemplate = promptTemplate;
        this.objectMapper = objectMapper;
    }

    @PostMapping("/analyze")
    @Operation(summary = "分析Excel数据质量问题", description = "上传Excel文件，分析数据质量问题")
    public Result<DataAnalysisResult> analyzeData(@RequestParam("file") MultipartFile file,
                                                  @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("Analyzing data for file: {}", file.getOriginalFilename());

        // An empty upload is rejected with code 400 before the service is called. Only "en", in
        // any case, gives the English message; every other language value, including the default,
        // gives Chinese.
        if (file.isEmpty()) {
            return Result.error(400, "en".equalsIgnoreCase(language) ? "File is required" : "请上传 Excel 文件");
        }

        try {
            DataAnalysisResult result = dataAnalysisService.analyzeExcel(file);
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error analyzing data", e);
            return Result.error(500, localizeError("分析数据失败：", "Error analyzing data: ",
                    e.getMessage(), language));
        }
    }

    @PostMapping("/suggestions")
    @Operation(summary = "获取AI修复建议", description = "基于分析结果获取AI修复建议")
    public Result<List<Map<String, Object>>> getFixSuggestions(@RequestBody DataAnalysisResult analysisResult,
                                                               @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("Getting AI fix suggestions");

        try {
            // A null report or an empty issue list skips the model call entirely, and
            // buildDefaultSuggestions then returns its single no-issue entry.
            if (analysisResult == null || analysisResult.getIssues() == null || analysisResult.getIssues().isEmpty()) {
                return Result.success(buildDefaultSuggestions(analysisResult, language));
            }

            String systemPrompt = promptTemplate.getSystemPrompt(language);
            String userPrompt = promptTemplate.buildAnalysisPrompt(analysisResult, language);

            AIResponse response = aiService.chat(systemPrompt, userPrompt);

            // A failed model call falls back to rule-based suggestions built from the same report
            // instead of reporting an error.
            if (!response.isSuccess()) {
                List<Map<String, Object>> fallbackSuggestions = buildDefaultSuggestions(analysisResult, language);
                if (!fallbackSuggestions.isEmpty()) {
                    return Result.success(fallbackSuggestions);
                }
                return Result.error(500, localizeError("获取 AI 修复建议失败：",
                        "Failed to get AI fix suggestions: ",
                        response.getErrorMessage(), language));
            }

            // If the reply holds no JSON array, or the array holds no objects, parseSuggestions
            // returns an empty list and the rule-based suggestions replace it, so the client still
            // gets one entry per issue.
            List<Map<String, Object>> suggestions = parseSuggestions(response.getContent());
            if (suggestions.isEmpty()) {
                suggestions = buildDefaultSuggestions(analysisResult, language);
            }
            return Result.success(suggestions);
        } catch (Exception e) {
            // Exceptions from prompt building or the model call are logged and answered with
            // rule-based suggestions rather than an error.
            logger.error("Error getting suggestions", e);
            List<Map<String, Object>> fallbackSuggestions = buildDefaultSuggestions(analysisResult, language);
            if (!fallbackSuggestions.isEmpty()) {
                return Result.success(fallbackSuggestions);
            }
            return Result.error(500, localizeError("获取 AI 修复建议失败：",
                    "Error getting suggestions: ", e.getMessage(), language));
        }
    }

    @PostMapping("/fix")
    @Operation(summary = "执行数据修复", description = "根据修复建议执行数据清洗")
    public ResponseEntity<?> applyFix(@RequestParam("file") MultipartFile file,
                                      @RequestParam("fixes") String fixes,
                                      @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("Applying fixes to data");

        if (file.isEmpty()) {
            return ResponseEntity.ok(Result.error(400, "en".equalsIgnoreCase(language) ? "File is required" : "请上传 Excel 文件"));
        }

        // The request is multipart, so the suggestions from /suggestions arrive as a JSON array
        // string field. The body is the fixed workbook, in the uploaded format; the number of
        // changed cells and removed rows travels in a header.
        try {
            // The fixes field must be a JSON array of objects; malformed JSON throws here and ends
            // in the 500 response below.
            List<Map<String, Object>> fixList = objectMapper.readValue(fixes, new TypeReference<List<Map<String, Object>>>() {});
            ProcessResult result = dataAnalysisService.applyFixes(file, fixList);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // try-with-resources closes the workbook once it has been serialized, so the whole
            // repaired file is held in memory before the response is built.
            try (Workbook workbook = result.getWorkbook()) {
                workbook.write(bos);
            }
            // The fallback name is used only to name the download.
            String originalName = file.getOriginalFilename() != null ? file.getOriginalFilename() : "data.xlsx";
            int dotIndex = originalName.lastIndexOf(".");
            // The suffix goes before the last dot, so "report.xlsx" (dotIndex 6) becomes
            // "report_已修复.xlsx", "a.b.xlsx" becomes "a.b_已修复.xlsx", and "data", which has no dot,
            // becomes "data_已修复".
            String newName = dotIndex >= 0
                    ? originalName.substring(0, dotIndex) + "_已修复" + originalName.substring(dotIndex)
                    : originalName + "_已修复";
            HttpHeaders headers = new HttpHeaders();
            // The extended filename* form carries the non-ASCII suffix percent-encoded as UTF-8.
            // URLEncoder encodes spaces as "+", which this form would read literally, so each "+"
            // is replaced with "%20".
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(newName, StandardCharsets.UTF_8).replace("+", "%20"));
            headers.add("X-Fixed-Count", String.valueOf(result.getProcessedCount()));
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            return ResponseEntity.ok().headers(headers).body(bos.toByteArray());
        } catch (Exception e) {
            logger.error("Error applying fixes", e);
            // Unlike the empty-file case, which answers HTTP 200 with an error Result, failures
            // here also set HTTP status 500.
            return ResponseEntity.status(500).body(Result.error(500, localizeError("执行数据修复失败：",
                    "Error applying fixes: ", e.getMessage(), language)));
        }
    }

    /**
     * Never throws: a reply with no bracket pair, invalid JSON, or even null content (whose
     * NullPointerException is caught below) all give an empty list, which callers treat as a
     * signal to use the rule-based suggestions.
     */
    private List<Map<String, Object>> parseSuggestions(String content) {
        List<Map<String, Object>> suggestions = new ArrayList<>();
        try {
            // Extract the JSON array embedded in the model reply
            int startIndex = content.indexOf('[');
            int endIndex = content.lastIndexOf(']');
            // The span runs from the first "[" to the last "]", inclusive, so text around the
            // array is ignored. For example, 'Here: [{"a":1}] done' yields one map. The check
            // endIndex > startIndex rejects a "]" that comes before the first "[".
            if (startIndex >= 0 && endIndex > startIndex) {
                String jsonContent = content.substring(startIndex, endIndex + 1);
                List<?> parsed = objectMapper.readValue(jsonContent, List.class);
                for (Object item : parsed) {
                    // Elements that are not objects, such as bare strings or numbers, are dropped.
                    // The cast is unchecked, but Jackson always reads JSON object keys as strings.
                    if (item instanceof Map<?, ?> map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> suggestion = (Map<String, Object>) map;
                        suggestions.add(suggestion);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to parse suggestions, using default: {}", e.getMessage());
        }
        return suggestions;
    }

    /**
     * Each DataIssue becomes one map with the keys issue, column, rows, severity, action, value,
     * description and confidence. Each field prefers the issue's FixSuggestion and falls back to
     * the keyword defaults below. The result is never empty, because a report with no issues gets
     * the single no-issue entry.
     */
    private List<Map<String, Object>> buildDefaultSuggestions(DataAnalysisResult analysisResult, String language) {
        List<Map<String, Object>> suggestions = new ArrayList<>();
        if (analysisResult == null || analysisResult.getIssues() == null || analysisResult.getIssues().isEmpty()) {
            suggestions.add(buildNoIssueSuggestion(language));
            return suggestions;
        }

        for (DataIssue issue : analysisResult.getIssues()) {
            Map<String, Object> suggestion = new HashMap<>();
            FixSuggestion fix = issue.getFix();
            suggestion.put("issue", issue.getDescription());
            suggestion.put("column", issue.getColumn());
            suggestion.put("rows", issue.getRows());
            suggestion.put("severity", issue.getSeverity());
            suggestion.put("action", fix != null && fix.getAction() != null ? fix.getAction() : defaultAction(issue, language));
            // Unlike action and description, value falls back only when the fix itself is null; a
            // fix whose value is null keeps null.
            suggestion.put("value", fix != null ? fix.getValue() : defaultValue(issue, language));
            suggestion.put("description", fix != null && fix.getDescription() != null
                    ? fix.getDescription() : defaultDescription(issue, language));
            // A confidence of 0 or less counts as unset. For example, a fix with confidence 0 on a
            // "high" issue gets 90 from defaultConfidence.
            suggestion.put("confidence", fix != null && fix.getConfidence() > 0
                    ? fix.getConfidence() : defaultConfidence(issue));
            suggestions.add(suggestion);
        }
        return suggestions;
    }

    /**
     * Uses the same keys as a per-issue suggestion, with placeholder column and value "-", an
     * empty rows list and a fixed confidence of 100.
     */
    private Map<String, Object> buildNoIssueSuggestion(String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        Map<String, Object> suggestion = new HashMap<>();
        suggestion.put("issue", isEnglish ? "No data quality issues were detected." : "未检测到数据质量问题。");
        suggestion.put("column", "-");
        suggestion.put("rows", new ArrayList<>());
        suggestion.put("severity", "low");
        suggestion.put("action", isEnglish ? "No repair needed" : "无需修复");
        suggestion.put("value", "-");
        suggestion.put("description", isEnglish
                ? "Completeness, consistency and validity look normal. You can continue with analysis."
                : "完整性、一致性和有效性指标正常，可继续进行后续分析。");
        suggestion.put("confidence", 100);
        return suggestion;
    }

    /**
     * Only "en", in any case, selects the English prefix. A null detail, such as an exception with
     * no message, leaves just the prefix.
     */
    private String localizeError(String zhPrefix, String enPrefix, String detail, String language) {
        return ("en".equalsIgnoreCase(language) ? enPrefix : zhPrefix) + (detail != null ? detail : "");
    }

    /**
     * Tests substrings of the lower-cased type in this order, so a type containing both "missing"
     * and "duplicate" gets the missing-value action. A null or unmatched type gets the generic
     * review action.
     */
    private String defaultAction(DataIssue issue, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        String type = issue.getType() != null ? issue.getType().toLowerCase() : "";
        if (type.contains("missing") || type.contains("null")) {
            return isEnglish ? "Fill missing values" : "填充缺失值";
        }
        if (type.contains("duplicate")) {
            return isEnglish ? "Remove or mark duplicates" : "删除或标记重复值";
        }
        if (type.contains("format")) {
            return isEnglish ? "Standardize format" : "统一格式";
        }
        if (type.contains("outlier")) {
            return isEnglish ? "Verify and replace outliers" : "核验并替换异常值";
        }
        return isEnglish ? "Review and fix" : "人工核验并修复";
    }

    /**
     * Tests format before duplicate, the reverse of defaultAction's order. Outlier and unmatched
     * types get an empty string.
     */
    private Object defaultValue(DataIssue issue, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        String type = issue.getType() != null ? issue.getType().toLowerCase() : "";
        if (type.contains("missing") || type.contains("null")) {
            return isEnglish ? "Column mean / mode" : "列均值或众数";
        }
        if (type.contains("format")) {
            return isEnglish ? "Standard format" : "标准格式";
        }
        if (type.contains("duplicate")) {
            return isEnglish ? "Keep first occurrence" : "保留首条记录";
        }
        return "";
    }

    /**
     * Builds the text from the column name alone; a null column becomes a generic phrase in the
     * chosen language.
     */
    private String defaultDescription(DataIssue issue, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        String column = issue.getColumn() != null ? issue.getColumn() : (isEnglish ? "the column" : "该列");
        if (isEnglish) {
            return "Apply this fix to column " + column + " after reviewing the affected rows.";
        }
        return "核验受影响行后，对“" + column + "”列应用该修复。";
    }

    /**
     * Compares severity case-insensitively: "high" gives 90, "medium" gives 80, and anything else,
     * including null, gives 70.
     */
    private int defaultConfidence(DataIssue issue) {
        String severity = issue.getSeverity() != null ? issue.getSeverity().toLowerCase() : "";
        if ("high".equals(severity)) {
            return 90;
        }
        if ("medium".equals(severity)) {
            return 80;
        }
        return 70;
    }
}
