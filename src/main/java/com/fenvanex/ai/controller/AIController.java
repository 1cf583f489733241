/*
 * Exposes AI helper endpoints for spreadsheet work, returning every outcome wrapped in Result,
 * with 400 for missing input and 500 for failures. The formula endpoints build a system and user
 * prompt, send them through AIService.chat, and turn the reply into a FormulaResult by cutting out
 * the JSON object, falling back to the raw text when that fails. The fill, query and chart
 * endpoints check their input and hand the work to their services. Query parsing first opens the
 * uploaded workbook and works out column names from the first sheet, using a header-row heuristic
 * before falling back to letter names.
 */
package com.fenvanex.ai.controller;

import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.model.chart.ChartAnalysisResult;
import com.fenvanex.ai.model.chart.ChartGenerateResult;
import com.fenvanex.ai.model.fill.SmartFillRequest;
import com.fenvanex.ai.model.fill.SmartFillResult;
import com.fenvanex.ai.model.formula.FormulaRequest;
import com.fenvanex.ai.model.formula.FormulaResult;
import com.fenvanex.ai.model.query.QueryCondition;
import com.fenvanex.ai.model.query.QueryParseResult;
import com.fenvanex.ai.model.query.QueryResult;
import com.fenvanex.ai.prompt.FormulaPromptTemplate;
import com.fenvanex.ai.service.AIService;
import com.fenvanex.ai.service.ChartRecommendationService;
import com.fenvanex.ai.service.NaturalLanguageQueryService;
import com.fenvanex.ai.service.SmartFillService;
import com.fenvanex.common.Result;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * AI功能控制器
 */
@RestController
@RequestMapping("/api/v1/ai")
@Tag(name = "AI Assistant", description = "AI智能助手接口")
public class AIController {

    private static final Logger logger = LoggerFactory.getLogger(AIController.class);

    /**
     * One static formatter is shared by every request, so getCellValueAsString locks on it for
     * each call; Locale.CHINA decides how numbers and dates are rendered as cell text.
     */
    private static final DataFormatter DATA_FORMATTER = new DataFormatter(Locale.CHINA);

    private final AIService aiService;
    private final FormulaPromptTemplate promptTemplate;
    private final ObjectMapper objectMapper;
    private final SmartFillService smartFillService;
    private final NaturalLanguageQueryService queryService;
    private final ChartRecommendationService chartService;

    /**
     * All collaborators come in through the constructor and are held in final fields; the
     * controller keeps no per-request state apart from the shared formatter.
     */
    public AIController(AIService aiService, FormulaPromptTemplate promptTemplate,
                        ObjectMapper objectMapper, SmartFillService smartFillService,
                        NaturalLanguageQueryService queryService,
                        ChartRecommendationService chartService) {
        this.aiService = aiService;
        this.promptTemplate = promptTemplate;
        this.objectMapper = objectMapper;
        this.smartFillService = smartFillService;
        this.queryService = queryService;
        this.chartService = chartService;
    }

    /**
     * 生成公式
     * 根据自然语言描述生成Excel公式
     */
    @PostMapping("/formula/generate")
    @Operation(summary = "生成Excel公式", description = "根据自然语言描述生成Excel公式")
    public Result<FormulaResult> generateFormula(@RequestBody FormulaRequest request) {
        logger.info("Generating formula for: {}", request.getDescription());

        // A blank or whitespace-only description is rejected before any prompt is built, so no AI
        // call is made for empty input.
        if (request.getDescription() == null || request.getDescription().trim().isEmpty()) {
            return Result.error(400, "Description is required");
        }

        try {
            // 构建提示词
            String systemPrompt = promptTemplate.getSystemPrompt(request.getLanguage());
            String userPrompt = promptTemplate.buildGeneratePrompt(request);

            // 调用AI服务
            AIResponse response = aiService.chat(systemPrompt, userPrompt);

            // When the provider reports failure, its own error message is passed straight through
            // as a 500 and the reply is never parsed.
            if (!response.isSuccess()) {
                return Result.error(500, response.getErrorMessage());
            }

            // 解析AI响应
            FormulaResult result = parseFormulaResult(response.getContent());

            return Result.success(result);

        } catch (Exception e) {
            logger.error("Error generating formula", e);
            return Result.error(500, "Error generating formula: " + e.getMessage());
        }
    }

