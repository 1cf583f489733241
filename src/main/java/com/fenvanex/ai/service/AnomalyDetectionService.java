/*
 * Finds and repairs problems in the data of the first sheet of an uploaded spreadsheet.
 * detectAnomalies reads every cell as display text and decides whether the first non-blank row is
 * a header. It then flags repeated rows and per-column outliers, repeated values and missing
 * values, each tagged with its 1-based sheet row and column name, and adds a quality score and
 * summary lines. processAnomalies and processAnomaliesWithAI re-read the same file, find each item
 * again by column name and row, edit the cells, and hand the open workbook back in the result.
 * explainAnomaly and getAIProcessingSuggestion ask the AI service for text and fall back to fixed
 * bilingual text when it fails.
 */
package com.fenvanex.ai.service;

import com.fenvanex.ai.detector.AnomalyDetector;
import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.model.anomaly.AnomalyConfig;
import com.fenvanex.ai.model.anomaly.AnomalyExplanation;
import com.fenvanex.ai.model.anomaly.AnomalyItem;
import com.fenvanex.ai.model.anomaly.AnomalyResult;
import com.fenvanex.ai.model.anomaly.ProcessResult;
import com.fenvanex.ai.prompt.AnomalyPromptTemplate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * AI异常检测服务
 * 检测和处理数据异常
 * 支持AI辅助决策处理
 */
@Service
public class AnomalyDetectionService {
    
    private static final Logger logger = LoggerFactory.getLogger(AnomalyDetectionService.class);
    /**
     * One formatter serves every call on this service, so each use below is wrapped in a
     * synchronized block on it; Locale.CHINA sets the locale-dependent parts of how numeric and
     * boolean cells are turned into text.
     */
    private static final DataFormatter DATA_FORMATTER = new DataFormatter(Locale.CHINA);
    
    /**
     * Chat backend for explainAnomaly and getAIProcessingSuggestion; both fall back to fixed text
     * when its response reports failure or the call throws.
     */
    @Autowired
    private AIService aiService;
    
    /**
     * Built here rather than injected; supplies the system prompt for both AI calls and the
     * per-item explain prompt.
     */
    private AnomalyPromptTemplate promptTemplate = new AnomalyPromptTemplate();
    
