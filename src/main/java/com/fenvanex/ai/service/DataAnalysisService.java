/*
 * Reads an uploaded spreadsheet's first sheet, with row 0 as the header, in two separate flows.
 * analyzeExcel profiles each column through analyzeColumn, turns each profile into issues with
 * detectIssues, then scores the sheet with calculateQualityScore, which reads the column and issue
 * lists already stored on the result. applyFixes takes a list of fix maps and classifies each with
 * fixKind. It edits the workbook in place by filling blanks, trimming text, replacing outliers or
 * removing duplicate rows, and returns the workbook still open. Both flows read cell contents as
 * text through getCellValue.
 */
package com.fenvanex.ai.service;

import com.fenvanex.ai.detector.AnomalyDetector;
import com.fenvanex.ai.model.anomaly.ProcessResult;
import com.fenvanex.ai.model.clean.ColumnAnalysis;
import com.fenvanex.ai.model.clean.DataAnalysisResult;
import com.fenvanex.ai.model.clean.DataIssue;
import com.fenvanex.ai.model.clean.DataQualityScore;
import com.fenvanex.ai.model.clean.FixSuggestion;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据分析服务
 * 用于分析Excel数据质量和智能识别问题
 */
@Service
public class DataAnalysisService {
    
    private static final Logger logger = LoggerFactory.getLogger(DataAnalysisService.class);
    
    /**
     * 分析Excel文件数据
     */
    public DataAnalysisResult analyzeExcel(MultipartFile file) throws Exception {
        DataAnalysisResult result = new DataAnalysisResult();
        
        // The workbook is closed when this block exits, unlike in applyFixes, so the result
        // carries only values taken from it.
        try (InputStream is = file.getInputStream();
             Workbook workbook = WorkbookFactory.create(is)) {
            
            Sheet sheet = workbook.getSheetAt(0); // 默认第一个sheet
            // getLastRowNum is the zero-based index of the last row. With the header at row 0, it
            // counts the rows below the header, including empty gaps, and a sheet with only a
            // header gives 0.
            result.setTotalRows(sheet.getLastRowNum());
            
            Row headerRow = sheet.getRow(0);
            if (headerRow == null) {
                throw new Exception("Excel文件没有表头");
            }
            
            // getLastCellNum is one past the last cell index, so a header with cells in A and C
            // gives 3 columns, and column B is analysed with a null name. A header row with no
            // cells gives -1, and no column is analysed.
            int columnCount = headerRow.getLastCellNum();
            result.setTotalColumns(columnCount);
            
            // 分析每一列
            List<ColumnAnalysis> columnAnalyses = new ArrayList<>();
            List<DataIssue> issues = new ArrayList<>();
            
            for (int col = 0; col < columnCount; col++) {
                String columnName = getCellValue(headerRow.getCell(col));
                ColumnAnalysis columnAnalysis = analyzeColumn(sheet, col, columnName);
                columnAnalyses.add(columnAnalysis);
                
                // 检测问题
                List<DataIssue> columnIssues = detectIssues(columnAnalysis, col, sheet.getLastRowNum());
                issues.addAll(columnIssues);
            }
            
            result.setColumns(columnAnalyses);
            result.setIssues(issues);
            // Scoring comes last because it reads the columns and issues just stored on result.
            result.setQualityScore(calculateQualityScore(result, sheet.getLastRowNum()));
        }
        
        return result;
    }
    