    /**
     * 解释公式
     * 解释现有公式的含义
     */
    @PostMapping("/formula/explain")
    @Operation(summary = "解释Excel公式", description = "解释Excel公式的含义和用法")
    public Result<FormulaResult> explainFormula(@RequestParam String formula,
                                                @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("Explaining formula: {}", formula);

        // The parameter is required, so a value always arrives; this check rejects an empty or
        // whitespace-only one.
        if (formula == null || formula.trim().isEmpty()) {
            return Result.error(400, "Formula is required");
        }

        try {
            String systemPrompt = promptTemplate.getExplainSystemPrompt(language);
            String userPrompt = promptTemplate.buildExplainPrompt(formula, language);

            AIResponse response = aiService.chat(systemPrompt, userPrompt);

            if (!response.isSuccess()) {
                return Result.error(500, response.getErrorMessage());
            }

            FormulaResult result = parseFormulaResult(response.getContent());

            return Result.success(result);

        } catch (Exception e) {
            logger.error("Error explaining formula", e);
            return Result.error(500, "Error explaining formula: " + e.getMessage());
        }
    }

    /**
     * 优化公式
     */
    @PostMapping("/formula/optimize")
    @Operation(summary = "优化Excel公式", description = "提供Excel公式优化建议")
    public Result<FormulaResult> optimizeFormula(@RequestParam String formula,
                                                 @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("Optimizing formula: {}", formula);

        if (formula == null || formula.trim().isEmpty()) {
            return Result.error(400, "Formula is required");
        }

        try {
            // This system prompt is built inline rather than by promptTemplate, and it asks for
            // the same JSON shape that parseFormulaResult expects.
            String systemPrompt = buildOptimizePrompt(language);
            // Only the exact value en selects English; any other value, including EN, gets the
            // Chinese user prompt. language cannot be null here because it defaults to zh.
            String userPrompt = language.equals("en") ?
                "Please optimize the following Excel formula:\n\n" + formula :
                "请优化以下Excel公式：\n\n" + formula;

            AIResponse response = aiService.chat(systemPrompt, userPrompt);

            if (!response.isSuccess()) {
                return Result.error(500, response.getErrorMessage());
            }

            FormulaResult result = parseFormulaResult(response.getContent());

            return Result.success(result);

        } catch (Exception e) {
            logger.error("Error optimizing formula", e);
            return Result.error(500, "Error optimizing formula: " + e.getMessage());
        }
    }

    /**
     * 分析数据并推荐填充模式
     */
    @PostMapping("/fill/analyze")
    @Operation(summary = "分析数据模式", description = "分析示例数据的模式类型")
    public Result<SmartFillResult> analyzeFillPattern(@RequestBody SmartFillRequest request) {
        // The size is computed null-safely because this log line runs before the samples check
        // below.
        logger.info("Analyzing fill pattern for {} samples",
                request.getSamples() != null ? request.getSamples().size() : 0);

        if (request.getSamples() == null || request.getSamples().isEmpty()) {
            // The message language is chosen case-insensitively, and a null or unknown language
            // gets the Chinese text.
            return Result.error(400,
                    "en".equalsIgnoreCase(request.getLanguage()) ? "Samples are required" : "请输入示例数据");
        }

        try {
            SmartFillResult result = smartFillService.analyzePattern(
                request.getSamples(),
                request.getColumnName(),
                request.getTargetCount(),
                request.getLanguage()
            );
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error analyzing fill pattern", e);
            return Result.error(500, localizeError(
                "分析填充模式失败：", "Error analyzing pattern: ", e.getMessage(), request.getLanguage()
            ));
        }
    }

