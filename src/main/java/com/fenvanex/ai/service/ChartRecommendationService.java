/*
 * Turns an uploaded spreadsheet into chart suggestions and chart configurations through AIService.
 * analyzeData profiles a sheet with buildDataSummary, which uses detectColumnType and
 * calculateColumnStats, and sends that summary to the AI. It parses the reply with extractJson and
 * parseRecommendations, and replaces a failed or empty answer with rule-based defaults from
 * generateDefaultRecommendations. The two generateChart overloads send either the request's column
 * choices or values read from the first sheet, then map the JSON reply onto ChartGenerateResult.
 * Failures while reading the file, calling the AI or parsing are caught and turned into a result
 * object rather than thrown.
 */
package com.fenvanex.ai.service;

import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.model.chart.ChartAnalysisResult;
import com.fenvanex.ai.model.chart.ChartGenerateRequest;
import com.fenvanex.ai.model.chart.ChartGenerateResult;
import com.fenvanex.ai.model.chart.ChartRecommendation;
import com.fenvanex.ai.model.chart.DataSummary;
import com.fenvanex.ai.prompt.ChartPromptTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;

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
 * Chart Recommendation Service Analyzes Excel data and recommends appropriate chart types
 */
@Service
public class ChartRecommendationService {

  private static final Logger logger = LoggerFactory.getLogger(ChartRecommendationService.class);

  private final AIService aiService;
  private final ChartPromptTemplate promptTemplate;
  private final ObjectMapper objectMapper;

  public ChartRecommendationService(AIService aiService, ChartPromptTemplate promptTemplate,
      ObjectMapper objectMapper) {
    this.aiService = aiService;
    this.promptTemplate = promptTemplate;
    this.objectMapper = objectMapper;
  }

  /**
   * Analyze Excel data and recommend chart types
   */
  public ChartAnalysisResult analyzeData(MultipartFile file, int sheetIndex, String language) {
    logger.info("Analyzing data for chart recommendations");

    // Try-with-resources closes both the upload stream and the workbook. An unreadable file or
    // out-of-range sheetIndex throws here and lands in the catch below, which returns an empty
    // summary and no recommendations.
    try (InputStream is = file.getInputStream();
        Workbook workbook = WorkbookFactory.create(is)) {

      Sheet sheet = workbook.getSheetAt(sheetIndex);
      DataSummary summary = buildDataSummary(sheet);

      // Build prompt and call AI
      String systemPrompt = promptTemplate.getSystemPrompt(language);
      String userPrompt = promptTemplate.buildAnalyzePrompt(summary, language);

      AIResponse response = aiService.chat(systemPrompt, userPrompt);

      ChartAnalysisResult result = new ChartAnalysisResult();
      result.setDataSummary(summary);

      // An AI failure still gives the caller the computed summary plus rule-based defaults.
      if (!response.isSuccess()) {
        logger.error("AI service error: {}", response.getErrorMessage());
        // Return default recommendations based on data analysis
        result.setRecommendations(generateDefaultRecommendations(summary));
        return result;
      }

      // Parse AI response
      List<ChartRecommendation> recommendations = parseRecommendations(response.getContent());

      // If AI response is empty, use default recommendations
      if (recommendations == null || recommendations.isEmpty()) {
        // parseRecommendations returns an empty list on malformed JSON, so unparseable replies
        // also fall back to defaults here.
        logger.warn("AI returned empty recommendations, using default");
        recommendations = generateDefaultRecommendations(summary);
      }

      result.setRecommendations(recommendations);
      return result;

    } catch (Exception e) {
      logger.error("Error analyzing data", e);
      ChartAnalysisResult result = new ChartAnalysisResult();
      result.setDataSummary(new DataSummary());
      // Return empty on error
      result.setRecommendations(new java.util.ArrayList<>());
      return result;
    }
  }