    /**
     * 分析单列数据
     */
    private ColumnAnalysis analyzeColumn(Sheet sheet, int colIndex, String columnName) {
        // Scans rows 1 to the last row. It counts a missing row, or an empty or null cell value,
        // as a null. It collects distinct values, the first five non-empty values as samples, and
        // every value that parses as a double.
        ColumnAnalysis analysis = new ColumnAnalysis();
        analysis.setName(columnName);
        
        Set<String> uniqueValues = new HashSet<>();
        int nullCount = 0;
        int totalValues = 0;
        List<String> sampleValues = new ArrayList<>();
        List<Double> numericValues = new ArrayList<>();
        
        // 遍历所有数据行
        for (int row = 1; row <= sheet.getLastRowNum(); row++) {
            Row currentRow = sheet.getRow(row);
            // A row absent from the sheet still counts as a null here, so the null count lines up
            // with the row total used by detectIssues.
            if (currentRow == null) {
                nullCount++;
                totalValues++;
                continue;
            }
            
            Cell cell = currentRow.getCell(colIndex);
            String value = getCellValue(cell);
            
            if (value == null || value.isEmpty()) {
                nullCount++;
            } else {
                uniqueValues.add(value);
                
                // 收集样本值（前5个）
                if (sampleValues.size() < 5) {
                    sampleValues.add(value);
                }
                
                // 尝试解析为数字
                try {
                    // Numeric cells arrive as Java double text such as "42.0". Formula cells
                    // arrive as their formula text, which does not parse.
                    double numValue = Double.parseDouble(value);
                    numericValues.add(numValue);
                } catch (NumberFormatException e) {
                    // 不是数字，忽略
                }
            }
            totalValues++;
        }
        
        analysis.setNullCount(nullCount);
        analysis.setUniqueCount(uniqueValues.size());
        analysis.setSampleValues(sampleValues);
        
        // 判断数据类型
        if (!numericValues.isEmpty()) {
            analysis.setType("number");
            Map<String, Object> stats = new HashMap<>();
            stats.put("min", Collections.min(numericValues));
            stats.put("max", Collections.max(numericValues));
            stats.put("avg", numericValues.stream().mapToDouble(Double::doubleValue).average().orElse(0));
            stats.put("count", numericValues.size());
            // 供异常值检测计算标准差
            stats.put("values", numericValues);
            analysis.setStatistics(stats);
        } else {
            analysis.setType("string");
        }
        
        return analysis;
    }
    
    /**
     * 检测数据问题
     */
    private List<DataIssue> detectIssues(ColumnAnalysis column, int colIndex, int totalRows) {
        List<DataIssue> issues = new ArrayList<>();
        
        // totalRows is the last row index passed from analyzeExcel. A value of 0 means no data
        // rows, and returning here also avoids the division below.
        if (totalRows == 0) {
            return issues;
        }
        
        // 检测空值问题
        double nullRatio = (double) column.getNullCount() / totalRows;
        // Example: 10 data rows with 4 nulls give 0.4, which is above 0.3, so the description
        // shows 40.0%. Exactly 3 nulls in 10 rows is not flagged.
        if (nullRatio > 0.3) {
            DataIssue issue = new DataIssue();
            issue.setType("missing_values");
            issue.setColumn(column.getName());
            issue.setSeverity("high");
            issue.setDescription("列 " + column.getName() + " 缺失值比例过高: " + 
                String.format("%.1f", nullRatio * 100) + "%");
            
            FixSuggestion fix = new FixSuggestion();
            fix.setAction("fill_nulls");
            fix.setDescription("使用均值/中位数填充缺失值");
            fix.setConfidence(80);
            issue.setFix(fix);
            
            issues.add(issue);
        }
        
        // 检测数字列：异常值检测
        if (column.getType().equals("number") && column.getStatistics() != null) {
            Map<String, Object> stats = column.getStatistics();
            // analyzeColumn stores avg, min and max as boxed doubles, so these casts hold for the
            // columns it typed number.
            Double avg = (Double) stats.get("avg");
            Double min = (Double) stats.get("min");
            Double max = (Double) stats.get("max");
            
            if (avg != null && min != null && max != null) {
                // 简单的异常值检测
                double stdDev = calculateStdDev((List<Double>) column.getStatistics().get("values"));
                // Example: the values 1, 1 and 10 have mean 4 and a population deviation of about
                // 4.24. That exceeds 4 * 0.5 = 2, so the column is flagged.
                if (stdDev > avg * 0.5) { // 如果标准差超过均值50%，可能有异常值
                    DataIssue issue = new DataIssue();
                    issue.setType("outliers");
                    issue.setColumn(column.getName());
                    issue.setSeverity("medium");
                    issue.setDescription("列 " + column.getName() + " 存在可能的异常值");
                    
                    FixSuggestion fix = new FixSuggestion();
                    fix.setAction("remove_outliers");
                    fix.setDescription("识别并处理异常值");
                    fix.setConfidence(70);
                    issue.setFix(fix);
                    
                    issues.add(issue);
                }
            }
        }
        
        return issues;
    }
    
    /**
     * 计算标准差
     */
    private double calculateStdDev(List<Double> values) {
        if (values == null || values.isEmpty()) {
            return 0;
        }
        
        // Uses the population form, dividing by n. The values 2 and 4 give mean 3, variance 1 and
        // deviation 1, and a null or empty list gives 0.
        double avg = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double variance = values.stream()
            .mapToDouble(v -> Math.pow(v - avg, 2))
            .average()
            .orElse(0);
        
        return Math.sqrt(variance);
    }
    
