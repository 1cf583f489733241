/*
 * Exposes HTTP endpoints that find and mask sensitive values in uploaded Excel files, and hands
 * detection and masking to SensitiveDataService. Detection and reporting return their data inside
 * a Result wrapper, while masking returns the masked workbook as a raw .xlsx download. The masking
 * path builds default strategies for nine type ids and lets an optional JSON config override them.
 * It then converts an .xls result into a new XSSF workbook and names the download after the
 * upload. The report path reruns detection without a type filter and adds a scan time and a
 * compliance verdict.
 */
package com.fenvanex.ai.controller;

import com.fenvanex.ai.model.sensitive.MaskingConfig;
import com.fenvanex.ai.model.sensitive.MaskingStrategy;
import com.fenvanex.ai.model.sensitive.SensitiveDataResult;
import com.fenvanex.ai.service.SensitiveDataService;
import com.fenvanex.common.Result;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * AI敏感数据检测与脱敏Controller
 */
@RestController
@RequestMapping("/api/v1/ai/sensitive")
@Tag(name = "AI Sensitive Data", description = "敏感数据检测与脱敏API")
public class AISensitiveDataController {

    private static final Logger logger = LoggerFactory.getLogger(AISensitiveDataController.class);

    @Autowired
    private SensitiveDataService sensitiveDataService;

    /**
     * 检测敏感数据
     */
    @PostMapping("/detect")
    @Operation(summary = "检测敏感数据", description = "检测Excel文件中的敏感数据")
    public Result<SensitiveDataResult> detectSensitiveData(
            @RequestParam MultipartFile file,
            @RequestParam(required = false) List<String> types,
            @RequestParam(required = false, defaultValue = "zh") String language) {

        logger.info("Detecting sensitive data in file: {}", file.getOriginalFilename());

        try {
            // Both types and language pass through unchanged; types is null when the request omits
            // it, so the service decides which types to check.
            SensitiveDataResult result = sensitiveDataService.detectSensitiveData(file, types, language);
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error detecting sensitive data", e);
            // Any failure, including an unreadable upload, comes back as code 500 inside the
            // Result body, with the exception message appended.
            return Result.error(500, "Error detecting sensitive data: " + e.getMessage());
        }
    }