    /**
     * 预览填充结果
     */
    @PostMapping("/fill/preview")
    @Operation(summary = "预览填充结果", description = "预览数据填充结果")
    public Result<SmartFillResult> previewFill(@RequestBody SmartFillRequest request) {
        logger.info("Previewing fill for pattern: {}", request.getPatternType());

        if (request.getSamples() == null || request.getSamples().isEmpty()) {
            return Result.error(400,
                    "en".equalsIgnoreCase(request.getLanguage()) ? "Samples are required" : "请输入示例数据");
        }

        // Preview needs a pattern type as well as samples, while analyze needs only the samples.
        if (request.getPatternType() == null || request.getPatternType().isEmpty()) {
            return Result.error(400,
                    "en".equalsIgnoreCase(request.getLanguage()) ? "Pattern type is required" : "缺少模式类型");
        }

        try {
            SmartFillResult result = smartFillService.generatePreview(
                request.getSamples(),
                request.getPatternType(),
                request.getTargetCount(),
                request.getLanguage()
            );
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error previewing fill", e);
            return Result.error(500, localizeError(
                "生成填充预览失败：", "Error generating preview: ", e.getMessage(), request.getLanguage()
            ));
        }
    }

    /**
     * 解析自然语言查询
     */
    @PostMapping("/query/parse")
    @Operation(summary = "解析自然语言查询", description = "将自然语言解析为结构化查询条件")
    public Result<QueryParseResult> parseQuery(@RequestParam MultipartFile file,
                                               @RequestParam String query,
                                               @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("Parsing query: {}", query);

        // The file itself is not checked here; a missing or unreadable upload fails inside
        // extractColumnNames and is reported as a 500.
        if (query == null || query.trim().isEmpty()) {
            return Result.error(400,
                    "en".equalsIgnoreCase(language) ? "Query is required" : "请输入查询内容");
        }

        try {
            // Only the column names from the first sheet go to the query service for parsing; no
            // data rows are read at this step.
            List<String> columnNames = extractColumnNames(file);
            QueryParseResult result = queryService.parseQuery(query, columnNames, language);
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error parsing query", e);
            return Result.error(500, localizeError(
                "解析查询失败：", "Error parsing query: ", e.getMessage(), language
            ));
        }
    }

    /**
     * 执行结构化查询
     */
    @PostMapping("/query/execute")
    @Operation(summary = "执行查询", description = "执行结构化查询条件")
    public Result<QueryResult> executeQuery(@RequestParam MultipartFile file,
                                            @RequestParam String conditions,
                                            @RequestParam(required = false) String sortBy,
                                            @RequestParam(required = false) String aggregate,
                                            @RequestParam(required = false) Integer limit,
                                            @RequestParam(required = false) String selectColumns,
                                            @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("Executing query with conditions: {}", conditions);

        try {
            // conditions must be a JSON array of QueryCondition objects. A blank string yields an
            // empty list, while malformed JSON throws and ends in the 500 branch.
            List<QueryCondition> conditionList = conditions != null && !conditions.trim().isEmpty() ?
                    objectMapper.readValue(conditions, new TypeReference<List<QueryCondition>>() {}) :
                    new ArrayList<>();

            // Each optional JSON parameter becomes null when absent or blank, so the service
            // receives null instead of an empty object.
            QueryParseResult.QuerySort querySort = sortBy != null && !sortBy.trim().isEmpty() ?
                    objectMapper.readValue(sortBy, QueryParseResult.QuerySort.class) : null;

            QueryParseResult.QueryAggregate queryAggregate = aggregate != null && !aggregate.trim().isEmpty() ?
                    objectMapper.readValue(aggregate, QueryParseResult.QueryAggregate.class) : null;

            List<String> selectedColumnList = selectColumns != null && !selectColumns.trim().isEmpty() ?
                    objectMapper.readValue(selectColumns, new TypeReference<List<String>>() {}) : null;

            // limit is passed on unchanged and may be null when the caller omits it.
            QueryResult result = queryService.executeQuery(
                file, conditionList, querySort, queryAggregate, limit, selectedColumnList, language
            );
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error executing query", e);
            return Result.error(500, localizeError(
                "执行查询失败：", "Error executing query: ", e.getMessage(), language
            ));
        }
    }

