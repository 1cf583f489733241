/*
 * Builds an insight report from the first sheet of an uploaded Excel workbook. Row 0 supplies the
 * column names, and every later row is read column by column into a ColumnAnalysis. Each analysis
 * holds a null count, a distinct count and up to ten samples, plus min, max, avg, sum and count
 * whenever any value parses as a number. That list of analyses is the only state handed on:
 * findings, trends, anomalies, recommendations, chart suggestions and the summary are each derived
 * from it, and the anomaly step also takes the data row count. None of the derived steps reads the
 * sheet.
 */
package com.fenvanex.ai.service;

import com.fenvanex.ai.model.clean.ColumnAnalysis;
import com.fenvanex.ai.model.insight.AnomalyDetection;
import com.fenvanex.ai.model.insight.InsightReport;
import com.fenvanex.ai.model.insight.TrendAnalysis;
import com.fenvanex.ai.model.insight.VisualizationSuggestion;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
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

@Service
public class InsightService {

    private static final Logger logger = LoggerFactory.getLogger(InsightService.class);

    /**
     * Opens the stream and workbook with try-with-resources, so both close even when analysis
     * throws. Workbook parse failures and a missing header propagate to the caller as exceptions.
     * The column count comes from getLastCellNum, which is one past the last header cell index, so
     * a gap in the header still yields a column, named null.
     */
    public InsightReport generateInsight(MultipartFile file) throws Exception {
        InsightReport report = new InsightReport();

        try (InputStream is = file.getInputStream();
             Workbook workbook = WorkbookFactory.create(is)) {

            // Only the first sheet is analysed; any other sheets are ignored.
            Sheet sheet = workbook.getSheetAt(0);
            Row headerRow = sheet.getRow(0);

            // A first sheet with no row 0, including an entirely empty sheet, stops the whole
            // report here.
            if (headerRow == null) {
                throw new Exception("Excel文件没有表头");
            }

            // 首先分析每列数据
            int columnCount = headerRow.getLastCellNum();
            List<ColumnAnalysis> columns = new ArrayList<>();

            for (int col = 0; col < columnCount; col++) {
                String columnName = getCellValue(headerRow.getCell(col));
                ColumnAnalysis analysis = analyzeColumnForInsight(sheet, col, columnName);
                columns.add(analysis);
            }

            // 生成关键发现
            report.setKeyFindings(generateKeyFindings(columns));

            // 分析趋势
            report.setTrends(analyzeTrends(columns));

            // 检测异常
            report.setAnomalies(detectAnomalies(columns, sheet.getPhysicalNumberOfRows() - 1));

            // 生成建议
            report.setRecommendations(generateRecommendations(columns));

            // 生成可视化建议
            report.setVisualizations(suggestVisualizations(columns));

            // 生成摘要
            report.setSummary(generateSummary(columns));
        }

        return report;
    }

    /**
     * Scans rows 1 to getLastRowNum for one column. Absent rows are skipped entirely, so they
     * count neither as values nor as missing. A present row whose cell is absent, blank or empty
     * text counts as missing. Distinctness compares the text from getCellValue, so the number 5
     * and the text "5.0" count as one value.
     */
    private ColumnAnalysis analyzeColumnForInsight(Sheet sheet, int colIndex, String columnName) {
        ColumnAnalysis analysis = new ColumnAnalysis();
        analysis.setName(columnName);

        Set<String> uniqueValues = new HashSet<>();
        int nullCount = 0;
        List<String> sampleValues = new ArrayList<>();
        List<Double> numericValues = new ArrayList<>();

        for (int row = 1; row <= sheet.getLastRowNum(); row++) {
            Row r = sheet.getRow(row);
            if (r == null) continue;

            Cell cell = r.getCell(colIndex);
            String value = getCellValue(cell);

            if (value == null || value.isEmpty()) {
                nullCount++;
            } else {
                uniqueValues.add(value);

                // Samples are the first ten non-empty values in row order, duplicates included.
                if (sampleValues.size() < 10) {
                    sampleValues.add(value);
                }

                // 尝试解析为数字
                try {
                    // A column becomes numeric if even one value parses. With cells 3 and "n/a",
                    // the type is number and the stats cover only the 3, with count 1. Dates are
                    // rendered by Date.toString and never parse, so date columns stay string.
                    numericValues.add(Double.parseDouble(value));
                } catch (NumberFormatException e) {
                    // 不是数字
                }
            }
        }

        analysis.setNullCount(nullCount);
        analysis.setUniqueCount(uniqueValues.size());
        analysis.setSampleValues(sampleValues);

        // 计算统计信息
        if (!numericValues.isEmpty()) {
            analysis.setType("number");
            // Min and max are stored as Double and count as Integer. The readers below cast avg,
            // max and min straight to double, so these keys and boxed types must stay in step with
            // them.
            Map<String, Object> stats = new HashMap<>();
            stats.put("min", Collections.min(numericValues));
            stats.put("max", Collections.max(numericValues));
            stats.put("avg", numericValues.stream().mapToDouble(d -> d).average().orElse(0));
            stats.put("sum", numericValues.stream().mapToDouble(d -> d).sum());
            stats.put("count", numericValues.size());
            analysis.setStatistics(stats);
        } else {
            analysis.setType("string");
        }

        return analysis;
    }

