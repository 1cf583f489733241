package com.fenvanex.ai.service;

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
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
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
        
        try (InputStream is = file.getInputStream();
             Workbook workbook = WorkbookFactory.create(is)) {
            
            // Only the first sheet is analysed.
            Sheet sheet = workbook.getSheetAt(0); // 默认第一个sheet
            // getLastRowNum is zero-based and row 0 is the header. The value therefore equals the
            // number of data rows, with absent rows included.
            result.setTotalRows(sheet.getLastRowNum());
            
            Row headerRow = sheet.getRow(0);
            if (headerRow == null) {
                throw new Exception("Excel文件没有表头");
            }
            
            // getLastCellNum is one past the last cell index, so it works as a column count. It is
            // -1 for a row with no cells, and then the loop below does not run.
            int columnCount = headerRow.getLastCellNum();
            result.setTotalColumns(columnCount);
            
            // 分析每一列
            List<ColumnAnalysis> columnAnalyses = new ArrayList<>();
            List<DataIssue> issues = new ArrayList<>();
            
            for (int col = 0; col < columnCount; col++) {
                // A header with a gap yields a null column name.
                String columnName = getCellValue(headerRow.getCell(col));
                ColumnAnalysis columnAnalysis = analyzeColumn(sheet, col, columnName);
                columnAnalyses.add(columnAnalysis);
                
                // 检测问题
                List<DataIssue> columnIssues = detectIssues(columnAnalysis, col);
                issues.addAll(columnIssues);
            }
            
            result.setColumns(columnAnalyses);
            result.setIssues(issues);
            result.setQualityScore(calculateQualityScore(result, sheet.getLastRowNum()));
        }
        
        return result;
    }
    
    /**
     * 分析单列数据
     */
    private ColumnAnalysis analyzeColumn(Sheet sheet, int colIndex, String columnName) {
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
            // A row missing from the sheet counts as a blank for every column.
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
                    // Numeric cells arrive as text such as "3.0" and parse back here. Date text
                    // and formula text never parse.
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
    private List<DataIssue> detectIssues(ColumnAnalysis column, int colIndex) {
        List<DataIssue> issues = new ArrayList<>();
        
        // This total is blanks plus distinct values, not rows, so repeated values count once. For
        // example, 3 blanks and 7 copies of one value give 3 / (3 + 1) = 75% missing.
        int totalRows = column.getNullCount() + column.getUniqueCount();
        
        if (totalRows == 0) {
            return issues;
        }
        
        // 检测空值问题
        double nullRatio = (double) column.getNullCount() / totalRows;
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
            // These casts match the Double values that analyzeColumn stores.
            Double avg = (Double) stats.get("avg");
            Double min = (Double) stats.get("min");
            Double max = (Double) stats.get("max");
            
            if (avg != null && min != null && max != null) {
                // 简单的异常值检测
                double stdDev = calculateStdDev((List<Double>) column.getStatistics().get("values"));
                // The threshold scales with the mean, so a column with a zero or negative mean is
                // flagged whenever its values vary at all. For example, 1, 1, 10 has mean 4 and
                // deviation about 4.24, which is above 2.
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
        
        double avg = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        // This is the population variance, divided by n rather than n - 1.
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
        
        // A sheet holding only a header scores 0 on every measure.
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
        // Nulls are measured against every data cell. For example, 8 blanks over 10 rows and 4
        // columns give 80.
        score.setCompleteness(100 * (1 - (double) totalNulls / (totalRows * result.getTotalColumns())));
        
        // 计算一致性（问题越少越好）
        long issueCount = result.getIssues().size();
        // Each issue costs 5 points, floored at 0, so 20 or more issues score 0.
        score.setConsistency(Math.max(0, 100 - issueCount * 5));
        
        // 计算有效性（基于问题严重性）
        long highSeverityCount = result.getIssues().stream()
            .filter(i -> "high".equals(i.getSeverity()))
            .count();
        // Only high-severity issues count here, 10 points each.
        score.setValidity(Math.max(0, 100 - highSeverityCount * 10));
        
        // 总体评分
        score.setOverall((score.getCompleteness() + score.getConsistency() + score.getValidity()) / 3);
        
        return score;
    }
    
    /**
     * 获取单元格值
     */
    private String getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        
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
                // The formula text is returned, not its computed result, so formula columns count
                // as text.
                return cell.getCellFormula();
            default:
                return null;
        }
    }
}
