/*
 * Exposes REST endpoints under /api/v1/ai/anomaly that pass uploaded spreadsheets or anomaly lists
 * to AnomalyDetectionService and wrap what comes back. The detect, visualize and export endpoints
 * each run detection again on the uploaded file; only detect takes detection flags from the
 * request, while the other two use a fresh AnomalyConfig. The two process endpoints parse a JSON
 * array of anomalies, get a modified workbook from the service, and convert an HSSF workbook to a
 * one-sheet XSSF copy using the same copy loop plus copyDateFormat. They return the bytes as an
 * attachment with an X-Processed-Count header. JSON endpoints report failures inside a Result with
 * code 500, while the download endpoints set HTTP status 500 and send a Result body instead of a
 * file.
 */
package com.fenvanex.ai.controller;

import com.fenvanex.ai.model.anomaly.AnomalyConfig;
import com.fenvanex.ai.model.anomaly.AnomalyExplanation;
import com.fenvanex.ai.model.anomaly.AnomalyItem;
import com.fenvanex.ai.model.anomaly.AnomalyResult;
import com.fenvanex.ai.model.anomaly.ProcessResult;
import com.fenvanex.ai.service.AnomalyDetectionService;
import com.fenvanex.common.Result;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1/ai/anomaly")
@Tag(name = "AI Anomaly Detection", description = "智能异常检测API")
public class AIAnomalyController {
    
    private static final Logger logger = LoggerFactory.getLogger(AIAnomalyController.class);
    
    @Autowired
    private AnomalyDetectionService anomalyDetectionService;
    
    /**
     * 检测异常
     */
    @PostMapping("/detect")
    @Operation(summary = "检测数据异常", description = "检测Excel文件中的数据异常")
    public Result<AnomalyResult> detectAnomalies(
            @RequestParam MultipartFile file,
            @RequestParam(required = false, defaultValue = "true") boolean detectOutliers,
            @RequestParam(required = false, defaultValue = "true") boolean detectDuplicates,
            @RequestParam(required = false, defaultValue = "true") boolean detectMissing,
            @RequestParam(required = false, defaultValue = "zh") String language) {
        
        logger.info("Detecting anomalies in file: {}", file.getOriginalFilename());
        
        try {
            // Only these three flags come from the request; every other AnomalyConfig setting
            // keeps its default.
            AnomalyConfig config = new AnomalyConfig();
            config.setDetectOutliers(detectOutliers);
            config.setDetectDuplicates(detectDuplicates);
            config.setDetectMissing(detectMissing);
            
            AnomalyResult result = anomalyDetectionService.detectAnomalies(file, config, language);
            return Result.success(result);
            
        } catch (Exception e) {
            logger.error("Error detecting anomalies", e);
            // Exceptions are not rethrown: the message goes back to the client inside a Result
            // with code 500.
            return Result.error(500, "Error detecting anomalies: " + e.getMessage());
        }
    }
    
    /**
     * 解释异常
     */
    @PostMapping("/explain")
    @Operation(summary = "解释异常原因", description = "使用AI解释异常原因和建议")
    public Result<AnomalyExplanation> explainAnomaly(
            @RequestBody AnomalyItem anomaly,
            @RequestParam(required = false, defaultValue = "zh") String language) {
        
        logger.info("Explaining anomaly: {}", anomaly.getType());
        
        try {
            AnomalyExplanation explanation = anomalyDetectionService.explainAnomaly(anomaly, language);
            return Result.success(explanation);
            
        } catch (Exception e) {
            logger.error("Error explaining anomaly", e);
            return Result.error(500, "Error explaining anomaly: " + e.getMessage());
        }
    }
    
