/*
 * Turns uploaded tables into lists of string rows, and turns such rows back into spreadsheets.
 * recognizeTable dispatches on the lowercased file extension. Excel files are read directly from
 * their first sheet with full confidence, and images go to AIService's vision call with a fixed
 * JSON-format prompt, whose reply is parsed into a TableRecognizeResult. Any other file type gets
 * a result with status error. The export endpoint writes a posted result into a new one-sheet
 * .xlsx and turns numeric text into numbers. The enhance endpoint appends the AI's answer to a
 * prompt from TableRecognizePromptTemplate onto the result's message.
 */
package com.fenvanex.ai.controller;

import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.model.ocr.TableRecognizeResult;
import com.fenvanex.ai.prompt.TableRecognizePromptTemplate;
import com.fenvanex.ai.service.AIService;
import com.fenvanex.common.Result;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * AI表格识别Controller
 */
@RestController
@RequestMapping("/api/v1/ai/ocr")
@Tag(name = "AI Table OCR", description = "AI表格识别接口")
public class AITableOCRController {

    private static final Logger logger = LoggerFactory.getLogger(AITableOCRController.class);

    /**
     * Both collaborators arrive through the constructor and are never reassigned.
     */
    private final AIService aiService;
    private final TableRecognizePromptTemplate promptTemplate;

    public AITableOCRController(AIService aiService,
                               TableRecognizePromptTemplate promptTemplate) {
        this.aiService = aiService;
        this.promptTemplate = promptTemplate;
    }

    /**
     * 识别表格
     */
    @PostMapping("/recognize")
    @Operation(summary = "识别表格", description = "从图片中识别表格结构")
    public Result<TableRecognizeResult> recognizeTable(
            @RequestParam("file") MultipartFile file,
            @RequestParam(required = false, defaultValue = "zh") String language) {

        logger.info("Recognizing table from file: {}", file.getOriginalFilename());

        // An empty upload is refused with code 400 before any reading or AI call.
        if (file.isEmpty()) {
            return Result.error(400, "File is required");
        }

        try {
            // Lowercasing lets names such as "DATA.XLSX" or "scan.PNG" match the extension checks
            // below.
            String fileName = file.getOriginalFilename().toLowerCase();

            // 如果是Excel文件，直接分析现有数据
            if (fileName != null && (fileName.endsWith(".xlsx") || fileName.endsWith(".xls"))) {
                return analyzeExistingExcel(file);
            }
            // 如果是图片文件，使用 AI Vision 进行 OCR 识别
            else if (fileName != null && (fileName.endsWith(".png") || fileName.endsWith(".jpg")
                    || fileName.endsWith(".jpeg") || fileName.endsWith(".bmp"))) {
                return recognizeTableFromImage(file, language);
            }
            // 不支持的文件类型
            else {
                // Unsupported types still return a successful Result; the failure shows only as
                // status "error" and zero confidence inside the body, as it does for OCR failures.
                TableRecognizeResult result = new TableRecognizeResult();
                result.setStatus("error");
                result.setMessage("Unsupported file type. Please upload Excel or image files.");
                result.setConfidence(0.0);
                return Result.success(result);
            }
        } catch (Exception e) {
            logger.error("Error recognizing table", e);
            return Result.error(500, "Error recognizing table: " + e.getMessage());
        }
    }

    /**
     * 从图片中识别表格（使用 AI Vision OCR）
     */
    private Result<TableRecognizeResult> recognizeTableFromImage(MultipartFile file, String language) throws Exception {
        logger.info("Recognizing table from image using AI OCR");

        // 读取图片数据
        byte[] imageData = file.getBytes();
        // Falls back to image/png when the client sends no content type; the image bytes are
        // passed on unchanged whatever their real format.
        String mimeType = file.getContentType();
        if (mimeType == null) {
            mimeType = "image/png";
        }

        // 构建 OCR prompt
        String systemPrompt = "You are an expert in table recognition and OCR. " +
                "Your task is to extract table data from images and return it in JSON format.";

        // Only the exact value "zh" selects the Chinese prompt, and any other value gets the
        // English one.
        String userPrompt = language.equals("zh") ?
                "请识别这张图片中的表格，提取所有数据。请返回 JSON 格式：" +
                "{\"tableData\": [[\"col1\", \"col2\"], [\"row1col1\", \"row1col2\"]], " +
                "\"rows\": 数字，\"columns\": 数字，\"confidence\": 数字}。" +
                "只返回 JSON，不要其他内容。" :
                "Please recognize the table in this image and extract all data. " +
                "Return JSON format: " +
                "{\"tableData\": [[\"col1\", \"col2\"], [\"row1col1\", \"row1col2\"]], " +
                "\"rows\": number, \"columns\": number, \"confidence\": number}. " +
                "Only return JSON, no other content.";

        // 调用 AI Vision
        AIResponse response = aiService.chatWithImage(systemPrompt, userPrompt, imageData, mimeType);

        // A failed AI call is also wrapped in a successful Result, carrying status error and the
        // service's error message.
        if (!response.isSuccess()) {
            TableRecognizeResult result = new TableRecognizeResult();
            result.setStatus("error");
            result.setMessage("OCR failed: " + response.getErrorMessage());
            result.setConfidence(0.0);
            return Result.success(result);
        }

        // 解析 AI 返回的结果
        TableRecognizeResult result = parseOCRResult(response.getContent());
        return Result.success(result);
    }