    /**
     * 分析数据并推荐图表
     */
    @PostMapping("/chart/analyze")
    @Operation(summary = "分析数据推荐图表", description = "分析数据特征并推荐最佳图表类型")
    public Result<ChartAnalysisResult> analyzeChart(@RequestParam MultipartFile file,
                                                    @RequestParam(required = false, defaultValue = "0") int sheetIndex,
                                                    @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("Analyzing chart for sheet: {}", sheetIndex);

        try {
            ChartAnalysisResult result = chartService.analyzeData(file, sheetIndex, language);
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error analyzing chart", e);
            // Unlike the fill and query endpoints, both chart endpoints report errors with an
            // English prefix whatever the language.
            return Result.error(500, "Error analyzing data: " + e.getMessage());
        }
    }

    /**
     * 生成图表配置
     */
    @PostMapping("/chart/generate")
    @Operation(summary = "生成图表配置", description = "生成ECharts图表配置")
    public Result<ChartGenerateResult> generateChart(@RequestParam MultipartFile file,
                                                     @RequestParam String chartType,
                                                     @RequestParam String columns,
                                                     @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("Generating chart: {}", chartType);

        if (chartType == null || chartType.isEmpty()) {
            return Result.error(400, "Chart type is required");
        }

        try {
            // columns must be a JSON array string such as ["Month","Sales"]; a plain comma list
            // fails to parse and returns 500.
            List<String> columnList = objectMapper.readValue(columns, new TypeReference<List<String>>() {});
            ChartGenerateResult result = chartService.generateChart(file, chartType, columnList, language);
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error generating chart", e);
            return Result.error(500, "Error generating chart: " + e.getMessage());
        }
    }

    /**
     * 获取AI服务状态
     */
    @GetMapping("/status")
    @Operation(summary = "获取AI服务状态", description = "获取AI服务的可用状态")
    public Result<Map<String, Object>> getStatus() {
        // The map keys enabled, currentProvider and providers form the response shape that callers
        // read.
        Map<String, Object> status = new HashMap<>();
        status.put("enabled", aiService.isAvailable());
        status.put("currentProvider", aiService.getCurrentProvider());
        status.put("providers", aiService.getProviderStatus());

        return Result.success(status);
    }

    /**
     * 切换AI提供商
     */
    @PostMapping("/provider/switch")
    @Operation(summary = "切换AI提供商", description = "切换当前使用的AI提供商")
    public Result<Void> switchProvider(@RequestParam String provider) {
        // The provider name is not checked here; success is returned whenever setProvider returns,
        // and any exception it throws is not caught in this method.
        aiService.setProvider(provider);
        return Result.success(null);
    }

    // ==================== 私有方法 ====================

    private List<String> extractColumnNames(MultipartFile file) throws Exception {
        // Only the first sheet is read. try-with-resources closes both the workbook and the
        // stream. An empty sheet gives a column count of 0, so no header is found and an empty
        // list is returned.
        try (InputStream is = file.getInputStream();
             Workbook workbook = WorkbookFactory.create(is)) {
            Sheet sheet = workbook.getSheetAt(0);
            int columnCount = determineColumnCount(sheet);
            Row headerRow = findHeaderRow(sheet, columnCount);
            if (headerRow != null) {
                return readColumnNames(headerRow, columnCount);
            }
            return buildDefaultColumnNames(columnCount);
        }
    }

    /**
     * A missing cell counts as the empty string, and the formatted text is trimmed, so
     * whitespace-only cells also count as empty.
     */
    private String getCellValueAsString(Cell cell) {
        if (cell == null) return "";
        synchronized (DATA_FORMATTER) {
            return DATA_FORMATTER.formatCellValue(cell).trim();
        }
    }