    /**
     * 检测数据异常
     */
    public AnomalyResult detectAnomalies(MultipartFile file, AnomalyConfig config, String language) {
        // Only the first sheet is read. Every reported row is 1-based (sheet row index + 1), and
        // every column is named by its header text or its letter, which is the form the processing
        // methods later look up.
        logger.info("Detecting anomalies with config: {}", config);
        
        AnomalyResult result = new AnomalyResult();
        // Every detector appends to this one list, so anomalyCount is the total of all types,
        // whole-row items included.
        List<AnomalyItem> anomalies = new ArrayList<>();
        // Keys are the type strings outlier, duplicate and missing, and a key exists only after at
        // least one item of that type was added; generateInsights relies on that presence test.
        Map<String, Integer> summary = new HashMap<>();
        
        // Declared outside the try-with-resources so the finally block can close it; the try
        // itself closes only the input stream.
        Workbook workbook = null;
        
        try (InputStream is = file.getInputStream()) {
            // The format is picked from the stream content; an upload that is not a spreadsheet
            // throws and ends in the catch below with a single error insight.
            workbook = WorkbookFactory.create(is);
            Sheet sheet = workbook.getSheetAt(0);
            
            // Width is the widest row's getLastCellNum, which is one past its last cell index, so
            // every row below is read as that many cells, blanks included.
            int totalColumns = determineColumnCount(sheet);
            // This count includes the header row when there is one, while the quality score below
            // divides by data rows only.
            int totalRows = countNonEmptyRows(sheet, totalColumns);

            Row firstRow = findFirstNonEmptyRow(sheet, totalColumns);
            // The first row with any non-blank cell counts as a header only when its text cells
            // are at least as many as its numeric ones; see looksLikeHeaderRow.
            boolean hasHeader = firstRow != null && looksLikeHeaderRow(firstRow, totalColumns);
            // Without a header, data starts at that first non-blank row; starting at 0 for an
            // all-blank sheet is harmless because the loop below skips blank rows.
            int dataStartRow = firstRow == null ? 0 : firstRow.getRowNum();
            // Header names, or letter names A, B, C and on when there is no header; repeated
            // header names are already made distinct, so each name keys its own lists in the maps
            // below.
            List<String> columnNames = hasHeader
                    ? readColumnNames(firstRow, totalColumns)
                    : buildDefaultColumnNames(totalColumns);
            if (hasHeader) {
                dataStartRow = firstRow.getRowNum() + 1;
            }

            // Three per-column views: numericColumns keeps only values that parse as numbers,
            // allColumns keeps every cell text, and numericRowIndexes records, for each numeric
            // value, the dataRows position it came from. For a column reading 10, abc, 12 over
            // three kept rows, the column gets [10.0, 12.0] here and [0, 2] in numericRowIndexes.
            Map<String, List<Double>> numericColumns = new HashMap<>();
            Map<String, List<Object>> allColumns = new HashMap<>();
            Map<String, List<Integer>> numericRowIndexes = new HashMap<>();
            // Kept rows in sheet order; a position in this list is the index that allValues and
            // numericRowIndexes refer to.
            List<RowSnapshot> dataRows = new ArrayList<>();

            // Every column gets its three lists up front, so the get calls in the loop below never
            // return null.
            for (String colName : columnNames) {
                numericColumns.put(colName, new ArrayList<>());
                allColumns.put(colName, new ArrayList<>());
                numericRowIndexes.put(colName, new ArrayList<>());
            }

            // Scans to the last physical row; rows absent from the sheet or blank in every column
            // are skipped and get no position in dataRows.
            for (int rowIndex = dataStartRow; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                Row row = sheet.getRow(rowIndex);
                if (row == null || isEmptyRow(row, totalColumns)) {
                    continue;
                }

                List<String> rowValues = readRowValues(row, totalColumns);
                // Taken before the add, so it equals the index this row receives in dataRows.
                int dataRowIndex = dataRows.size();
                dataRows.add(new RowSnapshot(rowIndex, rowValues));

                for (int colIndex = 0; colIndex < columnNames.size(); colIndex++) {
                    String colName = columnNames.get(colIndex);
                    // readRowValues returns exactly totalColumns entries, the same count as
                    // columnNames, so the empty-string fallback only guards that pairing.
                    String value = colIndex < rowValues.size() ? rowValues.get(colIndex) : "";
                    allColumns.get(colName).add(value);

                    // parseNumber strips separators, currency signs and percent signs first, so a
                    // cell showing 1,200 is collected as 1200.0.
                    Double number = parseNumber(value);
                    if (number != null) {
                        numericColumns.get(colName).add(number);
                        numericRowIndexes.get(colName).add(dataRowIndex);
                    }
                }
            }

            // Whole-row repeats run first and share the duplicate summary key with the per-column
            // check below, so one repeated row can also yield per-column duplicate items.
            if (config.isDetectDuplicates()) {
                detectDuplicateRows(dataRows, anomalies, summary, language);
            }
            
            // 对每列进行检测
            for (String colName : columnNames) {
                List<Double> numericValues = numericColumns.get(colName);
                List<Object> allValues = allColumns.get(colName);
                
                // 1. 异常值检测（数值列）
                if (config.isDetectOutliers() && numericValues.size() > 3) {
                    // The IQR check needs at least four numeric values in the column; the indexes
                    // it returns point into numericValues, not into dataRows.
                    List<Integer> outlierIndices = AnomalyDetector.detectByIQR(numericValues, config.getIqrMultiplier());
                    for (int idx : outlierIndices) {
                        // Maps the numeric position back to its kept-row position; an index beyond
                        // the recorded list is skipped instead of failing.
                        List<Integer> sourceIndexes = numericRowIndexes.get(colName);
                        if (idx >= sourceIndexes.size()) {
                            continue;
                        }
                        int dataRowIndex = sourceIndexes.get(idx);
                        RowSnapshot sourceRow = dataRows.get(dataRowIndex);
                        // The row passed is the 1-based sheet row, which processAnomalies turns
                        // back into a 0-based index; outliers always carry severity 0.8.
                        AnomalyItem item = createAnomalyItem(
                                sourceRow.sheetRowIndex + 1,
                                colName,
                                numericValues.get(idx),
                                "outlier",
                                0.8,
                                language
                        );
                        anomalies.add(item);
                        summary.merge("outlier", 1, Integer::sum);
                    }
                }
                
                // 2. 重复值检测
                if (config.isDetectDuplicates()) {
                    // The indexes line up with dataRows because every kept data row appends
                    // exactly one value to each column's allValues list, blanks included. Blanks
                    // are missing values, not repeats, so they are not reported here.
                    List<Integer> dupIndices = AnomalyDetector.detectDuplicates(allValues);
                    for (int idx : dupIndices) {
                        if (idx < dataRows.size() && !allValues.get(idx).toString().isEmpty()) {
                            RowSnapshot sourceRow = dataRows.get(idx);
                            // A repeated cell value gets severity 0.5, against 0.75 for a whole
                            // repeated row.
                            AnomalyItem item = createAnomalyItem(
                                    sourceRow.sheetRowIndex + 1,
                                    colName,
                                    allValues.get(idx),
                                    "duplicate",
                                    0.5,
                                    language
                            );
                            anomalies.add(item);
                            summary.merge("duplicate", 1, Integer::sum);
                        }
                    }
                }
                
                // 3. 缺失值检测
                if (config.isDetectMissing()) {
                    // Indexes are treated as dataRows positions through the same allValues
                    // alignment; the item carries a null value and severity 0.7.
                    List<Integer> missingIndices = AnomalyDetector.detectMissingPatterns(allValues);
                    for (int idx : missingIndices) {
                        if (idx < dataRows.size()) {
                            RowSnapshot sourceRow = dataRows.get(idx);
                            AnomalyItem item = createAnomalyItem(
                                    sourceRow.sheetRowIndex + 1,
                                    colName,
                                    null,
                                    "missing",
                                    0.7,
                                    language
                            );
                            anomalies.add(item);
                            summary.merge("missing", 1, Integer::sum);
                        }
                    }
                }
            }
            
            // 4. 构建结果
            result.setTotalRows(totalRows);
            // totalColumns is the widest row width, which includes columns whose header cell was
            // blank and got a letter name.
            result.setTotalColumns(totalColumns);
            result.setAnomalyCount(anomalies.size());
            result.setSummary(summary);
            result.setAnomalies(anomalies);
            
            // 计算数据质量评分
            double qualityScore = calculateQualityScore(Math.max(1, dataRows.size() * Math.max(1, totalColumns)), anomalies.size());
            result.setDataQualityScore(qualityScore);
            
            // 生成分析洞察
            result.setInsights(generateInsights(result, language));
            
        } catch (Exception e) {
            // On any failure the result is still returned, with the fields not yet set left at
            // their defaults and one insight carrying the exception message.
            logger.error("Error detecting anomalies", e);
            result.setInsights(Arrays.asList("Error: " + e.getMessage()));
        } finally {
            // The workbook is only read during detection, so it is always closed here whether
            // detection succeeded or not.
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception e) {
                    logger.warn("Error closing workbook after anomaly detection", e);
                }
            }
        }
        
        return result;
    }
    
    /**
     * 为异常提供AI解释
     */
    public AnomalyExplanation explainAnomaly(AnomalyItem anomaly, String language) {
        // Confidence is 0.85 for a successful AI reply, 0.6 when the service reports failure, and
        // 0.5 when building the prompt or calling the service throws; the last two use the fixed
        // explanation.
        logger.info("Explaining anomaly: {}", anomaly.getType());
        
        AnomalyExplanation explanation = new AnomalyExplanation();
        explanation.setAnomalyType(anomaly.getType());
        
        try {
            String systemPrompt = promptTemplate.getSystemPrompt(language);
            // The type key goes through getAnomalyTypeName so the prompt shows a localized label
            // instead of the raw key.
            String userPrompt = promptTemplate.buildExplainPrompt(
                    AnomalyDetector.getAnomalyTypeName(anomaly.getType(), language),
                    anomaly.getOriginalValue(),
                    anomaly.getColumn(),
                    anomaly.getRow(),
                    language
            );
            
            AIResponse response = aiService.chat(systemPrompt, userPrompt);
            
            if (response.isSuccess()) {
                explanation.setExplanation(response.getContent());
                explanation.setConfidence(0.85);
            } else {
                explanation.setExplanation(getDefaultExplanation(anomaly.getType(), language));
                explanation.setConfidence(0.6);
            }
        } catch (Exception e) {
            logger.error("Error explaining anomaly", e);
            explanation.setExplanation(getDefaultExplanation(anomaly.getType(), language));
            explanation.setConfidence(0.5);
        }
        
        // 设置推荐操作
        explanation.setRecommendation(getDefaultRecommendation(anomaly.getType(), language));
        // Recommendation and impact always come from the fixed tables, whatever the AI path
        // returned.
        explanation.setImpact(getDefaultImpact(anomaly.getType(), language));
        
        return explanation;
    }
    
    // ==================== 辅助方法 ====================
    
    private AnomalyItem createAnomalyItem(int row, String column, Object value, String type, double severity, String language) {
        // A null column becomes Unknown. The address is the name followed by the 1-based row:
        // column C at sheet row index 4 gives C5, or Price5 when the header named that column
        // Price.
        String columnName = column != null ? column : "Unknown";
        String cellAddress = columnName + row;
        String description = getDescription(type, value, language);
        
        return new AnomalyItem(row, columnName, cellAddress, value, type, severity, description);
    }

    /**
     * Keeps the first row seen for each normalized key and reports each later match against it, so
     * three equal rows give two items, both pointing back to the first. Matching ignores case and
     * surrounding spaces.
     */
    private void detectDuplicateRows(List<RowSnapshot> dataRows, List<AnomalyItem> anomalies,
                                     Map<String, Integer> summary, String language) {
        Map<String, RowSnapshot> firstOccurrence = new HashMap<>();

        for (RowSnapshot row : dataRows) {
            String key = normalizeRowKey(row.values);
            // Rows with no text at all are never matched, so blank rows cannot be reported as
            // repeats of each other.
            if (key.isEmpty()) {
                continue;
            }

            RowSnapshot first = firstOccurrence.get(key);
            if (first == null) {
                firstOccurrence.put(key, row);
                continue;
            }

            int displayRow = row.sheetRowIndex + 1;
            int firstDisplayRow = first.sheetRowIndex + 1;
            // Any language other than en, checked case-insensitively, gets Chinese text; the
            // column text chosen here is what isWholeRow later recognizes.
            boolean isEnglish = "en".equalsIgnoreCase(language);
            String column = isEnglish ? "Entire row" : "整行";
            String cellAddress = isEnglish ? "Row " + displayRow : "第" + displayRow + "行";
            // The value shown for a whole-row item is a short preview of the row, not one cell.
            String preview = buildRowPreview(row.values);
            String description = isEnglish
                    ? "Duplicate row, same as row " + firstDisplayRow
                    : "重复行：与第" + firstDisplayRow + "行内容一致";

            anomalies.add(new AnomalyItem(
                    displayRow,
                    column,
                    cellAddress,
                    preview,
                    "duplicate",
                    0.75,
                    description
            ));
            summary.merge("duplicate", 1, Integer::sum);
        }
    }

    private String normalizeRowKey(List<String> values) {
        List<String> normalizedValues = new ArrayList<>();
        for (String value : values) {
            // Lower-casing with Locale.ROOT keeps keys independent of the server's default locale.
            normalizedValues.add(value == null ? "" : value.trim().toLowerCase(Locale.ROOT));
        }
        // Joining with the U+001F unit separator keeps ["ab","c"] and ["a","bc"] from producing
        // the same key. A row whose cells are all blank yields an empty key and is skipped below.
        if (normalizedValues.stream().allMatch(String::isEmpty)) {
            return "";
        }
        return String.join("\u001f", normalizedValues);
    }

    /**
     * Collects trimmed non-blank values and stops after five, joined with " | ". Example: [" a ",
     * "", "b"] gives "a | b".
     */
    private String buildRowPreview(List<String> values) {
        List<String> nonEmpty = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                nonEmpty.add(value.trim());
            }
            if (nonEmpty.size() >= 5) {
                break;
            }
        }
        return String.join(" | ", nonEmpty);
    }
    
    /**
     * Only en, checked case-insensitively, selects English; null or any other language gets
     * Chinese. The value is joined as-is, so a number keeps its display form, such as Value 1200.0
     * is an outlier.
     */
    private String getDescription(String type, Object value, String language) {
        if ("en".equalsIgnoreCase(language)) {
            switch (type) {
                case "outlier": return "Value " + value + " is an outlier";
                case "duplicate": return "Duplicate value: " + value;
                case "missing": return "Missing or empty value";
                case "trend": return "Trend anomaly detected";
                default: return "Anomaly detected";
            }
        }
        switch (type) {
            case "outlier": return "值 " + value + " 是异常值";
            case "duplicate": return "重复值：" + value;
            case "missing": return "缺失或空值";
            case "trend": return "检测到趋势异常";
            default: return "检测到异常";
        }
    }
    
    /**
     * Used by explainAnomaly when the AI path fails; a type outside the three known keys gets the
     * generic sentence.
     */
    private String getDefaultExplanation(String type, String language) {
        if ("en".equalsIgnoreCase(language)) {
            switch (type) {
                case "outlier": 
                    return "This value significantly deviates from the normal range of the data.";
                case "duplicate": 
                    return "This value appears multiple times in the dataset.";
                case "missing": 
                    return "This cell is empty or contains no data.";
                default: 
                    return "An anomaly was detected in this data point.";
            }
        }
        switch (type) {
            case "outlier": 
                return "该值明显偏离数据的正常范围。";
            case "duplicate": 
                return "该值在数据集中出现多次。";
            case "missing": 
                return "该单元格为空或不包含数据。";
            default: 
                return "在此数据点检测到异常。";
        }
    }
    
    /**
     * Same language rule as above; explainAnomaly always applies this text, independent of the AI
     * reply.
     */
    private String getDefaultRecommendation(String type, String language) {
        if ("en".equalsIgnoreCase(language)) {
            switch (type) {
                case "outlier": 
                    return "Verify the value and correct if it's a data entry error.";
                case "duplicate": 
                    return "Remove duplicates or verify if they are intentional.";
                case "missing": 
                    return "Fill in the missing value or remove the row.";
                default: 
                    return "Review and take appropriate action.";
            }
        }
        switch (type) {
            case "outlier": 
                return "验证该值，如果是数据输入错误请更正。";
            case "duplicate": 
                return "删除重复项或验证是否为有意重复。";
            case "missing": 
                return "填充缺失值或删除该行。";
            default: 
                return "审查并采取适当措施。";
        }
    }
    
    /**
     * Same language rule and generic fallback as the two tables above.
     */
    private String getDefaultImpact(String type, String language) {
        if ("en".equalsIgnoreCase(language)) {
            switch (type) {
                case "outlier": 
                    return "May skew statistical analysis and lead to incorrect conclusions.";
                case "duplicate": 
                    return "Can inflate counts and distort aggregate calculations.";
                case "missing": 
                    return "Reduces data completeness and may bias analysis results.";
                default: 
                    return "May affect data quality and analysis accuracy.";
            }
        }
        switch (type) {
            case "outlier": 
                return "可能使统计分析产生偏差，导致错误结论。";
            case "duplicate": 
                return "可能夸大计数并扭曲汇总计算。";
            case "missing": 
                return "降低数据完整性，可能使分析结果产生偏差。";
            default: 
                return "可能影响数据质量和分析准确性。";
        }
    }
    
    /**
     * Percentage of cells with no item, clamped at 0 when items outnumber cells; the caller always
     * passes at least 1 as the cell count.
     */
    private double calculateQualityScore(int totalRows, int anomalyCount) {
        if (totalRows == 0) return 100;
        double ratio = (double) anomalyCount / totalRows;
        return Math.max(0, 100 - ratio * 100);
    }
    
    /**
     * Always two lines, score then total, followed by one advice line per type key present in
     * summary, in the fixed order missing, outlier, duplicate. With score 85 and 6 items the
     * English lines start Data quality score: 85.0% and Total 6 data anomalies detected.
     */
    private List<String> generateInsights(AnomalyResult result, String language) {
        List<String> insights = new ArrayList<>();
        
        // Null or any language other than en gives Chinese.
        boolean isZh = !"en".equalsIgnoreCase(language);
        
        if (isZh) {
            insights.add(String.format("数据质量评分：%.1f%%", result.getDataQualityScore()));
            insights.add(String.format("共检测到 %d 个数据异常", result.getAnomalyCount()));
            
            if (result.getSummary().containsKey("missing")) {
                insights.add("建议优先处理缺失值，以提高数据完整性");
            }
            if (result.getSummary().containsKey("outlier")) {
                insights.add("发现异常值，建议核实数据来源");
            }
            if (result.getSummary().containsKey("duplicate")) {
                insights.add("发现重复数据，建议核对是否需要去重");
            }
        } else {
            insights.add(String.format("Data quality score: %.1f%%", result.getDataQualityScore()));
            insights.add(String.format("Total %d data anomalies detected", result.getAnomalyCount()));
            
            if (result.getSummary().containsKey("missing")) {
                insights.add("Recommend addressing missing values first to improve data completeness");
            }
            if (result.getSummary().containsKey("outlier")) {
                insights.add("Outliers found, recommend verifying data sources");
            }
            if (result.getSummary().containsKey("duplicate")) {
                insights.add("Duplicate data found, review whether deduplication is needed");
            }
        }
        
        return insights;
    }
    
    /**
     * Every cell read in this class goes through here, so it defines what blank means: null cells,
     * blank cells, error cells and any other type all give an empty string.
     */
    private String getCellValueAsString(Cell cell) {
        if (cell == null) {
            return "";
        }

        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
            case BOOLEAN:
                // Numbers and booleans come back as the cell's display text under its number
                // format, so parseNumber must strip any grouping separators or percent signs that
                // format adds.
                synchronized (DATA_FORMATTER) {
                    return DATA_FORMATTER.formatCellValue(cell).trim();
                }
            case FORMULA:
                synchronized (DATA_FORMATTER) {
                    // A new evaluator is built on each call to get the computed result; if
                    // evaluation throws, the cell is formatted without one, which yields the
                    // formula text instead of a value.
                    try {
                        return DATA_FORMATTER.formatCellValue(cell,
                                cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator()).trim();
                    } catch (RuntimeException e) {
                        return DATA_FORMATTER.formatCellValue(cell).trim();
                    }
                }
            default:
                return "";
        }
    }
    
    private Object getCellValueAsObject(Cell cell) {
        if (cell == null) return null;
        
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                return cell.getNumericCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case FORMULA:
                try {
                    return cell.getNumericCellValue();
                } catch (Exception e) {
                    return cell.getStringCellValue();
                }
            default:
                return null;
        }
    }
    
    // ==================== 异常处理功能 ====================
    
    /**
     * 处理检测到的异常
     * @param file 原始文件
     * @param anomalies 异常列表
     * @param processMode 处理模式: fix(修正), remove(删除), fill(填充), mark(标记)
     * @param language 语言
     * @return 处理结果
     */
    public ProcessResult processAnomalies(MultipartFile file, List<AnomalyItem> anomalies, 
                                          String processMode, String language) {
        // The file is expected to be the one detection ran on, since each item is found again by
        // its column name and 1-based row. Only the first sheet is edited, and on success the open
        // workbook is returned in the result.
        logger.info("Processing {} anomalies with mode: {}", anomalies.size(), processMode);
        
        ProcessResult result = new ProcessResult();
        // processedCount counts every success, while the three mode counters cover fix, remove and
        // fill only, so in mark mode only processedCount rises.
        int processedCount = 0;
        int fixedCount = 0;
        int removedCount = 0;
        int filledCount = 0;
        
        Workbook workbook = null;
        
        try (InputStream is = file.getInputStream()) {
            workbook = WorkbookFactory.create(is);
            Sheet sheet = workbook.getSheetAt(0);
            
            // 构建列名到列索引的映射
            Map<String, Integer> columnIndexMap = buildColumnIndexMap(sheet);
            
            for (AnomalyItem anomaly : anomalies) {
                // Undoes the +1 added when the item was created: row 5 becomes sheet index 4.
                int rowIndex = anomaly.getRow() - 1; // 转换为0-based索引
                String columnName = anomaly.getColumn();
                
                int colIndex;
                // An item whose column is neither a known name nor a whole-row marker is skipped
                // without being counted.
                if (columnIndexMap.containsKey(columnName)) {
                    colIndex = columnIndexMap.get(columnName);
                } else if (isWholeRow(columnName)) {
                    colIndex = -1;
                } else {
                    continue;
                }
                
                Row row = sheet.getRow(rowIndex);
                // A row absent from this sheet is skipped.
                if (row == null) continue;
                
                // An absent cell is created, as in the AI path, so "missing" anomalies on
                // never-created cells can be filled.
                Cell cell = colIndex < 0 ? null : row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                
                // A whole-row item applies the mode to every present cell of its row; any other
                // item touches only the located cell.
                boolean processed = colIndex < 0
                        ? processRowCells(row, c -> processCell(c, anomaly, processMode, language))
                        : processCell(cell, anomaly, processMode, language);
                if (processed) {
                    processedCount++;
                    // A whole-row item counts once, however many of its cells changed.
                    switch (processMode) {
                        case "fix":
                            fixedCount++;
                            break;
                        case "remove":
                            removedCount++;
                            break;
                        case "fill":
                            filledCount++;
                            break;
                    }
                }
            }
            
            result.setProcessedCount(processedCount);
            result.setFixedCount(fixedCount);
            result.setRemovedCount(removedCount);
            result.setFilledCount(filledCount);
            // The open workbook passes to the result here; clearing the local stops the finally
            // block from closing it, so the caller must write and close it.
            result.setWorkbook(workbook);
            workbook = null;
            
            // 生成处理消息
            String message = language.equals("en") 
                ? "Successfully processed " + processedCount + " anomalies" 
                : "成功处理 " + processedCount + " 个异常";
            // The English message needs language to equal en exactly, case included, unlike the
            // equalsIgnoreCase checks elsewhere.
            result.setMessage(message);
            
        } catch (Exception e) {
            // Any exception becomes the message; the finally block closes the workbook unless it
            // was already handed to the result.
            logger.error("Error processing anomalies", e);
            result.setMessage("Error: " + e.getMessage());
        } finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception e) {
                    logger.warn("Error closing workbook after anomaly processing failure", e);
                }
            }
        }
        
        return result;
    }
    
    /**
     * AI辅助决策：根据异常数据提供处理建议
     * @param anomalies 异常列表
     * @param language 语言
     * @return AI建议
     */
    public String getAIProcessingSuggestion(List<AnomalyItem> anomalies, String language) {
        // Builds a Chinese prompt whatever the language, with one count line per type and at most
        // ten item lines, and returns the AI reply or a fixed suggestion.
        logger.info("Getting AI processing suggestion for {} anomalies", anomalies.size());
        
        try {
            // 构建AI分析的提示词
            StringBuilder sb = new StringBuilder();
            sb.append("检测到以下数据异常：\n\n");
            
            // 统计各类异常
            Map<String, Integer> typeCount = new HashMap<>();
            // Count lines follow HashMap iteration order, which is not specified.
            for (AnomalyItem item : anomalies) {
                typeCount.merge(item.getType(), 1, Integer::sum);
            }
            
            for (Map.Entry<String, Integer> entry : typeCount.entrySet()) {
                String typeName = AnomalyDetector.getAnomalyTypeName(entry.getKey(), language);
                sb.append("- ").append(typeName).append(": ").append(entry.getValue()).append(" 个\n");
            }
            
            sb.append("\n详细异常列表：\n");
            int count = 0;
            for (AnomalyItem item : anomalies) {
                // count is tested before it is incremented, so the eleventh item adds the tail
                // line instead of itself. Example: 14 items list ten and then … 还有 4 个异常.
                if (count++ >= 10) {
                    sb.append("... 还有 ").append(anomalies.size() - 10).append(" 个异常\n");
                    break;
                }
                // Each line shows the cell address and localized type; a null original value is
                // printed as (空).
                sb.append("  - 单元格 ").append(item.getCellAddress())
                  .append(" (").append(AnomalyDetector.getAnomalyTypeName(item.getType(), language))
                  .append("): ").append(item.getOriginalValue() != null ? item.getOriginalValue() : "(空)")
                  .append("\n");
            }
            
            sb.append("\n请分析这些异常并提供：\n");
            sb.append("1. 每种异常类型的最佳处理方式建议\n");
            sb.append("2. 对于异常值，建议使用什么值替换（如中位数、平均值或特定值）\n");
            sb.append("3. 对于缺失值，建议如何填充\n");
            sb.append("4. 整体数据质量改进建议\n\n");
            sb.append("请用简洁的中文回答。");
            
            // 调用AI获取建议
            String systemPrompt = promptTemplate.getSystemPrompt(language);
            AIResponse response = aiService.chat(systemPrompt, sb.toString());
            
            // A failed reply falls back to the fixed suggestion text for the language.
            if (response.isSuccess()) {
                return response.getContent();
            } else {
                return getDefaultProcessingSuggestion(typeCount, language);
            }
            
        } catch (Exception e) {
            logger.error("Error getting AI suggestion", e);
            return getDefaultProcessingSuggestion(new HashMap<>(), language);
        }
    }
    
    /**
     * 使用AI建议处理异常
     * @param file 原始文件
     * @param anomalies 异常列表
     * @param aiSuggestion AI建议
     * @param processMode 处理模式
     * @param language 语言
     * @return 处理结果
     */
    public ProcessResult processAnomaliesWithAI(MultipartFile file, List<AnomalyItem> anomalies,
                                                 String aiSuggestion, String processMode, String language) {
        // Anything other than remove or fill, null included, becomes fix, so later switches only
        // ever see these three modes.
        processMode = normalizeProcessMode(processMode);
        logger.info("Processing {} anomalies with AI guidance, mode: {}", anomalies.size(), processMode);
        
        ProcessResult result = new ProcessResult();
        int processedCount = 0;
        int fixedCount = 0;
        int removedCount = 0;
        int filledCount = 0;
        
        Workbook workbook = null;
        
        try (InputStream is = file.getInputStream()) {
            workbook = WorkbookFactory.create(is);
            Sheet sheet = workbook.getSheetAt(0);
            
            // 构建列名到列索引的映射
            Map<String, Integer> columnIndexMap = buildColumnIndexMap(sheet);
            
            // 解析AI建议，提取处理策略
            Map<String, String> typeProcessMap = parseAIProcessingStrategy(aiSuggestion);
            
            // Per-type strategies come from keyword matches on the suggestion text; see
            // parseAIProcessingStrategy.
            for (AnomalyItem anomaly : anomalies) {
                int rowIndex = anomaly.getRow() - 1; // 转换为0-based索引
                String columnName = anomaly.getColumn();
                
                int colIndex;
                if (columnIndexMap.containsKey(columnName)) {
                    colIndex = columnIndexMap.get(columnName);
                } else if (isWholeRow(columnName)) {
                    colIndex = -1;
                } else {
                    continue;
                }
                
                Row row = sheet.getRow(rowIndex);
                if (row == null) continue;
                
                // As in processAnomalies, an absent cell is created blank so that a missing value
                // can be written into it.
                Cell cell = colIndex < 0 ? null : row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                
                // 使用AI建议的处理策略
                String processStrategy = resolveAIProcessStrategy(
                        anomaly.getType(),
                        typeProcessMap.getOrDefault(anomaly.getType(), "median"),
                        processMode
                );
                
                // The mode overrides the AI choice: remove blanks every type, fill writes the
                // column mean but marks duplicates, and only fix uses the parsed strategy, median
                // when the type has no entry.
                boolean processed = colIndex < 0
                        ? processRowCells(row, c -> processCellWithAI(c, anomaly, processStrategy, aiSuggestion, language))
                        : processCellWithAI(cell, anomaly, processStrategy, aiSuggestion, language);
                if (processed) {
                    processedCount++;
                    // With the mode normalized, default here means fix.
                    switch (processMode) {
                        case "remove":
                            removedCount++;
                            break;
                        case "fill":
                            filledCount++;
                            break;
                        default:
                            fixedCount++;
                            break;
                    }
                }
            }
            
            result.setProcessedCount(processedCount);
            result.setFixedCount(fixedCount);
            result.setRemovedCount(removedCount);
            result.setFilledCount(filledCount);
            // As in processAnomalies, the result now owns the workbook and the caller must close
            // it.
            result.setWorkbook(workbook);
            workbook = null;
            
            // 生成处理消息
            String message = language.equals("en") 
                ? "Successfully processed " + processedCount + " anomalies with AI guidance" 
                : "成功处理 " + processedCount + " 个异常（AI辅助处理）";
            result.setMessage(message);
            
        } catch (Exception e) {
            logger.error("Error processing anomalies with AI", e);
            result.setMessage("Error: " + e.getMessage());
        } finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception e) {
                    logger.warn("Error closing workbook after AI anomaly processing failure", e);
                }
            }
        }
        
        return result;
    }

    /**
     * Case-insensitive; mark is not among the modes kept, so a mark request runs as fix.
     */
    private String normalizeProcessMode(String processMode) {
        if ("remove".equalsIgnoreCase(processMode)) {
            return "remove";
        }
        if ("fill".equalsIgnoreCase(processMode)) {
            return "fill";
        }
        return "fix";
    }

    /**
     * Example: a duplicate in fill mode resolves to mark, an outlier in fill mode to mean, and any
     * type in fix mode to the parsed aiStrategy.
     */
    private String resolveAIProcessStrategy(String anomalyType, String aiStrategy, String processMode) {
        switch (processMode) {
            case "remove":
                return "remove";
            case "fill":
                if ("duplicate".equals(anomalyType)) {
                    return "mark";
                }
                return "mean";
            default:
                return aiStrategy;
        }
    }
    
    /**
     * A null or empty suggestion gives outlier median, duplicate remove and missing mean.
     * Otherwise each type takes the first keyword group found, checked in a fixed priority order.
     */
    private Map<String, String> parseAIProcessingStrategy(String aiSuggestion) {
        Map<String, String> strategyMap = new HashMap<>();
        
        if (aiSuggestion == null || aiSuggestion.isEmpty()) {
            strategyMap.put("outlier", "median");
            strategyMap.put("duplicate", "remove");
            strategyMap.put("missing", "mean");
            return strategyMap;
        }
        
        // Uses the default locale; the Chinese keywords are unaffected by case.
        String lowerSuggestion = aiSuggestion.toLowerCase();
        
        // 解析AI建议中的关键词
        // 异常值处理策略
        if (lowerSuggestion.contains("中位数") || lowerSuggestion.contains("median")) {
            // median is checked before mean, so a reply naming both picks median. Matches are
            // plain substrings, so mean is also found inside a longer English word that contains
            // it.
            strategyMap.put("outlier", "median");
        } else if (lowerSuggestion.contains("平均值") || lowerSuggestion.contains("mean")) {
            strategyMap.put("outlier", "mean");
        } else if (lowerSuggestion.contains("删除") || lowerSuggestion.contains("remove")) {
            strategyMap.put("outlier", "remove");
        } else {
            strategyMap.put("outlier", "median"); // 默认
        }
        
        // 重复值处理策略
        if (lowerSuggestion.contains("删除重复") || lowerSuggestion.contains("去重")) {
            // Only the two Chinese phrases switch duplicates to remove; a reply without them
            // leaves duplicates marked.
            strategyMap.put("duplicate", "remove");
        } else {
            strategyMap.put("duplicate", "mark");
        }
        
        // 缺失值处理策略
        if (lowerSuggestion.contains("平均值填充") || lowerSuggestion.contains("均值填充")) {
            // Missing values fall back to mean when no fill phrase is found.
            strategyMap.put("missing", "mean");
        } else if (lowerSuggestion.contains("中位数填充")) {
            strategyMap.put("missing", "median");
        } else if (lowerSuggestion.contains("众数") || lowerSuggestion.contains("最频繁")) {
            strategyMap.put("missing", "mode");
        } else {
            strategyMap.put("missing", "mean");
        }
        
        return strategyMap;
    }
    
    /**
     * Routes by item type; the strategy string alone decides the edit. Exceptions are logged and
     * counted as not processed, so one bad cell does not stop the loop.
     */
    private boolean processCellWithAI(Cell cell, AnomalyItem anomaly, String strategy, 
                                       String aiSuggestion, String language) {
        try {
            switch (anomaly.getType()) {
                case "outlier":
                    return processOutlierWithStrategy(cell, strategy, language);
                case "duplicate":
                    return processDuplicateWithStrategy(cell, strategy, language);
                case "missing":
                    return processMissingWithStrategy(cell, strategy, language);
                default:
                    return false;
            }
        } catch (Exception e) {
            logger.error("Error processing cell with AI", e);
            return false;
        }
    }
    
    /**
     * Each numeric strategy computes the statistic before clearing, so the outlier itself is part
     * of the median or mean; an unknown strategy also writes the median.
     */
    private boolean processOutlierWithStrategy(Cell cell, String strategy, String language) {
        switch (strategy) {
            case "median":
                double median = calculateMedian(cell.getSheet(), cell.getColumnIndex());
                // Clearing before writing drops earlier content such as a formula, so the cell
                // ends up holding only the new value.
                cell.setBlank();
                cell.setCellValue(median);
                return true;
            case "mean":
                double mean = calculateMean(cell.getSheet(), cell.getColumnIndex());
                cell.setBlank();
                cell.setCellValue(mean);
                return true;
            case "remove":
                cell.setBlank();
                return true;
            default:
                double defaultMedian = calculateMedian(cell.getSheet(), cell.getColumnIndex());
                cell.setBlank();
                cell.setCellValue(defaultMedian);
                return true;
        }
    }
    
    /**
     * mark puts [重复] in front of the cell's display text, turning 42 into the string [重复]42;
     * remove and any other strategy blank the cell.
     */
    private boolean processDuplicateWithStrategy(Cell cell, String strategy, String language) {
        switch (strategy) {
            case "remove":
                cell.setBlank();
                return true;
            case "mark":
                String originalValue = getCellValueAsString(cell);
                cell.setBlank();
                cell.setCellValue("[重复]" + (originalValue != null ? originalValue : ""));
                return true;
            default:
                cell.setBlank();
                return true;
        }
    }
    
    /**
     * The target cell is blank, not NUMERIC, so the filled value comes only from the other numeric
     * cells, and 0 is written when there are none; mode writes the most frequent text in the
     * column.
     */
    private boolean processMissingWithStrategy(Cell cell, String strategy, String language) {
        switch (strategy) {
            case "mean":
                double mean = calculateMean(cell.getSheet(), cell.getColumnIndex());
                cell.setBlank();
                cell.setCellValue(mean);
                return true;
            case "median":
                double median = calculateMedian(cell.getSheet(), cell.getColumnIndex());
                cell.setBlank();
                cell.setCellValue(median);
                return true;
            case "mode":
                String mode = calculateMode(cell.getSheet(), cell.getColumnIndex());
                cell.setBlank();
                cell.setCellValue(mode);
                return true;
            case "mark":
                cell.setBlank();
                cell.setCellValue("[缺失]");
                return true;
            default:
                double defaultMean = calculateMean(cell.getSheet(), cell.getColumnIndex());
                cell.setBlank();
                cell.setCellValue(defaultMean);
                return true;
        }
    }
    
    /**
     * Counts non-blank display texts from sheet row index 1 down, so the first sheet row is never
     * counted. Ties go to the entry HashMap iteration meets first, which is not specified; an
     * empty column gives an empty string.
     */
    private String calculateMode(Sheet sheet, int columnIndex) {
        Map<String, Integer> frequency = new HashMap<>();
        
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                Cell cell = row.getCell(columnIndex);
                if (cell != null) {
                    String value = getCellValueAsString(cell);
                    if (value != null && !value.isEmpty()) {
                        frequency.merge(value, 1, Integer::sum);
                    }
                }
            }
        }
        
        return frequency.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse("");
    }
    
    /**
     * getLastCellNum is -1 for a row with no cells, hence the > 0 test; the result is the largest
     * width found, or 0 for a null or empty sheet.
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

    /**
     * Returns null when there are no columns or every row is blank.
     */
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
     * Counts from the sheet's first row, so a header row is included in the total.
     */
    private int countNonEmptyRows(Sheet sheet, int columnCount) {
        if (sheet == null || columnCount <= 0) {
            return 0;
        }

        int count = 0;
        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null && !isEmptyRow(row, columnCount)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A row is empty when none of its first columnCount cells has display text; text cells are
     * trimmed first, so spaces alone count as blank.
     */
    private boolean isEmptyRow(Row row, int columnCount) {
        for (int i = 0; i < columnCount; i++) {
            if (!getCellValueAsString(row.getCell(i)).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A tie counts as a header. Example: Name, Age, Score gives 3 text and 0 numeric, a header;
     * Alice, 30, 88 gives 1 and 2, data; Alice, 30 gives 1 and 1, a header.
     */
    private boolean looksLikeHeaderRow(Row row, int columnCount) {
        int textCount = 0;
        int numericCount = 0;
        for (int i = 0; i < columnCount; i++) {
            String value = getCellValueAsString(row.getCell(i));
            if (value.isEmpty()) {
                continue;
            }
            if (parseNumber(value) == null) {
                textCount++;
            } else {
                numericCount++;
            }
        }
        return textCount > 0 && textCount >= numericCount;
    }

    /**
     * A blank header cell takes its letter, so a blank cell in the third column is named C; a
     * repeat of Price in column B becomes Price_B.
     */
    private List<String> readColumnNames(Row headerRow, int columnCount) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            String value = getCellValueAsString(headerRow.getCell(i));
            String name = value.isEmpty() ? excelColumnName(i) : value;
            // A repeated name gets the column letter appended so each column keeps its own lists.
            names.add(names.contains(name) ? name + "_" + excelColumnName(i) : name);
        }
        return names;
    }

    /**
     * Always returns exactly columnCount entries, with empty strings for absent cells, which keeps
     * every row aligned with the column names.
     */
    private List<String> readRowValues(Row row, int columnCount) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            values.add(getCellValueAsString(row.getCell(i)));
        }
        return values;
    }

    private List<String> buildDefaultColumnNames(int columnCount) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            names.add(excelColumnName(i));
        }
        return names;
    }

    /**
     * Letters count from 1 with no zero digit. Trace for 27: index 28 gives remainder 1, B, then
     * index 1 gives remainder 0, A, so the name is AB; 0 gives A and 25 gives Z.
     */
    private String excelColumnName(int zeroBasedIndex) {
        StringBuilder name = new StringBuilder();
        for (int index = zeroBasedIndex + 1; index > 0; index = (index - 1) / 26) {
            int remainder = (index - 1) % 26;
            name.insert(0, (char) ('A' + remainder));
        }
        return name.toString();
    }

    /**
     * Strips ASCII and full-width commas, yuan and dollar signs and percent signs, then parses:
     * 1,234.5 gives 1234.5 and 12% gives 12.0, not 0.12. Text that still fails to parse gives
     * null.
     */
    private Double parseNumber(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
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
     * 构建列名到列索引的映射
     */
    private Map<String, Integer> buildColumnIndexMap(Sheet sheet) {
        Map<String, Integer> map = new HashMap<>();
        // Column names are read as detection reads them: from the first non-blank row when it
        // looks like a header, else the letter names. An anomaly whose column text is not a key
        // here is skipped; whole-row duplicates are handled by the callers.
        int columnCount = determineColumnCount(sheet);
        Row headerRow = findFirstNonEmptyRow(sheet, columnCount);
        List<String> names = headerRow != null && looksLikeHeaderRow(headerRow, columnCount)
                ? readColumnNames(headerRow, columnCount) : buildDefaultColumnNames(columnCount);
        for (int i = 0; i < names.size(); i++) {
            // When names repeat, the later index wins.
            map.put(names.get(i), i);
        }
        return map;
    }

    /**
     * Whole-row duplicates carry the column text "Entire row" or "整行" (see detectDuplicateRows).
     */
    private boolean isWholeRow(String columnName) {
        return "Entire row".equals(columnName) || "整行".equals(columnName);
    }

    /**
     * Applies a whole-row anomaly to each cell of its row; true when any cell was processed.
     */
    private boolean processRowCells(Row row, java.util.function.Predicate<Cell> action) {
        boolean processed = false;
        for (Cell cell : row) {
            // |= is used instead of || so every cell is visited even after one succeeds; the
            // for-each walks only cells that exist in the row, so never-created cells are left as
            // they are.
            processed |= action.test(cell);
        }
        return processed;
    }
    
    /**
     * 处理单个单元格
     */
    private boolean processCell(Cell cell, AnomalyItem anomaly, String processMode, String language) {
        // The mode itself picks the edit here; a type and mode pair with no rule returns false, so
        // it is not counted, and exceptions are logged and also return false.
        try {
            switch (anomaly.getType()) {
                case "outlier":
                    return processOutlier(cell, processMode, language);
                case "duplicate":
                    return processDuplicate(cell, processMode, language);
                case "missing":
                    return processMissing(cell, processMode, language);
                default:
                    return false;
            }
        } catch (Exception e) {
            logger.error("Error processing cell", e);
            return false;
        }
    }
    
    /**
     * fix writes the column median, fill the mean, and remove blanks the cell; any other mode,
     * mark included, leaves an outlier unchanged.
     */
    private boolean processOutlier(Cell cell, String processMode, String language) {
        switch (processMode) {
            case "fix":
                double median = calculateMedian(cell.getSheet(), cell.getColumnIndex());
                cell.setBlank();
                cell.setCellValue(median);
                return true;
            case "remove":
                cell.setBlank();
                return true;
            case "fill":
                double mean = calculateMean(cell.getSheet(), cell.getColumnIndex());
                cell.setBlank();
                cell.setCellValue(mean);
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Only remove and mark act on duplicates; for a whole-row item each present cell of the row
     * gets the same treatment.
     */
    private boolean processDuplicate(Cell cell, String processMode, String language) {
        switch (processMode) {
            case "remove":
                cell.setBlank();
                return true;
            case "mark":
                String originalValue = getCellValueAsString(cell);
                cell.setBlank();
                cell.setCellValue("[重复]" + originalValue);
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Only fill and mark act on missing cells; fix and remove leave them unchanged.
     */
    private boolean processMissing(Cell cell, String processMode, String language) {
        switch (processMode) {
            case "fill":
                double mean = calculateMean(cell.getSheet(), cell.getColumnIndex());
                cell.setBlank();
                cell.setCellValue(mean);
                return true;
            case "mark":
                cell.setBlank();
                cell.setCellValue("[缺失]");
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Reads from sheet index 1, so the first sheet row is never included, and only NUMERIC cells
     * count; numbers stored as text and formula cells are skipped. Example: 3, 1, 4, 2 sort to 1,
     * 2, 3, 4 and give (2 + 3) / 2 = 2.5; five values give the third after sorting.
     */
    private double calculateMedian(Sheet sheet, int columnIndex) {
        List<Double> values = new ArrayList<>();
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                Cell cell = row.getCell(columnIndex);
                if (cell != null && cell.getCellType() == CellType.NUMERIC) {
                    values.add(cell.getNumericCellValue());
                }
            }
        }
        // A column with no numeric cells gives 0, which the caller then writes into the cell.
        if (values.isEmpty()) return 0;
        Collections.sort(values);
        int size = values.size();
        if (size % 2 == 0) {
            return (values.get(size / 2 - 1) + values.get(size / 2)) / 2.0;
        } else {
            return values.get(size / 2);
        }
    }
    
    /**
     * Same rows and cell types as calculateMedian. Example: numeric cells 2, 4 and 9 give 15 / 3 =
     * 5.0; no numeric cells give 0.
     */
    private double calculateMean(Sheet sheet, int columnIndex) {
        double sum = 0;
        int count = 0;
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                Cell cell = row.getCell(columnIndex);
                if (cell != null && cell.getCellType() == CellType.NUMERIC) {
                    sum += cell.getNumericCellValue();
                    count++;
                }
            }
        }
        return count > 0 ? sum / count : 0;
    }
    
    /**
     * Fixed per-language text; only en, checked case-insensitively, selects English.
     */
    private String getDefaultProcessingSuggestion(Map<String, Integer> typeCount, String language) {
        if ("en".equalsIgnoreCase(language)) {
            return "Based on the detected anomalies, here are the recommended actions:\n\n" +
                   "1. For outliers: Replace with median or mean value\n" +
                   "2. For duplicates: Remove duplicate rows\n" +
                   "3. For missing values: Fill with mean or most frequent value\n\n" +
                   "Please review each anomaly and choose the appropriate action.";
        }
        return "根据检测到的异常，建议采取以下措施：\n\n" +
               "1. 对于异常值：用中位数或平均值替换\n" +
               "2. 对于重复数据：删除重复行\n" +
               "3. 对于缺失值：用平均值或最频繁值填充\n\n" +
               "请检查每个异常并选择适当的处理方式。";
    }

    /**
     * sheetRowIndex is the 0-based sheet row, which becomes the 1-based row in reports; values
     * holds the row's display texts, one per column, used for whole-row keys and previews.
     */
    private static class RowSnapshot {
        private final int sheetRowIndex;
        private final List<String> values;

        private RowSnapshot(int sheetRowIndex, List<String> values) {
            this.sheetRowIndex = sheetRowIndex;
            this.values = values;
        }
    }
}