    /**
     * 解析 OCR 结果
     */
    private TableRecognizeResult parseOCRResult(String content) {
        TableRecognizeResult result = new TableRecognizeResult();

        try {
            // 尝试提取 JSON 部分
            int startIndex = content.indexOf('{');
            int endIndex = content.lastIndexOf('}');

            // Needs both braces, with the closing one after the opening one; a reply without them
            // becomes a parse-failure result rather than an exception.
            if (startIndex >= 0 && endIndex > startIndex) {
                String jsonContent = content.substring(startIndex, endIndex + 1);

                // 使用 Jackson 解析 JSON
                ObjectMapper mapper = new ObjectMapper();
                JsonNode json = mapper.readTree(jsonContent);

                // 解析 tableData
                List<List<String>> tableData = new ArrayList<>();
                if (json.has("tableData")) {
                    JsonNode tableDataNode = json.get("tableData");
                    // Each inner array becomes one row, and every cell goes through asText, so
                    // numbers arrive as text and rows may differ in length.
                    for (JsonNode row : tableDataNode) {
                        List<String> rowData = new ArrayList<>();
                        for (JsonNode cell : row) {
                            rowData.add(cell.asText());
                        }
                        tableData.add(rowData);
                    }
                }

                result.setTableData(tableData);
                // Counts reported by the model take precedence over the parsed data. Without them,
                // [["a","b"],["c"]] gives 2 rows (list size) and 2 columns (first row's size).
                result.setRows(json.has("rows") ? json.get("rows").asInt() : tableData.size());
                result.setColumns(json.has("columns") ? json.get("columns").asInt() : (tableData.isEmpty() ? 0 : tableData.get(0).size()));
                // Confidence uses the 0–100 scale that the Excel path fills with 100.0, and it
                // defaults to 85.0 when the model leaves it out.
                result.setConfidence(json.has("confidence") ? json.get("confidence").asDouble() : 85.0);
                result.setStatus("success");
                result.setMessage("Table recognized successfully from image");
            } else {
                result.setStatus("error");
                result.setMessage("Failed to parse OCR result");
                result.setConfidence(0.0);
            }
        } catch (Exception e) {
            // Invalid JSON between the braces lands here and becomes an error result instead of
            // reaching the endpoint.
            logger.error("Error parsing OCR result", e);
            result.setStatus("error");
            result.setMessage("Error parsing OCR result: " + e.getMessage());
            result.setConfidence(0.0);
        }

        return result;
    }

    /**
     * 分析已存在的Excel文件
     */
    private Result<TableRecognizeResult> analyzeExistingExcel(MultipartFile file) throws Exception {
        TableRecognizeResult result = new TableRecognizeResult();

        // Try-with-resources closes the workbook and the stream even on the early return for an
        // empty sheet, and WorkbookFactory handles both .xls and .xlsx content.
        try (InputStream is = file.getInputStream();
             Workbook workbook = WorkbookFactory.create(is)) {

            // Only the first sheet is read; any other sheets are ignored.
            Sheet sheet = workbook.getSheetAt(0);
            int lastRow = sheet.getLastRowNum();

            // getLastRowNum is negative for a sheet without rows, while a sheet whose only row is
            // at index 0 passes this check.
            if (lastRow < 0) {
                result.setStatus("error");
                result.setMessage("Excel file is empty");
                return Result.success(result);
            }

            // 读取表格数据
            List<List<String>> tableData = new ArrayList<>();

            for (int i = 0; i <= lastRow; i++) {
                Row row = sheet.getRow(i);
                // Absent rows are skipped rather than added as empty lists, so rows in tableData
                // shift up wherever the sheet has gaps.
                if (row != null) {
                    List<String> rowData = new ArrayList<>();
                    int lastCell = row.getLastCellNum();

                    // getLastCellNum is one past the last index, and getCellValue fills gaps
                    // inside a row with empty strings so column positions stay aligned.
                    for (int j = 0; j < lastCell; j++) {
                        Cell cell = row.getCell(j);
                        rowData.add(getCellValue(cell));
                    }
                    tableData.add(rowData);
                }
            }

            result.setTableData(tableData);
            result.setRows(tableData.size());
            // The column count comes from the first kept row only, although later rows may be
            // longer or shorter.
            result.setColumns(tableData.isEmpty() ? 0 : tableData.get(0).size());
            result.setConfidence(100.0);
            result.setStatus("success");
            result.setMessage("Excel data extracted successfully");
        }

        return Result.success(result);
    }