    private String generateSummary(List<ColumnAnalysis> columns) {
        int totalColumns = columns.size();
        long numericColumns = columns.stream().filter(c -> "number".equals(c.getType())).count();
        // Every column not typed number is counted as text, including columns that are entirely
        // empty.
        long stringColumns = columns.size() - numericColumns;

        return String.format("数据概览：共分析 %d 列，其中数值型列 %d 个，文本型列 %d 个。",
                totalColumns, numericColumns, stringColumns);
    }

    /**
     * Emits one line per column, followed directly by a missing-value line when that column has
     * nulls, so the findings keep header order.
     */
    private List<String> generateKeyFindings(List<ColumnAnalysis> columns) {
        List<String> findings = new ArrayList<>();

        for (ColumnAnalysis col : columns) {
            if ("number".equals(col.getType()) && col.getStatistics() != null) {
                Map<String, Object> stats = col.getStatistics();
                double avg = (double) stats.get("avg");
                double max = (double) stats.get("max");
                double min = (double) stats.get("min");

                findings.add(String.format("列「%s」：平均值 %.2f，最大值 %.2f，最小值 %.2f",
                        col.getName(), avg, max, min));
            } else {
                findings.add(String.format("列「%s」：共 %d 个唯一值",
                        col.getName(), col.getUniqueCount()));
            }

            if (col.getNullCount() > 0) {
                findings.add(String.format("列「%s」存在 %d 个缺失值",
                        col.getName(), col.getNullCount()));
            }
        }

        return findings;
    }

    /**
     * Direction here is not a time trend; it compares the column's extremes with its mean.
     * Example: avg 10 and max 20 gives 20 > 15, so the result is up with rate (20-10)/10*100 =
     * 100. The up test runs first, so a column with both a high max and a low min reports up. A
     * mean of zero or below always reports stable, which also keeps the rate division off zero.
     */
    private List<TrendAnalysis> analyzeTrends(List<ColumnAnalysis> columns) {
        List<TrendAnalysis> trends = new ArrayList<>();

        for (ColumnAnalysis col : columns) {
            if ("number".equals(col.getType()) && col.getStatistics() != null) {
                TrendAnalysis trend = new TrendAnalysis();
                trend.setName(col.getName());
                trend.setDescription("列 " + col.getName() + " 的统计趋势分析");

                // 简单判断趋势
                Map<String, Object> stats = col.getStatistics();
                double max = (double) stats.get("max");
                double avg = (double) stats.get("avg");
                double min = (double) stats.get("min");

                if (avg > 0 && max > avg * 1.5) {
                    trend.setDirection("up");
                    trend.setChangeRate((double) (max - avg) / avg * 100);
                } else if (avg > 0 && min < avg * 0.5) {
                    trend.setDirection("down");
                    trend.setChangeRate((double) (avg - min) / avg * 100);
                } else {
                    trend.setDirection("stable");
                    trend.setChangeRate(0);
                }

                trends.add(trend);
            }
        }

        return trends;
    }

    /**
     * rowCount is the physical row count minus one for the header, as passed by generateInsight.
     * Outliers are judged only from the column's max against its mean, so each column yields at
     * most one high outlier. The reported expected value is twice the mean: avg 10 and max 35
     * passes 35 > 30 and reports 35 against 20.
     */
    private List<AnomalyDetection> detectAnomalies(List<ColumnAnalysis> columns, int rowCount) {
        List<AnomalyDetection> anomalies = new ArrayList<>();

        for (ColumnAnalysis col : columns) {
            if ("number".equals(col.getType()) && col.getStatistics() != null) {
                Map<String, Object> stats = col.getStatistics();
                double avg = (double) stats.get("avg");
                double max = (double) stats.get("max");
                double min = (double) stats.get("min");

                // 检测离群点
                if (avg > 0 && max > avg * 3) {
                    AnomalyDetection anomaly = new AnomalyDetection();
                    anomaly.setType("high_outlier");
                    anomaly.setLocation(col.getName());
                    anomaly.setValue(max);
                    anomaly.setExpectedValue(avg * 2);
                    anomaly.setSeverity("medium");
                    anomalies.add(anomaly);
                }
            }

            // 检测空值比例过高
            if (col.getNullCount() > 0) {
                // The data rows that exist are counted: 4 missing cells in 10 rows give 0.4, which
                // is above 0.3, so the column is flagged.
                double nullRatio = (double) col.getNullCount() / rowCount;
                if (nullRatio > 0.3) {
                    AnomalyDetection anomaly = new AnomalyDetection();
                    anomaly.setType("high_null");
                    anomaly.setLocation(col.getName());
                    anomaly.setValue(col.getNullCount());
                    anomaly.setExpectedValue(0);
                    anomaly.setSeverity("high");
                    anomalies.add(anomaly);
                }
            }
        }

        return anomalies;
    }