    /**
     * getLastCellNum is one past the last cell index, so it acts as a width: a row using A to D
     * gives 4. The widest row sets the count, and rows without cells give -1, which the check
     * below skips.
     */
    private int determineColumnCount(Sheet sheet) {
        int columnCount = 0;
        if (sheet == null) {
            return columnCount;
        }

        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null && row.getLastCellNum() > 0) {
                columnCount = Math.max(columnCount, row.getLastCellNum());
            }
        }
        return columnCount;
    }

    private Row findFirstNonEmptyRow(Sheet sheet, int columnCount) {
        if (sheet == null || columnCount <= 0) {
            return null;
        }

        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null && !isEmptyRow(row, columnCount)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Scans at most 21 rows from the first one and scores each header-like row as twice its
     * non-empty cells plus 3 if data follows it. For example, a one-cell title row is skipped in a
     * multi-column sheet, and a 5-label row followed by data scores 13, beating a 6-label row with
     * nothing after it (12). The strict comparison keeps the earliest row on a tie.
     */
    private Row findHeaderRow(Sheet sheet, int columnCount) {
        if (sheet == null || columnCount <= 0) {
            return null;
        }

        int lastCandidateRow = Math.min(sheet.getLastRowNum(), sheet.getFirstRowNum() + 20);
        Row bestRow = null;
        int bestScore = -1;
        for (int i = sheet.getFirstRowNum(); i <= lastCandidateRow; i++) {
            Row row = sheet.getRow(i);
            if (row != null && !isEmptyRow(row, columnCount) && looksLikeHeaderRow(row, columnCount)) {
                int nonEmpty = countNonEmptyCells(row, columnCount);
                // In multi-column sheets, a row with a single filled cell, such as a title above
                // the table, is never chosen as the header.
                if (columnCount > 1 && nonEmpty < 2) {
                    continue;
                }
                int score = nonEmpty * 2 + (hasFollowingDataRow(sheet, i, columnCount) ? 3 : 0);
                if (score > bestScore) {
                    bestScore = score;
                    bestRow = row;
                }
            }
        }
        return bestRow;
    }

    private boolean hasFollowingDataRow(Sheet sheet, int headerRowNum, int columnCount) {
        // Looks at no more than 8 rows below the candidate, and only the first non-empty one
        // decides. It must have at least two filled cells unless the sheet has one column. Blank
        // rows in between are allowed.
        int last = Math.min(sheet.getLastRowNum(), headerRowNum + 8);
        for (int i = headerRowNum + 1; i <= last; i++) {
            Row row = sheet.getRow(i);
            if (row != null && !isEmptyRow(row, columnCount)) {
                return columnCount <= 1 || countNonEmptyCells(row, columnCount) >= 2;
            }
        }
        return false;
    }

    /**
     * Only the first columnCount positions are checked, so cells beyond the widest row are never
     * counted.
     */
    private int countNonEmptyCells(Row row, int columnCount) {
        int count = 0;
        for (int i = 0; i < columnCount; i++) {
            if (!getCellValueAsString(row.getCell(i)).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    private boolean isEmptyRow(Row row, int columnCount) {
        for (int i = 0; i < columnCount; i++) {
            if (!getCellValueAsString(row.getCell(i)).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A cell counts as text when parseNumber rejects it. The row qualifies when it has at least
     * one text cell and no more numeric cells than text cells. For example, Name, Age, 2023 gives
     * 2 text and 1 numeric, so it passes, while 1, 2, x fails.
     */
    private boolean looksLikeHeaderRow(Row row, int columnCount) {
        int textCount = 0;
        int numericCount = 0;
        for (int i = 0; i < columnCount; i++) {
            String value = getCellValueAsString(row.getCell(i));
            if (!value.isEmpty()) {
                if (parseNumber(value) == null) {
                    textCount++;
                } else {
                    numericCount++;
                }
            }
        }
        return textCount > 0 && textCount >= numericCount;
    }

    private List<String> readColumnNames(Row headerRow, int columnCount) {
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            String value = getCellValueAsString(headerRow.getCell(i));
            // A blank header cell takes its column letter, so an empty third header becomes C and
            // the list stays aligned with the column positions.
            columns.add(value.isEmpty() ? excelColumnName(i) : value);
        }
        return columns;
    }

    private List<String> buildDefaultColumnNames(int columnCount) {
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            columns.add(excelColumnName(i));
        }
        return columns;
    }

    /**
     * Converts to bijective base-26 letters: 0 is A, 25 is Z, 26 is AA. Tracing 27: index 28 gives
     * remainder 1 (B) and index 1, then remainder 0 (A), so the result is AB.
     */
    private String excelColumnName(int zeroBasedIndex) {
        StringBuilder name = new StringBuilder();
        int index = zeroBasedIndex + 1;
        while (index > 0) {
            int remainder = (index - 1) % 26;
            name.insert(0, (char) ((int) 'A' + remainder));
            index = (index - 1) / 26;
        }
        return name.toString();
    }

    private Double parseNumber(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Removes ASCII and full-width commas, the yuan and dollar signs, and percent before
        // parsing, so 1,234 gives 1234.0 and 12% gives 12.0. Any text Double.parseDouble accepts,
        // such as 1e3, also counts as a number.
        String normalized = value.trim()
                .replace(",", "")
                .replace("，", "")
                .replace("￥", "")
                .replace("$", "")
                .replace("%", "");
        try {
            return Double.parseDouble(normalized);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * On any failure, including null content, the whole reply goes into both formula and
     * explanation with confidence 50, so callers always get a non-null result.
     */
    private FormulaResult parseFormulaResult(String content) {
        try {
            // 尝试提取JSON
            String jsonContent = extractJson(content);
            return objectMapper.readValue(jsonContent, FormulaResult.class);
        } catch (Exception e) {
            logger.warn("Failed to parse formula result, returning raw content: {}", e.getMessage());
            FormulaResult result = new FormulaResult();
            result.setFormula(content);
            result.setExplanation(content);
            result.setConfidence(50);
            return result;
        }
    }

    private String extractJson(String content) {
        // Takes everything from the first opening brace to the last closing brace inclusive, so
        // prose or code fences around the object are dropped. For example, "Here:
        // {"formula":"=A1"} done" leaves only the braces part. Text without a valid brace pair is
        // returned unchanged and fails in the caller's JSON parse.
        int startIndex = content.indexOf('{');
        int endIndex = content.lastIndexOf('}');

        if (startIndex >= 0 && endIndex > startIndex) {
            return content.substring(startIndex, endIndex + 1);
        }

        return content;
    }

    private String buildOptimizePrompt(String language) {
        // The field names in this prompt (formula, explanation, examples, warning, confidence)
        // must match FormulaResult, or the reply lands in the raw-content fallback.
        if ("en".equals(language)) {
            return "You are an Excel formula optimization expert. Your task is to provide optimization suggestions for Excel formulas.\n\n" +
                   "Rules:\n" +
                   "1. Only return JSON format, no other content\n" +
                   "2. Analyze the formula's performance and readability\n" +
                   "3. Provide optimized version if possible\n" +
                   "4. Explain the optimization benefits\n\n" +
                   "Return format (JSON):\n" +
                   "{\n" +
                   "    \"formula\": \"Optimized formula (or original if already optimal)\",\n" +
                   "    \"explanation\": \"Explanation of optimization changes\",\n" +
                   "    \"examples\": [\"Before optimization\", \"After optimization\"],\n" +
                   "    \"warning\": \"Performance notes (optional)\",\n" +
                   "    \"confidence\": 90\n" +
                   "}\n";
        } else {
            return "你是一个Excel公式优化专家。你的任务是为Excel公式提供优化建议。\n\n" +
                   "规则：\n" +
                   "1. 只返回JSON格式，不要其他内容\n" +
                   "2. 分析公式的性能和可读性\n" +
                   "3. 如果可能，提供优化版本\n" +
                   "4. 解释优化的好处\n\n" +
                   "返回格式（JSON）：\n" +
                   "{\n" +
                   "    \"formula\": \"优化后的公式（如果已最优则返回原公式）\",\n" +
                   "    \"explanation\": \"优化变更的解释\",\n" +
                   "    \"examples\": [\"优化前\", \"优化后\"],\n" +
                   "    \"warning\": \"性能注意事项（可选）\",\n" +
                   "    \"confidence\": 90\n" +
                   "}\n";
        }
    }

    private String localizeError(String zhPrefix, String enPrefix, String detail, String language) {
        // The prefix is chosen case-insensitively, defaulting to Chinese, and a null exception
        // message is replaced by the empty string so the text never contains null.
        return ("en".equalsIgnoreCase(language) ? enPrefix : zhPrefix) + (detail != null ? detail : "");
    }
}