    /**
     * 导出为Excel
     */
    @PostMapping("/export")
    @Operation(summary = "导出为Excel", description = "将识别的表格数据导出为Excel文件")
    public ResponseEntity<byte[]> exportToExcel(
            @RequestBody TableRecognizeResult tableData) throws IOException {

        // A missing or empty table throws IllegalArgumentException, which this method leaves to
        // the framework's error handling.
        if (tableData.getTableData() == null || tableData.getTableData().isEmpty()) {
            throw new IllegalArgumentException("No table data to export");
        }

        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Sheet1");

            // 写入数据
            for (int i = 0; i < tableData.getTableData().size(); i++) {
                Row row = sheet.createRow(i);
                List<String> rowData = tableData.getTableData().get(i);

                for (int j = 0; j < rowData.size(); j++) {
                    Cell cell = row.createCell(j);
                    String value = rowData.get(j);

                    // 尝试设置为数字
                    if (value != null) {
                        try {
                            // parseDouble accepts forms such as "12.5", " 7 " and "1e3", which
                            // become numeric cells (1e3 as 1000); text it rejects is stored as a
                            // string, and null values leave the cell blank.
                            double numValue = Double.parseDouble(value);
                            cell.setCellValue(numValue);
                        } catch (NumberFormatException e) {
                            // 不是数字，设置为文本
                            cell.setCellValue(value);
                        }
                    }
                }
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            workbook.write(bos);

            // The bytes are captured before try-with-resources closes the workbook, and the
            // download name is fixed whatever the data.
            return ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename=table_export.xlsx")
                    .header("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    .body(bos.toByteArray());
        }
    }

    /**
     * AI增强识别
     */
    @PostMapping("/ai-enhance")
    @Operation(summary = "AI增强识别", description = "使用AI增强表格识别结果")
    public Result<TableRecognizeResult> aiEnhance(
            @RequestBody TableRecognizeResult tableData,
            @RequestParam(required = false, defaultValue = "zh") String language) {

        logger.info("AI enhancing table data");

        try {
            String systemPrompt = promptTemplate.getSystemPrompt(language);
            String userPrompt = promptTemplate.buildEnhancePrompt(tableData, language);

            AIResponse response = aiService.chat(systemPrompt, userPrompt);

            if (response.isSuccess()) {
                // The AI output is appended to the existing message after a blank line; when the
                // call fails, the posted data comes back unchanged.
                tableData.setMessage(tableData.getMessage() + "\n\n" + response.getContent());
            }

            return Result.success(tableData);

        } catch (Exception e) {
            logger.error("Error in AI enhance", e);
            return Result.error(500, "Error in AI enhance: " + e.getMessage());
        }
    }

    /**
     * 获取单元格值
     */
    private String getCellValue(Cell cell) {
        if (cell == null) {
            // A null cell is a gap inside a row, and it becomes an empty string.
            return "";
        }

        // Formula cells return their formula text rather than a computed value, and blank or error
        // cells give an empty string.
        return switch (cell.getCellType()) {
            case STRING -> cell.getStringCellValue();
            case NUMERIC -> {
                if (DateUtil.isCellDateFormatted(cell)) {
                    yield cell.getDateCellValue().toString();
                } else {
                    // Plain numbers keep Java's double formatting, so a cell holding 5 reads
                    // "5.0", while date-formatted cells use Date.toString instead.
                    yield String.valueOf(cell.getNumericCellValue());
                }
            }
            case BOOLEAN -> String.valueOf(cell.getBooleanCellValue());
            case FORMULA -> cell.getCellFormula();
            default -> "";
        };
    }
}