    /**
     * 执行脱敏
     */
    @PostMapping("/mask")
    @Operation(summary = "执行脱敏", description = "对Excel文件中的敏感数据执行脱敏处理")
    public ResponseEntity<byte[]> applyMasking(
            @RequestParam MultipartFile file,
            @RequestParam(required = false) String configJson,
            @RequestParam(required = false, defaultValue = "zh") String language) {

        logger.info("Applying masking to file: {}", file.getOriginalFilename());

        try {
            // 默认脱敏配置，configJson 可覆盖
            MaskingConfig config = new MaskingConfig();

            // The keys are the same ids that getSensitiveTypes lists, and each starts at
            // PARTIAL_MASK, so a request with no configJson masks all nine types that way.
            Map<String, MaskingStrategy> defaultStrategies = new HashMap<>();

            // 设置默认脱敏策略
            defaultStrategies.put("phone", new MaskingStrategy("PARTIAL_MASK"));
            defaultStrategies.put("id_card", new MaskingStrategy("PARTIAL_MASK"));
            defaultStrategies.put("bank_card", new MaskingStrategy("PARTIAL_MASK"));
            defaultStrategies.put("email", new MaskingStrategy("PARTIAL_MASK"));
            defaultStrategies.put("passport", new MaskingStrategy("PARTIAL_MASK"));
            defaultStrategies.put("credit_code", new MaskingStrategy("PARTIAL_MASK"));
            defaultStrategies.put("license", new MaskingStrategy("PARTIAL_MASK"));
            defaultStrategies.put("plate", new MaskingStrategy("PARTIAL_MASK"));
            defaultStrategies.put("ip", new MaskingStrategy("PARTIAL_MASK"));

            // Strategies given in configJson, e.g. {"strategies":{"phone":{"type":"HASH_REPLACE"}}},
            // replace the defaults of their types.
            if (configJson != null && !configJson.isBlank()) {
                // Only the strategies map of the parsed config is used, because config is a
                // separate fresh object. Malformed JSON throws here and ends in the 500 response.
                MaskingConfig given = new ObjectMapper().readValue(configJson, MaskingConfig.class);
                if (given.getStrategies() != null) {
                    // putAll overwrites the defaults for keys present in the JSON and adds any
                    // keys outside the nine; a config naming only ip leaves the other eight at
                    // PARTIAL_MASK.
                    defaultStrategies.putAll(given.getStrategies());
                }
            }

            config.setStrategies(defaultStrategies);

            // The result carries the masked workbook that is serialized below and the masked count
            // that is sent back as a header.
            SensitiveDataService.MaskingResult result = sensitiveDataService.applyMasking(file, config);

            Workbook originalWorkbook = result.getWorkbook();

            // Output is always written as .xlsx
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // HSSF workbooks: copy the first sheet's data into a new XSSFWorkbook
            if (originalWorkbook instanceof HSSFWorkbook) {
                // Only the first sheet is carried over, and only its cell values and formulas, so
                // other sheets and formatting of an .xls upload are not in the download.
                XSSFWorkbook xssfWorkbook = new XSSFWorkbook();

                Sheet originalSheet = originalWorkbook.getSheetAt(0);
                XSSFSheet xssfSheet = xssfWorkbook.createSheet(originalSheet.getSheetName());

                // Copy data
                for (int rowIdx = 0; rowIdx <= originalSheet.getLastRowNum(); rowIdx++) {
                    // getLastRowNum is the index of the last row, so the bound is inclusive;
                    // absent rows are skipped and leave the same index gaps in the copy.
                    Row originalRow = originalSheet.getRow(rowIdx);
                    if (originalRow != null) {
                        XSSFRow xssfRow = xssfSheet.createRow(rowIdx);
                        // getLastCellNum is one past the last cell index, hence the strict bound;
                        // a row with no cells returns -1 and the loop does not run.
                        for (int colIdx = 0; colIdx < originalRow.getLastCellNum(); colIdx++) {
                            Cell originalCell = originalRow.getCell(colIdx);
                            if (originalCell != null) {
                                // The new cell keeps the source type. Formula text is copied
                                // without being evaluated, and blank or error cells fall to the
                                // default branch and are written as their toString text.
                                XSSFCell xssfCell = xssfRow.createCell(colIdx, originalCell.getCellType());
                                switch (originalCell.getCellType()) {
                                    case STRING:
                                        xssfCell.setCellValue(originalCell.getStringCellValue());
                                        break;
                                    case NUMERIC:
                                        xssfCell.setCellValue(originalCell.getNumericCellValue());
                                        break;
                                    case BOOLEAN:
                                        xssfCell.setCellValue(originalCell.getBooleanCellValue());
                                        break;
                                    case FORMULA:
                                        xssfCell.setCellFormula(originalCell.getCellFormula());
                                        break;
                                    default:
                                        xssfCell.setCellValue(originalCell.toString());
                                }
                            }
                        }
                    }
                }
                xssfWorkbook.write(bos);
                xssfWorkbook.close();
            } else {
                // Already XSSF workbook, write directly
                originalWorkbook.write(bos);
            }

            byte[] excelBytes = bos.toByteArray();
            bos.close();
            // The source workbook is closed only after both branches have finished writing into
            // bos, because the XSSF branch still reads from it during the copy.
            originalWorkbook.close();

            // 设置响应头
            String originalName = file.getOriginalFilename();
            // Example: "staff.list.xls" splits at the last dot into "staff.list" and becomes
            // "staff.list_脱敏.xlsx"; a name with no dot keeps the whole name as its base.
            int dotIndex = originalName.lastIndexOf(".");
            String baseName = dotIndex >= 0 ? originalName.substring(0, dotIndex) : originalName;
            String newName = baseName + "_脱敏.xlsx";
            // URLEncoder does form encoding, which turns spaces into "+". Replacing them gives the
            // percent form that filename* expects, so "my file" becomes my%20file.
            String encodedName = URLEncoder.encode(newName, "UTF-8").replace("+", "%20");

            HttpHeaders headers = new HttpHeaders();
            headers.add("Content-Disposition",
                       "attachment; filename*=UTF-8''" + encodedName);
            // Lets the client read the number of masked values without opening the file.
            headers.add("X-Masked-Count", String.valueOf(result.getMaskedCount()));
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);

            return ResponseEntity.ok().headers(headers).body(excelBytes);
        } catch (Exception e) {
            logger.error("Error applying masking", e);
            // Failures return status 500 with an empty body, so the cause appears only in the log.
            return ResponseEntity.status(500).body(null);
        }
    }

    /**
     * 生成合规报告
     */
    @PostMapping("/report")
    @Operation(summary = "生成合规报告", description = "生成敏感数据合规报告")
    public Result<Map<String, Object>> generateReport(
            @RequestParam MultipartFile file,
            @RequestParam(required = false, defaultValue = "pdf") String format,
            @RequestParam(required = false, defaultValue = "zh") String language) {

        logger.info("Generating compliance report for file: {}", file.getOriginalFilename());

        try {
            // 先检测敏感数据
            SensitiveDataResult detectResult = sensitiveDataService.detectSensitiveData(file, null, language);

            // 构建报告
            Map<String, Object> report = new HashMap<>();
            // The scan time is the server's local time when the report is built, in ISO-8601 form
            // without a zone.
            report.put("scanTime", LocalDateTime.now().toString());
            report.put("totalCells", detectResult.getTotalCells());
            report.put("sensitiveCount", detectResult.getSensitiveCells());
            report.put("riskLevel", detectResult.getRiskLevel());
            report.put("summary", detectResult.getSummary());
            report.put("recommendations", detectResult.getRecommendations());

            // 判断合规状态
            String complianceStatus = detectResult.getSensitiveCells() > 0 ?
                (language.equals("en") ? "Non-compliant" : "不合规") :
                (language.equals("en") ? "Compliant" : "合规");
            // Any sensitive cell at all makes the file non-compliant, and the risk level plays no
            // part. Only the exact string "en" gives English, so "EN" or "fr" get the Chinese
            // labels.
            report.put("complianceStatus", complianceStatus);

            return Result.success(report);
        } catch (Exception e) {
            logger.error("Error generating report", e);
            return Result.error(500, "Error generating report: " + e.getMessage());
        }
    }

    /**
     * 获取支持的敏感数据类型
     */
    @GetMapping("/types")
    @Operation(summary = "获取支持的敏感数据类型", description = "获取系统支持检测的敏感数据类型列表")
    public Result<List<Map<String, String>>> getSensitiveTypes(
            @RequestParam(required = false, defaultValue = "zh") String language) {

        // Arrays.asList gives a fixed-size list whose order is the order clients receive; the ids
        // match the keys of the default masking strategies.
        List<Map<String, String>> types = Arrays.asList(
            createType("id_card", "身份证号", "ID Card", language),
            createType("phone", "手机号码", "Phone Number", language),
            createType("bank_card", "银行卡号", "Bank Card", language),
            createType("email", "电子邮箱", "Email", language),
            createType("passport", "护照号码", "Passport", language),
            createType("credit_code", "统一社会信用代码", "Credit Code", language),
            createType("license", "驾驶证号", "License", language),
            createType("plate", "车牌号码", "License Plate", language),
            createType("ip", "IP地址", "IP Address", language)
        );

        return Result.success(types);
    }

    /**
     * Picks the English name only when language equals "en" exactly and the Chinese name
     * otherwise; each map holds just the keys id and name.
     */
    private Map<String, String> createType(String id, String zhName, String enName, String language) {
        Map<String, String> type = new HashMap<>();
        type.put("id", id);
        type.put("name", language.equals("en") ? enName : zhName);
        return type;
    }
}