    /**
     * 计算数据质量评分
     */
    private DataQualityScore calculateQualityScore(DataAnalysisResult result, int totalRows) {
        DataQualityScore score = new DataQualityScore();
        
        // With no data rows the score is all zeros, and nothing is divided by zero.
        if (totalRows == 0) {
            score.setOverall(0);
            score.setCompleteness(0);
            score.setConsistency(0);
            score.setValidity(0);
            return score;
        }
        
        // 计算完整性（缺失值越少越好）
        int totalNulls = result.getColumns().stream()
            .mapToInt(col -> col.getNullCount())
            .sum();
        // Completeness is based on nulls over all cells. For example, 10 rows by 3 columns with 6
        // nulls gives 100 * (1 - 6/30) = 80.
        score.setCompleteness(100 * (1 - (double) totalNulls / (totalRows * result.getTotalColumns())));
        
        // 计算一致性（问题越少越好）
        long issueCount = result.getIssues().size();
        // Each issue costs 5 points, floored at 0, so 20 or more issues give 0.
        score.setConsistency(Math.max(0, 100 - issueCount * 5));
        
        // 计算有效性（基于问题严重性）
        long highSeverityCount = result.getIssues().stream()
            .filter(i -> "high".equals(i.getSeverity()))
            .count();
        // Only high-severity issues cost 10 points each here, and detectIssues raises those only
        // for missing values.
        score.setValidity(Math.max(0, 100 - highSeverityCount * 10));
        
        // 总体评分
        score.setOverall((score.getCompleteness() + score.getConsistency() + score.getValidity()) / 3);
        
        return score;
    }
    