    /**
     * 可视化异常
     */
    @PostMapping("/visualize")
    @Operation(summary = "可视化异常分布", description = "生成异常分布可视化配置")
    public Result<Map<String, Object>> visualizeAnomalies(
            @RequestParam MultipartFile file,
            @RequestParam(required = false, defaultValue = "bar") String chartType,
            @RequestParam(required = false, defaultValue = "zh") String language) {
        
        logger.info("Visualizing anomalies with chart type: {}", chartType);
        
        try {
            // This request has no detection flags, so a default AnomalyConfig is used. chartType
            // is only echoed back in the map and does not affect detection.
            AnomalyConfig config = new AnomalyConfig();
            AnomalyResult result = anomalyDetectionService.detectAnomalies(file, config, language);
            
            Map<String, Object> visualization = new HashMap<>();
            visualization.put("chartType", chartType);
            visualization.put("summary", result.getSummary());
            visualization.put("totalAnomalies", result.getAnomalyCount());
            visualization.put("qualityScore", result.getDataQualityScore());
            
            return Result.success(visualization);
            
        } catch (Exception e) {
            logger.error("Error visualizing anomalies", e);
            return Result.error(500, "Error visualizing anomalies: " + e.getMessage());
        }
    }
    
    /**
     * 导出异常报告
     */
    @PostMapping("/export")
    @Operation(summary = "导出异常报告", description = "导出异常检测报告")
    public Result<Map<String, Object>> exportReport(
            @RequestParam MultipartFile file,
            @RequestParam(required = false, defaultValue = "json") String format,
            @RequestParam(required = false, defaultValue = "zh") String language) {
        
        logger.info("Exporting anomaly report in format: {}", format);
        
        try {
            AnomalyConfig config = new AnomalyConfig();
            // Detection runs again here on the uploaded file with default settings, so the report
            // does not reuse any earlier /detect result.
            AnomalyResult result = anomalyDetectionService.detectAnomalies(file, config, language);
            
            Map<String, Object> report = new HashMap<>();
            // Uses the server's local time at export, in ISO-8601 form without a zone offset.
            report.put("scanTime", LocalDateTime.now().toString());
            report.put("totalRows", result.getTotalRows());
            report.put("totalColumns", result.getTotalColumns());
            report.put("anomalyCount", result.getAnomalyCount());
            report.put("qualityScore", result.getDataQualityScore());
            report.put("summary", result.getSummary());
            report.put("anomalies", result.getAnomalies());
            report.put("insights", result.getInsights());
            
            return Result.success(report);
            
        } catch (Exception e) {
            logger.error("Error exporting report", e);
            return Result.error(500, "Error exporting report: " + e.getMessage());
        }
    }
    