  /**
   * Generate chart configuration
   */
  public ChartGenerateResult generateChart(ChartGenerateRequest request) {
    logger.info("Generating chart: {}", request.getChartType());

    try {
      String systemPrompt = promptTemplate.getGenerateSystemPrompt(request.getLanguage());
      String userPrompt = promptTemplate.buildGeneratePrompt(
          request.getChartType(),
          request.getColumns(),
          request.getOptions(),
          request.getLanguage());

      AIResponse response = aiService.chat(systemPrompt, userPrompt);

      // The AI error text becomes the only insight; no chart configuration is set.
      if (!response.isSuccess()) {
        logger.error("AI service error: {}", response.getErrorMessage());
        ChartGenerateResult result = new ChartGenerateResult();
        result.setInsights(java.util.Arrays.asList(response.getErrorMessage()));
        return result;
      }

      return parseGenerateResult(response.getContent());

    } catch (Exception e) {
      logger.error("Error generating chart", e);
      ChartGenerateResult result = new ChartGenerateResult();
      result.setInsights(java.util.Arrays.asList("Error: " + e.getMessage()));
      return result;
    }
  }

  /**
   * Generate chart from file data
   */
  public ChartGenerateResult generateChart(MultipartFile file, String chartType,
      List<String> columns, String language) {
    logger.info("Generating chart with file data: {}", chartType);

    try (InputStream is = file.getInputStream();
        Workbook workbook = WorkbookFactory.create(is)) {

      // Always reads the first sheet, unlike analyzeData, which takes an index. Row 0 is the
      // header, and each name maps to its column index; a repeated header name keeps the later
      // index.
      Sheet sheet = workbook.getSheetAt(0);

      // Extract header and data
      Row headerRow = sheet.getRow(0);
      List<String> headerNames = new ArrayList<>();
      Map<String, Integer> columnIndexMap = new HashMap<>();

      if (headerRow != null) {
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
          String name = getCellValueAsString(headerRow.getCell(i));
          headerNames.add(name);
          columnIndexMap.put(name, i);
        }
      }

      // Extract data for selected columns
      List<String> xData = new ArrayList<>();
      // One series per selected column in the same order, including the first column, which also
      // supplies the x-axis labels.
      List<List<Double>> yDataSeries = new ArrayList<>();

      for (String col : columns) {
        yDataSeries.add(new ArrayList<>());
      }

      // Example: columns [Month, Sales] with a row holding text Jan and number 100 give xData
      // [Jan] and series [[null], [100.0]]. Non-numeric or missing cells become null so each
      // series stays aligned with the rows. A selected name absent from the header adds nothing,
      // leaving its series empty, and xData too if it is the first.
      for (int i = 1; i <= sheet.getLastRowNum(); i++) {
        Row row = sheet.getRow(i);
        if (row == null) {
          continue;
        }

        if (!columns.isEmpty()) {
          Integer xIndex = columnIndexMap.get(columns.get(0));
          if (xIndex != null) {
            xData.add(getCellValueAsString(row.getCell(xIndex)));
          }
        }

        for (int j = 0; j < columns.size(); j++) {
          Integer colIndex = columnIndexMap.get(columns.get(j));
          if (colIndex != null) {
            Cell cell = row.getCell(colIndex);
            if (cell != null && cell.getCellType() == CellType.NUMERIC) {
              yDataSeries.get(j).add(cell.getNumericCellValue());
            } else {
              yDataSeries.get(j).add(null);
            }
          }
        }
      }

      // Build data for prompt
      Map<String, Object> chartData = new HashMap<>();
      chartData.put("xAxis", xData);
      chartData.put("series", yDataSeries);
      chartData.put("columns", columns);

      String systemPrompt = promptTemplate.getGenerateSystemPrompt(language);
      String userPrompt = promptTemplate.buildGeneratePromptWithData(
          chartType, columns, chartData, language);

      AIResponse response = aiService.chat(systemPrompt, userPrompt);

      if (!response.isSuccess()) {
        logger.error("AI service error: {}", response.getErrorMessage());
        ChartGenerateResult result = new ChartGenerateResult();
        result.setInsights(java.util.Arrays.asList(response.getErrorMessage()));
        return result;
      }

      return parseGenerateResult(response.getContent());

    } catch (Exception e) {
      logger.error("Error generating chart with file", e);
      ChartGenerateResult result = new ChartGenerateResult();
      result.setInsights(java.util.Arrays.asList("Error: " + e.getMessage()));
      return result;
    }
  }

  private DataSummary buildDataSummary(Sheet sheet) {
    DataSummary summary = new DataSummary();

    // Basic info
    int totalRows = sheet.getLastRowNum() + 1;
    // Rows up to the last one, minus the header row; an empty sheet gives 0.
    summary.setTotalRows(totalRows > 0 ? totalRows - 1 : 0); // Exclude header

    // Get header row
    Row headerRow = sheet.getRow(0);
    if (headerRow == null) {
      summary.setTotalColumns(0);
      summary.setColumnTypes(new HashMap<>());
      summary.setStatistics(new HashMap<>());
      return summary;
    }

    // getLastCellNum is one past the last cell index and -1 for a row with no cells, hence the
    // clamp to zero.
    int totalColumns = Math.max(0, headerRow.getLastCellNum());
    summary.setTotalColumns(totalColumns);

    // Analyze columns
    Map<String, String> columnTypes = new HashMap<>();
    Map<String, Object> statistics = new HashMap<>();
    List<DataSummary.ColumnInfo> columns = new ArrayList<>();

    for (int i = 0; i < totalColumns; i++) {
      Cell headerCell = headerRow.getCell(i);
      // A blank header cell gives an empty column name. Duplicate names overwrite earlier entries
      // in columnTypes and statistics, while the columns list keeps every entry in order.
      String columnName = getCellValueAsString(headerCell);

      // Detect column type
      String detectedType = detectColumnType(sheet, i);
      columnTypes.put(columnName, detectedType);
      columns.add(new DataSummary.ColumnInfo(columnName, detectedType));

      // Calculate statistics
      Map<String, Object> colStats = calculateColumnStats(sheet, i, detectedType);
      statistics.put(columnName, colStats);
    }

    summary.setColumnTypes(columnTypes);
    summary.setStatistics(statistics);
    summary.setColumns(columns);

    return summary;
  }

  /**
   * Samples at most rows 1 to 10 below the header. Numeric cells count as dates when
   * date-formatted and strings count as strings; blank, boolean, formula and error cells are not
   * counted.
   */
  private String detectColumnType(Sheet sheet, int columnIndex) {
    int sampleCount = Math.min(10, sheet.getLastRowNum());
    int numberCount = 0;
    int dateCount = 0;
    int stringCount = 0;

    for (int i = 1; i <= sampleCount && i <= sheet.getLastRowNum(); i++) {
      Row row = sheet.getRow(i);
      if (row == null) {
        continue;
      }

      Cell cell = row.getCell(columnIndex);
      if (cell == null) {
        continue;
      }

      switch (cell.getCellType()) {
        case NUMERIC:
          if (DateUtil.isCellDateFormatted(cell)) {
            dateCount++;
          } else {
            numberCount++;
          }
          break;
        case STRING:
          stringCount++;
          break;
        default:
          break;
      }
    }

    // Date needs a strict majority over both other counts, number only needs to beat strings, and
    // ties fall to string. For example, 4 numbers and 4 strings give string, and a column of only
    // blanks gives string.
    if (dateCount > numberCount && dateCount > stringCount) {
      return "date";
    } else if (numberCount > stringCount) {
      return "number";
    }
    return "string";
  }

  private Map<String, Object> calculateColumnStats(Sheet sheet, int columnIndex, String type) {
    Map<String, Object> stats = new HashMap<>();

    // Unlike type detection, this scans every data row. Example: numeric cells 2, 4 and 9 give sum
    // 15, avg 5.0, min 2, max 9 and count 3. With no numeric cell the returned map stays empty.
    if ("number".equals(type)) {
      double sum = 0;
      double min = Double.MAX_VALUE;
      double max = -Double.MAX_VALUE;
      int count = 0;

      for (int i = 1; i <= sheet.getLastRowNum(); i++) {
        Row row = sheet.getRow(i);
        if (row == null) {
          continue;
        }

        Cell cell = row.getCell(columnIndex);
        if (cell != null && cell.getCellType() == CellType.NUMERIC) {
          double value = cell.getNumericCellValue();
          sum += value;
          min = Math.min(min, value);
          max = Math.max(max, value);
          count++;
        }
      }

      if (count > 0) {
        stats.put("sum", sum);
        stats.put("avg", sum / count);
        stats.put("min", min);
        stats.put("max", max);
        stats.put("count", count);
      }
    } else {
      // For string/date columns, count unique values
      Set<String> uniqueValues = new HashSet<>();
      // Values are compared by their string form, so cells A, B, A give uniqueCount 2 and count 3.
      // Blank cells yield empty strings and are not counted.
      int count = 0;

      for (int i = 1; i <= sheet.getLastRowNum(); i++) {
        Row row = sheet.getRow(i);
        if (row == null) {
          continue;
        }

        Cell cell = row.getCell(columnIndex);
        String value = getCellValueAsString(cell);
        if (!value.isEmpty()) {
          uniqueValues.add(value);
          count++;
        }
      }

      stats.put("uniqueCount", uniqueValues.size());
      stats.put("count", count);
    }

    return stats;
  }

  /**
   * Never returns null. Dates use LocalDateTime's ISO text, numbers the double form (3 becomes
   * 3.0), and formulas their cached result. Blank and error cells give an empty string.
   */
  private String getCellValueAsString(Cell cell) {
    if (cell == null) {
      return "";
    }

    switch (cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
      case STRING:
        return cell.getStringCellValue();
      case NUMERIC:
        if (DateUtil.isCellDateFormatted(cell)) {
          return cell.getLocalDateTimeCellValue().toString();
        }
        return String.valueOf(cell.getNumericCellValue());
      case BOOLEAN:
        return String.valueOf(cell.getBooleanCellValue());
      default:
        return "";
    }
  }

  /**
   * Reads the recommendations array of the outer object; a missing key gives an empty list.
   * Confidence defaults to 80 and is truncated by intValue, so 87.9 becomes 87. Any parse or cast
   * failure discards the whole list and returns it empty, which analyzeData treats like an empty
   * AI answer.
   */
  private List<ChartRecommendation> parseRecommendations(String content) {
    try {
      // Try to extract JSON from response
      String jsonContent = extractJson(content);
      Map<String, Object> map = objectMapper.readValue(jsonContent, Map.class);

      List<ChartRecommendation> recommendations = new ArrayList<>();
      List<Map<String, Object>> recList = (List<Map<String, Object>>) map.get("recommendations");

      if (recList != null) {
        for (Map<String, Object> rec : recList) {
          ChartRecommendation recommendation = new ChartRecommendation();
          recommendation.setChartType((String) rec.get("chartType"));
          recommendation.setChartName((String) rec.get("chartName"));
          recommendation.setReason((String) rec.get("reason"));
          recommendation.setColumns((List<String>) rec.get("columns"));
          recommendation.setConfidence(
              rec.get("confidence") != null ? ((Number) rec.get("confidence")).intValue() : 80);
          recommendation.setPreviewConfig(rec.get("previewConfig"));
          recommendations.add(recommendation);
        }
      }

      return recommendations;
    } catch (Exception e) {
      logger.warn("Failed to parse recommendations: {}", e.getMessage());
      return new ArrayList<>();
    }
  }

  /**
   * Maps the whole extracted object onto ChartGenerateResult; on any parse failure the result's
   * only insight is a fixed failure message.
   */
  private ChartGenerateResult parseGenerateResult(String content) {
    try {
      String jsonContent = extractJson(content);
      return objectMapper.readValue(jsonContent, ChartGenerateResult.class);
    } catch (Exception e) {
      logger.warn("Failed to parse generate result: {}", e.getMessage());
      ChartGenerateResult result = new ChartGenerateResult();
      result.setInsights(java.util.Arrays.asList("Failed to generate chart configuration"));
      return result;
    }
  }

  /**
   * Takes the span from the first opening brace to the last closing brace, so text or code fences
   * around the JSON are dropped; Result: {a:1} done gives {a:1}. Without a usable pair the content
   * comes back unchanged and the caller's parse fails. Null content throws, which both callers
   * catch.
   */
  private String extractJson(String content) {
    int startIndex = content.indexOf('{');
    int endIndex = content.lastIndexOf('}');
    if (startIndex >= 0 && endIndex > startIndex) {
      return content.substring(startIndex, endIndex + 1);
    }
    return content;
  }

  /**
   * Generate default chart recommendations based on data analysis This provides chart suggestions
   * when the AI service fails or returns no recommendations
   */
  private List<ChartRecommendation> generateDefaultRecommendations(DataSummary summary) {
    // Rules run in the order scatter, bar, line, radar, pie; chart names and reasons are fixed
    // Chinese text built around column names.
    List<ChartRecommendation> recommendations = new ArrayList<>();

    if (summary == null || summary.getColumns() == null || summary.getColumns().isEmpty()) {
      return recommendations;
    }

    // Separate numeric and string columns
    List<String> numericColumns = new ArrayList<>();
    List<String> stringColumns = new ArrayList<>();

    // Columns detected as date or string both go to the non-numeric list.
    for (DataSummary.ColumnInfo col : summary.getColumns()) {
      if ("number".equals(col.getType())) {
        numericColumns.add(col.getName());
      } else {
        stringColumns.add(col.getName());
      }
    }

    // Scatter plot for 2 numeric columns
    if (numericColumns.size() >= 2) {
      ChartRecommendation scatter = new ChartRecommendation();
      scatter.setChartType("scatter");
      scatter.setChartName(numericColumns.get(0) + " vs " + numericColumns.get(1) + " 散点图");
      scatter.setReason("展示两个数值列之间的相关性");
      scatter.setColumns(java.util.Arrays.asList(numericColumns.get(0), numericColumns.get(1)));
      scatter.setConfidence(85);
      recommendations.add(scatter);
    }

    // Bar chart for categorical data
    if (!stringColumns.isEmpty() && !numericColumns.isEmpty()) {
      ChartRecommendation bar = new ChartRecommendation();
      bar.setChartType("bar");
      bar.setChartName(stringColumns.get(0) + " - " + numericColumns.get(0) + " 柱状图");
      bar.setReason("展示分类数据与数值的关系");
      bar.setColumns(java.util.Arrays.asList(stringColumns.get(0), numericColumns.get(0)));
      bar.setConfidence(90);
      recommendations.add(bar);
    }

    // Line chart for time series or sequential data
    for (String col : numericColumns) {
      // The six-item cap only limits line charts; radar and pie are appended afterwards, so the
      // list can reach eight. Example: three numeric and one text column give scatter, bar, three
      // lines, radar and pie, seven in all.
      if (recommendations.size() >= 6) {
        break;
      }
      ChartRecommendation line = new ChartRecommendation();
      line.setChartType("line");
      line.setChartName(col + " 趋势图");
      line.setReason("展示数值列的变化趋势");
      line.setColumns(java.util.Collections.singletonList(col));
      line.setConfidence(80);
      recommendations.add(line);
    }

    // Radar chart for multiple metrics
    if (numericColumns.size() >= 3) {
      ChartRecommendation radar = new ChartRecommendation();
      radar.setChartType("radar");
      radar.setChartName("多维度雷达图");
      radar.setReason("展示多个数值指标的综合对比");
      // subList is a view over numericColumns holding at most its first five names.
      radar.setColumns(numericColumns.subList(0, Math.min(5, numericColumns.size())));
      radar.setConfidence(75);
      recommendations.add(radar);
    }

    // Pie chart for proportion
    if (!stringColumns.isEmpty()) {
      ChartRecommendation pie = new ChartRecommendation();
      pie.setChartType("pie");
      pie.setChartName(stringColumns.get(0) + " 占比饼图");
      pie.setReason("展示分类数据的占比分布");
      pie.setColumns(java.util.Collections.singletonList(stringColumns.get(0)));
      pie.setConfidence(70);
      recommendations.add(pie);
    }

    return recommendations;
  }
}