    /**
     * 按 /suggestions 给出的修复建议（column、action、value、rows）修复第一个工作表。
     * 动作按关键字识别（先看 action，再看 issue）：删除重复行、填充缺失值、处理异常值（IQR）、统一格式（去除首尾空白）。
     * rows 为 1 起的 Excel 行号，为空时作用于整列；value 为均值/中位数/众数或具体值，为空时数值列用均值，文本列用众数。
     * 返回的工作簿由调用方关闭。
     */
    public ProcessResult applyFixes(MultipartFile file, List<Map<String, Object>> fixes) throws Exception {
        Workbook workbook;
        // The input stream is closed right after parsing. The workbook stays open and is handed
        // back in the result, and it is closed here only on the missing-header error.
        try (InputStream is = file.getInputStream()) {
            workbook = WorkbookFactory.create(is);
        }
        Sheet sheet = workbook.getSheetAt(0);
        Row headerRow = sheet.getRow(0);
        if (headerRow == null) {
            workbook.close();
            throw new Exception("Excel文件没有表头");
        }
        ProcessResult result = new ProcessResult();
        // Fixes run in list order on the same sheet. After a duplicate removal shifts rows up, row
        // numbers in later fixes refer to the shifted layout.
        for (Map<String, Object> fix : fixes) {
            String kind = fixKind(Objects.toString(fix.get("action"), ""));
            // The action text is classified first, and the issue text is tried only when the
            // action matches no keyword. A missing key becomes an empty string, which matches
            // nothing.
            kind = kind != null ? kind : fixKind(Objects.toString(fix.get("issue"), ""));
            int col = -1;
            // Each header cell is compared exactly with the trimmed column name. The loop does not
            // stop at the first match, so with repeated header names the last one wins, and -1
            // means no match.
            for (int i = 0; i < headerRow.getLastCellNum(); i++) {
                if (String.valueOf(fix.get("column")).trim().equals(getCellValue(headerRow.getCell(i)))) {
                    col = i;
                }
            }
            Set<Integer> rows = new HashSet<>();
            // Row numbers are 1-based Excel rows turned into 0-based sheet indices, so row 5
            // selects index 4. Non-numeric entries are dropped, and an empty set means every row.
            if (fix.get("rows") instanceof List) {
                for (Object r : (List<?>) fix.get("rows")) {
                    if (r instanceof Number) {
                        rows.add(((Number) r).intValue() - 1);
                    }
                }
            }
            // Duplicate removal runs before the column check. An unknown or absent column (-1)
            // makes it compare whole rows, and the rows filter is not applied.
            if ("duplicate".equals(kind)) {
                result.setRemovedCount(result.getRemovedCount() + removeDuplicateRows(sheet, col));
                continue;
            }
            if (kind == null || col < 0) {
                continue;
            }
            // Maps each row index whose value parses as a number to that value, in ascending row
            // order. A missing cell makes Double.parseDouble throw NullPointerException, which is
            // caught.
            Map<Integer, Double> numbers = new java.util.LinkedHashMap<>();
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String value = row == null ? null : getCellValue(row.getCell(col));
                try {
                    numbers.put(r, Double.parseDouble(value));
                } catch (NullPointerException | NumberFormatException e) {
                    // 不是数字
                }
            }
            // numberRows has the same key order as numbers.values(), so a position in the value
            // list maps back to its row index.
            List<Integer> numberRows = new ArrayList<>(numbers.keySet());
            if ("outlier".equals(kind)) {
                String action = String.valueOf(fix.get("action")).toLowerCase(Locale.ROOT);
                // An action that mentions remove or 删除 clears the outlier cells. Otherwise they
                // are overwritten with the replacement, which defaults to the median.
                boolean remove = action.contains("remove") || action.contains("删除");
                Object replacement = fillValue(sheet, col, numbers, fix.get("value"), "median");
                // Each returned index is treated as a position in the value list and mapped to its
                // row through numberRows. That row and cell exist because the value was read from
                // them.
                for (int index : AnomalyDetector.detectByIQR(new ArrayList<>(numbers.values()), 1.5)) {
                    int r = numberRows.get(index);
                    if (rows.isEmpty() || rows.contains(r)) {
                        setValue(sheet.getRow(r).getCell(col), remove ? null : replacement);
                        result.setFixedCount(result.getFixedCount() + 1);
                    }
                }
                continue;
            }
            // The fill value is computed once, before any cell changes. For numeric columns it
            // defaults to the mean.
            Object fillValue = "fill".equals(kind) ? fillValue(sheet, col, numbers, fix.get("value"), "mean") : null;
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // Rows missing from the sheet are skipped, so a fill never creates new rows.
                if (row == null || !(rows.isEmpty() || rows.contains(r))) {
                    continue;
                }
                String value = getCellValue(row.getCell(col));
                if ("fill".equals(kind) && (value == null || value.trim().isEmpty())) {
                    // CREATE_NULL_AS_BLANK creates the cell when it is absent, so a missing cell
                    // in an existing row can be filled.
                    setValue(row.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK), fillValue);
                    result.setFilledCount(result.getFilledCount() + 1);
                } else if ("format".equals(kind) && value != null && row.getCell(col).getCellType() == CellType.STRING
                        && !value.equals(value.trim())) {
                    // Reached only for string cells whose text changes when trimmed. setBlank
                    // clears the cell before the trimmed text is written.
                    row.getCell(col).setBlank();
                    row.getCell(col).setCellValue(value.trim());
                    result.setFixedCount(result.getFixedCount() + 1);
                }
            }
        }
        // processedCount is the sum of the three per-kind counters over all fixes.
        result.setProcessedCount(result.getFixedCount() + result.getFilledCount() + result.getRemovedCount());
        result.setWorkbook(workbook);
        return result;
    }

    /**
     * Maps free text to one of four kinds by case-insensitive keywords. The checks run in a fixed
     * order and the first match wins: "fill_nulls" gives fill and "remove_outliers" gives outlier,
     * while text naming both duplicates and nulls gives duplicate. No match returns null.
     */
    private String fixKind(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("duplicate") || lower.contains("重复")) {
            return "duplicate";
        }
        if (lower.contains("fill") || lower.contains("missing") || lower.contains("null") || lower.contains("填充")
                || lower.contains("缺失")) {
            return "fill";
        }
        if (lower.contains("outlier") || lower.contains("异常")) {
            return "outlier";
        }
        if (lower.contains("format") || lower.contains("trim") || lower.contains("格式") || lower.contains("空格")) {
            return "format";
        }
        return null;
    }

    /**
     * 填充/替换值：value 提到均值、中位数、众数时按列计算（无数值时用众数），为空时用 defaultStat，否则用 value 本身。
     */
    private Object fillValue(Sheet sheet, int col, Map<Integer, Double> numbers, Object value, String defaultStat) {
        String text = value == null ? "" : value.toString().trim();
        String lower = text.toLowerCase(Locale.ROOT);
        // The keyword checks run mean, then median, then mode. An empty value or "-" takes
        // defaultStat. Any other text is a literal, returned as a double when it parses ("0" gives
        // 0.0), otherwise as the trimmed text.
        String stat = lower.contains("mean") || lower.contains("average") || text.contains("均值") || text.contains("平均")
                ? "mean"
                : lower.contains("median") || text.contains("中位") ? "median"
                : lower.contains("mode") || text.contains("众数") ? "mode"
                : text.isEmpty() || "-".equals(text) ? defaultStat : null;
        if (stat == null) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                return text;
            }
        }
        // With no numeric values the column is treated as text, and the mode is used even when
        // mean or median was asked for.
        if (numbers.isEmpty() || "mode".equals(stat)) {
            Map<String, Integer> frequency = new java.util.LinkedHashMap<>();
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                String cellValue = sheet.getRow(r) == null ? null : getCellValue(sheet.getRow(r).getCell(col));
                if (cellValue != null && !cellValue.trim().isEmpty()) {
                    frequency.merge(cellValue, 1, Integer::sum);
                }
            }
            // Picks the most frequent non-blank cell text. Stream.max keeps the first of tied
            // entries, which in the LinkedHashMap is the earliest row, and no values gives an
            // empty string.
            String mode = frequency.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("");
            try {
                // For a numeric column, mode text such as "3.0" is returned as a double. Text that
                // does not parse is returned as it is.
                return numbers.isEmpty() ? mode : Double.valueOf(mode);
            } catch (NumberFormatException e) {
                return mode;
            }
        }
        List<Double> sorted = new ArrayList<>(numbers.values());
        Collections.sort(sorted);
        int n = sorted.size();
        // numbers is not empty here. An odd count takes the middle element, and the sorted values
        // 1, 3, 8, 20 give a median of (3 + 8) / 2 = 5.5.
        return "median".equals(stat) ? (n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2)
                : sorted.stream().mapToDouble(Double::doubleValue).average().orElse(0);
    }

    private void setValue(Cell cell, Object value) {
        // Blanking first drops the old value and type. A Double is written as a number and any
        // other object as its text. Null leaves the cell blank, which is how outlier removal
        // clears a cell.
        cell.setBlank();
        if (value instanceof Double) {
            cell.setCellValue((Double) value);
        } else if (value != null) {
            cell.setCellValue(value.toString());
        }
    }

    /**
     * 删除重复行，保留首次出现的行；column 为 -1 时比较整行，否则只比较该列。返回删除的行数。
     */
    private int removeDuplicateRows(Sheet sheet, int col) {
        Set<String> seen = new HashSet<>();
        List<Integer> duplicates = new ArrayList<>();
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            StringBuilder key = new StringBuilder();
            // When col is below 0 the key spans every cell up to the row's last cell; otherwise it
            // covers only cell col. Each value is trimmed and followed by the unit separator, so
            // "a","bc" and "ab","c" give different keys.
            for (int c = col < 0 ? 0 : col; c < (col < 0 ? row.getLastCellNum() : col + 1); c++) {
                String value = getCellValue(row.getCell(c));
                key.append(value == null ? "" : value.trim()).append('\u001f');
            }
            // Rows whose key values are all empty are never counted as duplicates. seen.add fails
            // only from the second occurrence on, so the first row is kept.
            if (!key.toString().replace("\u001f", "").isEmpty() && !seen.add(key.toString())) {
                duplicates.add(r);
            }
        }
        // Deleting from the bottom up keeps the indices of earlier duplicates valid. For
        // duplicates at 3 and 5, row 5 is removed first and the rows below it shift up, then row
        // 3.
        for (int i = duplicates.size() - 1; i >= 0; i--) {
            int r = duplicates.get(i);
            sheet.removeRow(sheet.getRow(r));
            // Rows below are shifted up by one to close the gap, and deleting the last row needs
            // no shift.
            if (r < sheet.getLastRowNum()) {
                sheet.shiftRows(r + 1, sheet.getLastRowNum(), -1);
            }
        }
        return duplicates.size();
    }

    /**
     * 获取单元格值
     */
    private String getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        
        // Numeric cells become Java double text, so 7 reads as "7.0", and date cells become
        // Date.toString text. Formula cells return their formula rather than a result, and blank
        // or error cells return null.
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue().toString();
                } else {
                    return String.valueOf(cell.getNumericCellValue());
                }
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                return cell.getCellFormula();
            default:
                return null;
        }
    }
}
