/*
 * Fills text placeholders written as {key} or {a.b} in an Excel template with values from a map.
 * It can also list a template's placeholders and check a map against them. Every fill walks each
 * sheet, row and string cell, resolves each key through nested maps with getValueFromDataMap, and
 * writes the substituted text back. The batch method runs the single-file fill once per map and
 * names each output from a pattern that uses the same placeholder syntax. All methods are static
 * and share only the compiled pattern and the logger.
 */
package com.fenvanex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelTemplateUtil {
    
    private static final Logger logger = LoggerFactory.getLogger(ExcelTemplateUtil.class);
    
    /**
     * Leading and trailing spaces inside the braces are dropped from the captured key
     * because the group is reluctant: "{ name }" yields "name".
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\s*([^\\}]+?)\\s*\\}");
    
    public static void smartFillTemplate(File templateFile, Map<String, Object> dataMap, File outputFile) {
        // Resources close in reverse order after the write. The output file is opened before any
        // sheet is filled, so it is created or truncated even when filling later throws. Any
        // failure is logged and rethrown unchecked with its cause attached.
        try (Workbook workbook = ExcelUtil.readExcelToWorkbook(templateFile);
             FileOutputStream fos = new FileOutputStream(outputFile)) {
            
            for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
                Sheet sheet = workbook.getSheetAt(sheetIndex);
                fillSheet(sheet, dataMap);
            }
            
            workbook.write(fos);
            logger.info("智能模板填充完成，输出文件：{}", outputFile.getAbsolutePath());
            
        } catch (Exception e) {
            logger.error("智能填充模板Excel失败", e);
            throw new RuntimeException("智能填充模板Excel失败", e);
        }
    }
    
    static void fillSheet(Sheet sheet, Map<String, Object> dataMap) {
        // getLastRowNum is the index of the last row, so this bound is inclusive; rows never
        // created come back null and are skipped.
        for (int rowNum = 0; rowNum <= sheet.getLastRowNum(); rowNum++) {
            Row row = sheet.getRow(rowNum);
            if (row == null) continue;
            
            // getLastCellNum is one past the last cell index, so this bound is exclusive; it is -1
            // for a row without cells, which leaves the loop empty.
            for (int cellNum = 0; cellNum < row.getLastCellNum(); cellNum++) {
                Cell cell = row.getCell(cellNum);
                if (cell == null) continue;
                
                processCell(cell, dataMap);
            }
        }
    }
    
    private static void processCell(Cell cell, Map<String, Object> dataMap) {
        // Cells of every other type, formulas included, keep their content even if it looks like a
        // placeholder.
        CellType cellType = cell.getCellType();
        
        // Only text cells can carry placeholders
        switch (cellType) {
            case STRING:
                processStringCell(cell, dataMap);
                break;
            default:
                break;
        }
    }
    
    private static void processStringCell(Cell cell, Map<String, Object> dataMap) {
        String cellValue = cell.getStringCellValue();
        if (cellValue == null || cellValue.isEmpty()) {
            return;
        }
        
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(cellValue);
        StringBuffer sb = new StringBuffer();
        
        // Example: "Hi {user.name}!" with user mapped to {name: "Ann"} gives "Hi Ann!". A key with
        // no value gives "Hi !". appendReplacement copies the text before each match plus the
        // value, and appendTail adds what follows the last match.
        while (matcher.find()) {
            String placeholder = matcher.group(1);
            Object value = getValueFromDataMap(placeholder, dataMap);
            String replacement = value != null ? value.toString() : "";
            // quoteReplacement makes $ and backslash in values literal; without it a value such as
            // "$1" would be read as a group reference or make appendReplacement throw.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        
        String newCellValue = sb.toString();
        // The cell is rewritten only when the text changed, so cells without placeholders keep
        // their value exactly as read.
        if (!newCellValue.equals(cellValue)) {
            cell.setBlank();
            cell.setCellValue(newCellValue);
        }
    }
    
    // Resolves dotted keys such as "a.b.c" through nested maps
    private static Object getValueFromDataMap(String key, Map<String, Object> dataMap) {
        // Example: "a.b" looks up "a" in dataMap, then "b" in the map found there. A step that
        // lands on null or on a non-Map value gives null. The final value may be any object.
        String[] keys = key.split("\\.");
        Object value = dataMap;
        
        for (String k : keys) {
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(k);
            } else {
                return null;
            }
        }
        
        return value;
    }
    
    public static List<String> parseTemplatePlaceholders(File templateFile) {
        // Keys are kept in first-seen order, sheet by sheet and row by row, each only once.
        // Because the pattern trims spaces, "{ id }" and "{id}" give the same entry.
        List<String> placeholders = new ArrayList<>();
        
        try (Workbook workbook = ExcelUtil.readExcelToWorkbook(templateFile)) {
            for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
                Sheet sheet = workbook.getSheetAt(sheetIndex);
                
                for (int rowNum = 0; rowNum <= sheet.getLastRowNum(); rowNum++) {
                    Row row = sheet.getRow(rowNum);
                    if (row == null) continue;
                    
                    for (int cellNum = 0; cellNum < row.getLastCellNum(); cellNum++) {
                        Cell cell = row.getCell(cellNum);
                        if (cell == null || cell.getCellType() != CellType.STRING) continue;
                        
                        String cellValue = cell.getStringCellValue();
                        Matcher matcher = PLACEHOLDER_PATTERN.matcher(cellValue);
                        
                        while (matcher.find()) {
                            String placeholder = matcher.group(1);
                            if (!placeholders.contains(placeholder)) {
                                placeholders.add(placeholder);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("解析模板占位符失败", e);
            throw new RuntimeException("解析模板占位符失败", e);
        }
        
        return placeholders;
    }
    
    public static List<File> batchSmartFillTemplate(File templateFile, List<Map<String, Object>> dataList, 
                                                    File outputDir, String fileNamePattern) {
        List<File> generatedFiles = new ArrayList<>();
        
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        
        // Each map yields one file, and its zero-based index goes to the name fallback. The
        // template is read again for every item. If one fill throws, the loop stops, files already
        // written stay on disk and no list is returned.
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            
            String fileName = generateFileName(fileNamePattern, dataMap, i);
            
            File outputFile = FileUtil.resolveOutputFile(outputDir, fileName);
            
            smartFillTemplate(templateFile, dataMap, outputFile);
            generatedFiles.add(outputFile);
            
            logger.info("生成智能填充Excel文件：{}", outputFile.getAbsolutePath());
        }
        
        return generatedFiles;
    }
    
    static String generateFileName(String pattern, Map<String, Object> dataMap, int index) {
        // Example: pattern "report_{dept}_{date}" with dept "R/D" and no date gives "report_R_D_".
        // Then ".xlsx" is appended because neither Excel extension is present.
        String fileName = pattern;
        
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(fileName);
        StringBuffer sb = new StringBuffer();
        
        while (matcher.find()) {
            String placeholder = matcher.group(1);
            Object value = getValueFromDataMap(placeholder, dataMap);
            String replacement = value != null ? value.toString() : "";
            // Characters not allowed in file names become underscores
            replacement = replacement.replaceAll("[\\\\/:*?\"<>|]", "_");
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        
        fileName = sb.toString();
        
        // Any braces still left are replaced by the 1-based row number
        if (fileName.contains("{")) {
            // With index 0, a brace group still in the text, such as one brought in by a
            // substituted value, becomes "1".
            fileName = fileName.replaceAll("\\{[^}]+\\}", String.valueOf(index + 1));
        }
        
        // The check is case-sensitive, so a name ending in ".XLSX" still gets ".xlsx" appended.
        if (!fileName.endsWith(".xlsx") && !fileName.endsWith(".xls")) {
            fileName += ".xlsx";
        }
        
        return fileName;
    }
    
    public static Map<String, Object> validateTemplateMatch(File templateFile, Map<String, Object> dataMap) {
        Map<String, Object> result = new HashMap<>();
        
        List<String> placeholders = parseTemplatePlaceholders(templateFile);
        List<String> missingFields = new ArrayList<>();
        int matchedCount = 0;
        
        for (String placeholder : placeholders) {
            Object value = getValueFromDataMap(placeholder, dataMap);
            if (value != null) {
                matchedCount++;
            } else {
                missingFields.add(placeholder);
            }
        }
        
        result.put("totalPlaceholders", placeholders.size());
        result.put("matchedCount", matchedCount);
        result.put("missingFields", missingFields);
        // A key counts as matched whenever it resolves to non-null, even to an empty string.
        // matchRate is truncated to a whole percent, so 2 of 3 gives 66. A template with no
        // placeholders reports 100 and isValid true.
        result.put("matchRate", placeholders.isEmpty() ? 100 : (int) ((double) matchedCount / placeholders.size() * 100));
        result.put("isValid", missingFields.isEmpty());
        
        return result;
    }
}