    private List<String> generateRecommendations(List<ColumnAnalysis> columns) {
        List<String> recommendations = new ArrayList<>();

        for (ColumnAnalysis col : columns) {
            if (col.getNullCount() > 0) {
                recommendations.add("建议处理列「" + col.getName() + "」中的缺失值");
            }

            if ("number".equals(col.getType())) {
                recommendations.add("可以考虑对列「" + col.getName() + "」进行可视化展示");
            }
        }

        // This fallback appears only when no column has missing values and no column is numeric.
        if (recommendations.isEmpty()) {
            recommendations.add("数据质量良好，无需特殊处理");
        }

        return recommendations;
    }

    /**
     * Priority is one shared counter that grows across all six groups. A lower number therefore
     * means an earlier group: scatter, then bar, line, radar, histogram and pie. Within each
     * group, columns keep header order.
     */
    private List<VisualizationSuggestion> suggestVisualizations(List<ColumnAnalysis> columns) {
        List<VisualizationSuggestion> suggestions = new ArrayList<>();

        // 分类列和数值列
        List<String> numericCols = new ArrayList<>();
        List<String> stringCols = new ArrayList<>();
        // Keyed by name, so with duplicate header names the later column wins the lookup, while
        // both names stay in the type lists.
        Map<String, ColumnAnalysis> colMap = new HashMap<>();

        for (ColumnAnalysis col : columns) {
            colMap.put(col.getName(), col);
            if ("number".equals(col.getType())) {
                numericCols.add(col.getName());
            } else {
                stringCols.add(col.getName());
            }
        }

        int priority = 1;

        // 1. 数值列之间的关系图（散点图）
        if (numericCols.size() >= 2) {
            // 散点图：用于观察两个数值变量的相关性
            for (int i = 0; i < Math.min(numericCols.size() - 1, 3); i++) {
                // Pairs are capped: i runs over at most the first three columns, and each pairs
                // with at most the next three. With five numeric columns this yields 0-1, 0-2,
                // 0-3, 1-2, 1-3, 1-4, 2-3 and 2-4, eight charts in all.
                for (int j = i + 1; j < Math.min(numericCols.size(), i + 4); j++) {
                    VisualizationSuggestion scatter = new VisualizationSuggestion();
                    scatter.setType("scatter");
                    scatter.setTitle(numericCols.get(i) + " vs " + numericCols.get(j) + " 散点图");
                    scatter.setColumns(Arrays.asList(numericCols.get(i), numericCols.get(j)));
                    scatter.setxAxis(numericCols.get(i));
                    scatter.setyAxis(numericCols.get(j));
                    scatter.setReason("展示两个数值列之间的相关性");
                    scatter.setDescription("通过散点图可以观察 " + numericCols.get(i) + " 和 " + numericCols.get(j) + " 之间的关系和分布模式");
                    scatter.setPriority(priority++);
                    suggestions.add(scatter);
                }
            }
        }

        // 2. 分类列和数值列之间的分布（柱状图）
        if (!stringCols.isEmpty() && !numericCols.isEmpty()) {
            // Takes up to three text columns times up to three numeric columns, so at most nine
            // bar charts.
            for (int i = 0; i < Math.min(stringCols.size(), 3); i++) {
                for (int j = 0; j < Math.min(numericCols.size(), 3); j++) {
                    VisualizationSuggestion bar = new VisualizationSuggestion();
                    bar.setType("bar");
                    bar.setTitle(stringCols.get(i) + " - " + numericCols.get(j) + " 柱状图");
                    bar.setColumns(Arrays.asList(stringCols.get(i), numericCols.get(j)));
                    bar.setxAxis(stringCols.get(i));
                    bar.setyAxis(numericCols.get(j));
                    bar.setReason("展示分类数据与数值的关系");
                    bar.setDescription("通过柱状图可以比较不同 " + stringCols.get(i) + " 类别下的 " + numericCols.get(j) + " 数值差异");
                    bar.setPriority(priority++);
                    suggestions.add(bar);
                }
            }
        }

        // 3. 数值列的趋势图（折线图）
        for (String col : numericCols) {
            // Unlike the other groups, line charts are uncapped: one per numeric column, with the
            // row sequence as the x axis.
            VisualizationSuggestion line = new VisualizationSuggestion();
            line.setType("line");
            line.setTitle(col + " 趋势图");
            line.setColumns(Collections.singletonList(col));
            line.setxAxis("序号");
            line.setyAxis(col);
            line.setReason("展示数值列的变化趋势");

            ColumnAnalysis colAnalysis = colMap.get(col);
            // The fallback description covers a name whose map entry has no statistics, as when a
            // duplicate name resolves to a text column.
            if (colAnalysis != null && colAnalysis.getStatistics() != null) {
                Map<String, Object> stats = colAnalysis.getStatistics();
                double avg = (double) stats.get("avg");
                double max = (double) stats.get("max");
                double min = (double) stats.get("min");
                line.setDescription(String.format("数值范围: %.2f ~ %.2f, 平均值: %.2f", min, max, avg));
            } else {
                line.setDescription("展示 " + col + " 随序号变化的趋势");
            }
            line.setPriority(priority++);
            suggestions.add(line);
        }

        // 4. 多维度雷达图（适用于多个数值列的综合对比）
        if (numericCols.size() >= 3) {
            VisualizationSuggestion radar = new VisualizationSuggestion();
            radar.setType("radar");
            radar.setTitle("多维度雷达图");
            // Uses at most the first five numeric columns. subList returns a view backed by
            // numericCols, not a separate list.
            radar.setColumns(numericCols.subList(0, Math.min(5, numericCols.size())));
            radar.setReason("展示多个数值指标的综合对比");
            radar.setDescription("通过雷达图可以直观比较多个数值指标的相对大小");
            radar.setPriority(priority++);
            suggestions.add(radar);
        }

        // 5. 直方图（适用于数值列的分布分析）
        if (!numericCols.isEmpty()) {
            // Only the first numeric column gets a histogram.
            VisualizationSuggestion histogram = new VisualizationSuggestion();
            histogram.setType("histogram");
            histogram.setTitle(numericCols.get(0) + " 分布直方图");
            histogram.setColumns(Collections.singletonList(numericCols.get(0)));
            histogram.setxAxis(numericCols.get(0));
            histogram.setyAxis("频次");
            histogram.setReason("展示数值分布情况");
            histogram.setDescription("通过直方图可以观察 " + numericCols.get(0) + " 的分布形态");
            histogram.setPriority(priority++);
            suggestions.add(histogram);
        }

        // 6. 饼图（适用于分类列的占比展示）
        if (stringCols.size() >= 1) {
            // Only the first text column gets a pie chart; its unique count comes from the earlier
            // column pass.
            VisualizationSuggestion pie = new VisualizationSuggestion();
            pie.setType("pie");
            pie.setTitle(stringCols.get(0) + " 占比饼图");
            pie.setColumns(Collections.singletonList(stringCols.get(0)));
            pie.setReason("展示分类数据的占比分布");

            ColumnAnalysis colAnalysis = colMap.get(stringCols.get(0));
            if (colAnalysis != null) {
                pie.setDescription("展示 " + stringCols.get(0) + " 各类别的占比情况，共 "
                        + colAnalysis.getUniqueCount() + " 个唯一值");
            } else {
                pie.setDescription("展示 " + stringCols.get(0) + " 各类别的占比情况");
            }
            pie.setPriority(priority++);
            suggestions.add(pie);
        }

        return suggestions;
    }

    /**
     * Renders a cell as text. It returns null for absent, blank and error cells, and for formulas
     * whose cached result is not numeric, text or boolean; callers treat null as missing. Numbers
     * go through String.valueOf(double), so 5 becomes "5.0", and date-formatted numbers use
     * Date.toString.
     */
    private String getCellValue(Cell cell) {
        if (cell == null) return null;

        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue().toString();
                }
                return String.valueOf(cell.getNumericCellValue());
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                // Formulas are not evaluated. The result cached in the file is read instead, so a
                // workbook saved without recalculation yields its stored values.
                switch (cell.getCachedFormulaResultType()) {
                    case NUMERIC:
                        if (DateUtil.isCellDateFormatted(cell)) {
                            return cell.getDateCellValue().toString();
                        }
                        return String.valueOf(cell.getNumericCellValue());
                    case STRING:
                        return cell.getStringCellValue();
                    case BOOLEAN:
                        return String.valueOf(cell.getBooleanCellValue());
                    default:
                        return null;
                }
            default:
                return null;
        }
    }
}