    /**
     * 处理异常数据
     */
    @PostMapping("/process")
    @Operation(summary = "处理异常数据", description = "根据选择的方式处理异常数据")
    public ResponseEntity<?> processAnomalies(
            @RequestParam MultipartFile file,
            @RequestParam String anomaliesJson,
            @RequestParam(required = false, defaultValue = "fix") String processMode,
            @RequestParam(required = false, defaultValue = "zh") String language) {
        
        logger.info("Processing anomalies with mode: {}", processMode);
        
        try {
            // 解析异常数据
            ObjectMapper mapper = new ObjectMapper();
            // anomaliesJson must be a JSON array of AnomalyItem objects. Malformed input throws
            // before the service is called and ends in the 500 response below.
            List<AnomalyItem> anomalies = mapper.readValue(anomaliesJson, 
                mapper.getTypeFactory().constructCollectionType(List.class, AnomalyItem.class));
            
            // The returned ProcessResult holds the modified workbook, which this method closes
            // after writing it to the buffer.
            ProcessResult result = anomalyDetectionService.processAnomalies(file, anomalies, processMode, language);
            
            // 获取处理后的工作簿
            Workbook originalWorkbook = result.getWorkbook();
            
            // HSSF工作簿的首个工作表复制到新的XSSFWorkbook中输出
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Only HSSF workbooks are converted, because the download name always ends in .xlsx.
            // Only the first sheet is copied, and only values, formula text and date formats are
            // copied; other styles, merges, widths and other sheets are dropped. Any other workbook type is written as
            // it is.
            if (originalWorkbook instanceof HSSFWorkbook) {
                XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
                Sheet originalSheet = originalWorkbook.getSheetAt(0);
                
                // 创建新的工作表
                XSSFSheet xssfSheet = xssfWorkbook.createSheet(originalSheet.getSheetName());
                // Keyed by number-format string so cells with the same date format share one
                // style, which keeps the style count in the new workbook bounded.
                Map<String, CellStyle> dateStyles = new HashMap<>();
                
                // 复制数据
                for (int rowIdx = 0; rowIdx <= originalSheet.getLastRowNum(); rowIdx++) {
                    Row originalRow = originalSheet.getRow(rowIdx);
                    if (originalRow != null) {
                        XSSFRow xssfRow = xssfSheet.createRow(rowIdx);
                        // getLastCellNum is one past the last cell index, hence <. It is -1 for a
                        // row with no cells, so the loop body never runs.
                        for (int colIdx = 0; colIdx < originalRow.getLastCellNum(); colIdx++) {
                            Cell originalCell = originalRow.getCell(colIdx);
                            if (originalCell != null) {
                                // The target cell is created with the source cell's type before
                                // its value is set.
                                XSSFCell xssfCell = xssfRow.createCell(colIdx, originalCell.getCellType());
                                // 复制值
                                switch (originalCell.getCellType()) {
                                    case STRING:
                                        xssfCell.setCellValue(originalCell.getStringCellValue());
                                        break;
                                    case NUMERIC:
                                        xssfCell.setCellValue(originalCell.getNumericCellValue());
                                        // Excel stores dates as serial numbers, so without the
                                        // copied format a date cell would show as a plain number.
                                        copyDateFormat(originalCell, xssfCell, dateStyles);
                                        break;
                                    case BOOLEAN:
                                        xssfCell.setCellValue(originalCell.getBooleanCellValue());
                                        break;
                                    case FORMULA:
                                        // Only the formula text is copied, not its cached result.
                                        xssfCell.setCellFormula(originalCell.getCellFormula());
                                        break;
                                    default:
                                        // Blank and error cells end up here and are written as the
                                        // text returned by toString.
                                        xssfCell.setCellValue(originalCell.toString());
                                        break;
                                }
                            }
                        }
                    }
                }
                
                // The XSSF copy is what the client receives; the HSSF workbook itself is never
                // written to the response.
                xssfWorkbook.write(bos);
                xssfWorkbook.close();
            } else {
                // 其他格式直接写入
                originalWorkbook.write(bos);
            }
            
            byte[] excelBytes = bos.toByteArray();
            bos.close();
            // Both workbooks are closed only after their bytes have been captured in excelBytes.
            originalWorkbook.close();
            
            // 设置文件名
            String originalName = file.getOriginalFilename();
            // The split is at the last dot: "report.v2.xls" gives base "report.v2" and the new
            // name "report.v2_已处理.xlsx". A name with no dot is used whole.
            int dotIndex = originalName.lastIndexOf(".");
            String baseName = dotIndex >= 0 ? originalName.substring(0, dotIndex) : originalName;
            String newName = baseName + "_已处理.xlsx";
            // URLEncoder does form encoding and turns spaces into "+". Replacing "+" with %20
            // gives the percent-encoding that filename* expects, so "my file" becomes "my+file"
            // and then "my%20file".
            String encodedName = URLEncoder.encode(newName, StandardCharsets.UTF_8)
                    .replace("+", "%20");
            
            // 设置响应头
            HttpHeaders headers = new HttpHeaders();
            // The RFC 5987 filename* form with UTF-8 lets browsers keep the Chinese suffix in the
            // saved name.
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + encodedName);
            // The body is raw file bytes, so the count of processed anomalies travels in a custom
            // header.
            headers.add("X-Processed-Count", String.valueOf(result.getProcessedCount()));
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            
            return ResponseEntity.ok()
                .headers(headers)
                .body(excelBytes);
            
        } catch (Exception e) {
            logger.error("Error processing anomalies", e);
            // On failure the response is HTTP 500 with a Result JSON body instead of a file, so
            // clients must check the status before saving the body.
            return ResponseEntity.status(500)
                .body(Result.error(500, "Error processing anomalies: " + e.getMessage()));
        }
    }
    
    /**
     * 获取AI处理建议
     */
    @PostMapping("/ai-suggest")
    @Operation(summary = "获取AI处理建议", description = "使用AI分析异常并提供处理建议")
    public Result<Map<String, Object>> getAISuggestion(
            @RequestBody List<AnomalyItem> anomalies,
            @RequestParam(required = false, defaultValue = "zh") String language) {
        
        // A JSON null body would make this line throw before the try block, so that error is not
        // turned into a Result.
        logger.info("Getting AI suggestion for {} anomalies", anomalies.size());
        
        try {
            // The suggestion text returned here is what a client can send back as aiSuggestion to
            // /process-with-ai.
            String suggestion = anomalyDetectionService.getAIProcessingSuggestion(anomalies, language);
            
            Map<String, Object> result = new HashMap<>();
            result.put("suggestion", suggestion);
            result.put("anomalyCount", anomalies.size());
            
            return Result.success(result);
            
        } catch (Exception e) {
            logger.error("Error getting AI suggestion", e);
            return Result.error(500, "Error getting AI suggestion: " + e.getMessage());
        }
    }
    
    /**
     * 使用AI建议处理异常
     */
    @PostMapping("/process-with-ai")
    @Operation(summary = "使用AI建议处理异常", description = "根据AI建议智能处理异常数据")
    public ResponseEntity<?> processAnomaliesWithAI(
            @RequestParam MultipartFile file,
            @RequestParam String anomaliesJson,
            @RequestParam String aiSuggestion,
            @RequestParam(required = false, defaultValue = "fix") String processMode,
            @RequestParam(required = false, defaultValue = "zh") String language) {
        
        logger.info("Processing anomalies with AI guidance, mode: {}", processMode);
        
        try {
            // 解析异常数据
            ObjectMapper mapper = new ObjectMapper();
            // Same parsing as in processAnomalies. This endpoint differs only in the service call,
            // which also receives the suggestion text, and in the download name suffix.
            List<AnomalyItem> anomalies = mapper.readValue(anomaliesJson, 
                mapper.getTypeFactory().constructCollectionType(List.class, AnomalyItem.class));
            
            ProcessResult result = anomalyDetectionService.processAnomaliesWithAI(
                file, anomalies, aiSuggestion, processMode, language);
            
            // 获取处理后的工作簿
            Workbook originalWorkbook = result.getWorkbook();
            
            // HSSF工作簿的首个工作表复制到新的XSSFWorkbook中输出
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Same HSSF-to-XSSF copy as in processAnomalies, including its limits; a change to one
            // copy loop needs the same change in the other.
            if (originalWorkbook instanceof HSSFWorkbook) {
                XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
                Sheet originalSheet = originalWorkbook.getSheetAt(0);
                XSSFSheet xssfSheet = xssfWorkbook.createSheet(originalSheet.getSheetName());
                Map<String, CellStyle> dateStyles = new HashMap<>();
                
                // 复制数据
                for (int rowIdx = 0; rowIdx <= originalSheet.getLastRowNum(); rowIdx++) {
                    Row originalRow = originalSheet.getRow(rowIdx);
                    if (originalRow != null) {
                        XSSFRow xssfRow = xssfSheet.createRow(rowIdx);
                        for (int colIdx = 0; colIdx < originalRow.getLastCellNum(); colIdx++) {
                            Cell originalCell = originalRow.getCell(colIdx);
                            if (originalCell != null) {
                                XSSFCell xssfCell = xssfRow.createCell(colIdx, originalCell.getCellType());
                                // 复制值
                                switch (originalCell.getCellType()) {
                                    case STRING:
                                        xssfCell.setCellValue(originalCell.getStringCellValue());
                                        break;
                                    case NUMERIC:
                                        xssfCell.setCellValue(originalCell.getNumericCellValue());
                                        copyDateFormat(originalCell, xssfCell, dateStyles);
                                        break;
                                    case BOOLEAN:
                                        xssfCell.setCellValue(originalCell.getBooleanCellValue());
                                        break;
                                    case FORMULA:
                                        xssfCell.setCellFormula(originalCell.getCellFormula());
                                        break;
                                    default:
                                        xssfCell.setCellValue(originalCell.toString());
                                        break;
                                }
                            }
                        }
                    }
                }
                
                xssfWorkbook.write(bos);
                xssfWorkbook.close();
            } else {
                originalWorkbook.write(bos);
            }
            
            byte[] excelBytes = bos.toByteArray();
            bos.close();
            originalWorkbook.close();
            
            // 设置文件名
            String originalName = file.getOriginalFilename();
            int dotIndex = originalName.lastIndexOf(".");
            String baseName = dotIndex >= 0 ? originalName.substring(0, dotIndex) : originalName;
            // The "_AI处理" suffix tells this download apart from the /process output. The split at
            // the last dot works as in processAnomalies.
            String newName = baseName + "_AI处理.xlsx";
            String encodedName = URLEncoder.encode(newName, StandardCharsets.UTF_8)
                    .replace("+", "%20");
            
            // 设置响应头
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + encodedName);
            headers.add("X-Processed-Count", String.valueOf(result.getProcessedCount()));
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            
            return ResponseEntity.ok()
                .headers(headers)
                .body(excelBytes);
            
        } catch (Exception e) {
            logger.error("Error processing anomalies with AI", e);
            return ResponseEntity.status(500)
                .body(Result.error(500, "Error processing anomalies with AI: " + e.getMessage()));
        }
    }
    
    /**
     * 获取异常类型
     */
    @GetMapping("/types")
    @Operation(summary = "获取支持的异常类型", description = "获取系统支持检测的异常类型列表")
    public Result<List<Map<String, String>>> getAnomalyTypes(
            @RequestParam(required = false, defaultValue = "zh") String language) {
        
        // Any value other than "en" (compared case-insensitively) gets Chinese text, including
        // unknown or empty language codes.
        boolean isZh = !"en".equalsIgnoreCase(language);
        
        // Arrays.asList gives a fixed-size list of the five types; each entry has the keys id,
        // name and description.
        List<Map<String, String>> types = Arrays.asList(
            createType("outlier", isZh ? "数值异常" : "Outlier", 
                isZh ? "偏离正常范围的数值" : "Values deviating from normal range"),
            createType("duplicate", isZh ? "重复数据" : "Duplicate", 
                isZh ? "重复出现的数据" : "Repeated data values"),
            createType("missing", isZh ? "缺失值" : "Missing Value", 
                isZh ? "空值或缺失数据" : "Empty or missing data"),
            createType("trend", isZh ? "趋势异常" : "Trend Anomaly", 
                isZh ? "数据趋势突变" : "Sudden trend changes"),
            createType("format", isZh ? "格式异常" : "Format Anomaly", 
                isZh ? "数据格式不一致" : "Inconsistent data format")
        );
        
        return Result.success(types);
    }
    
    /**
     * Each call builds a new mutable map, so the entries do not share state.
     */
    private Map<String, String> createType(String id, String name, String description) {
        Map<String, String> type = new HashMap<>();
        type.put("id", id);
        type.put("name", name);
        type.put("description", description);
        return type;
    }

    /** A date cell gets an XSSF style with the same number format, one style per format. */
    private static void copyDateFormat(Cell originalCell, Cell xssfCell, Map<String, CellStyle> dateStyles) {
        // isCellDateFormatted checks the cell's number format. Numeric cells without a date format
        // keep the new workbook's default style.
        if (DateUtil.isCellDateFormatted(originalCell)) {
            Workbook workbook = xssfCell.getSheet().getWorkbook();
            // computeIfAbsent creates a style only the first time a format appears: ten cells
            // formatted "yyyy-mm-dd" share one XSSF style.
            xssfCell.setCellStyle(dateStyles.computeIfAbsent(originalCell.getCellStyle().getDataFormatString(), fmt -> {
                CellStyle style = workbook.createCellStyle();
                // getFormat registers the format string in the XSSF workbook if needed and returns
                // the index that setDataFormat stores.
                style.setDataFormat(workbook.createDataFormat().getFormat(fmt));
                return style;
            }));
        }
    }
}
