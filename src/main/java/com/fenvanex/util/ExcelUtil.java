/*
 * Reads spreadsheet data sources into header-keyed records and fills a template workbook per
 * record, either as one output file per record or as one workbook with a filled sheet per record.
 * Reading goes through ContentProcessUtil rows, each a map with a rowData list and an isBlank
 * flag, which toRecords turns into records keyed by the first row. Both generators name their
 * output through outputFileName and settle existing files with resolveConflict. They check the
 * thread's interrupt flag before each record and report progress in the range 30 to 80.
 */
package com.fenvanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Excel 模板与数据源读写工具：模板填充由 ExcelTemplateUtil 完成，表头与预览读取由 ContentProcessUtil 完成
 */
public class ExcelUtil {

    /**
     * Opens the workbook through a stream, so closing it never writes back into the file.
     */
    public static Workbook readExcelToWorkbook(File file) throws Exception {
        // The stream is closed as soon as create returns, so the workbook must not depend on it;
        // POI's stream path reads the content into memory first.
        try (InputStream in = new FileInputStream(file)) {
            return WorkbookFactory.create(in);
        }
    }

    public static Set<String> getTemplatePlaceholders(File templateFile) {
        // A LinkedHashSet keeps the order the placeholders were found in and drops repeats.
        return new LinkedHashSet<>(ExcelTemplateUtil.parseTemplatePlaceholders(templateFile));
    }

    /**
     * 第一行为表头
     */
    public static List<String> getExcelHeaders(File dataFile) {
        // Asking for one row reads only the header row; an empty source gives an empty list rather
        // than an error.
        List<Map<String, Object>> first = ContentProcessUtil.readPreviewData(dataFile, 1);
        return first.isEmpty() ? new ArrayList<>() : headers(first.get(0));
    }

    /**
     * Only the header and the first rows are read, not the whole data source.
     */
    public static List<Map<String, Object>> readPreviewData(File dataFile, int limit) {
        // limit + 1 because the header is one of the rows read and toRecords drops it; e.g. limit
        // 5 reads six rows and yields at most five records, fewer if some are blank.
        return toRecords(ContentProcessUtil.readPreviewData(dataFile, limit + 1));
    }

    /**
     * 读取数据源：第一行为表头，其余每个非空行为一条以表头为键的记录
     */
    public static List<Map<String, Object>> readExcelToMap(File dataFile) {
        // Integer.MAX_VALUE lifts the row limit, so the whole source is read.
        return toRecords(ContentProcessUtil.readPreviewData(dataFile, Integer.MAX_VALUE));
    }

    private static List<String> headers(Map<String, Object> rowInfo) {
        List<String> headers = new ArrayList<>();
        // A null cell becomes an empty header and text is trimmed, so " name " and "name" give the
        // same key.
        for (Object value : (List<?>) rowInfo.get("rowData")) {
            headers.add(value == null ? "" : value.toString().trim());
        }
        return headers;
    }

    private static List<Map<String, Object>> toRecords(List<Map<String, Object>> rows) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<String> headers = null;
        for (Map<String, Object> rowInfo : rows) {
            // The first row, blank or not, becomes the header.
            if (headers == null) {
                headers = headers(rowInfo);
                continue;
            }
            // Blank data rows yield no record but do not end reading; later rows are still
            // converted.
            if (Boolean.TRUE.equals(rowInfo.get("isBlank"))) {
                continue;
            }
            List<?> rowData = (List<?>) rowInfo.get("rowData");
            Map<String, Object> record = new LinkedHashMap<>();
            // Keys follow header order. Columns with an empty header are left out, and cells past
            // the end of a short row or null cells become "". A repeated header keeps its first
            // position but the value of its last column. E.g. headers [name, "", age] and row
            // [Ann, x] give {name=Ann, age=""}.
            for (int i = 0; i < headers.size(); i++) {
                if (!headers.get(i).isEmpty()) {
                    Object value = i < rowData.size() ? rowData.get(i) : null;
                    record.put(headers.get(i), value != null ? value : "");
                }
            }
            result.add(record);
        }
        return result;
    }

    /**
     * The generated file name, ending in .xls where the template is an .xls workbook, whose format
     * the output keeps.
     */
    private static String outputFileName(File templateFile, String fileNamePattern, Map<String, Object> data, int index) {
        String fileName = ExcelTemplateUtil.generateFileName(fileNamePattern, data, index);
        // With an .xls template a generated "Ann.xlsx" becomes "Ann.xls"; names not ending in
        // .xlsx stay as they are.
        if ("xls".equalsIgnoreCase(FileUtil.getFileExtension(templateFile.getName()))) {
            fileName = fileName.replaceAll("\\.xlsx$", ".xls");
        }
        return fileName;
    }

    /**
     * 每条数据生成一个文件；conflictMode 为 rename、overwrite 或 skip
     */
    public static List<File> batchGenerateExcel(File templateFile, List<Map<String, Object>> dataList, File outputDir,
                                                String fileNamePattern, String conflictMode,
                                                BiConsumer<Integer, String> progressCallback) {
        List<File> generatedFiles = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            // Checked before each record, so a cancel stops at a record boundary and files already
            // written stay on disk.
            stopIfCancelled();
            String fileName = outputFileName(templateFile, fileNamePattern, dataList.get(i), i);
            // The generated name is sanitized before it is joined to outputDir; a null from
            // resolveConflict means this record is skipped.
            File outputFile = resolveConflict(new File(outputDir, FileUtil.sanitizeOriginalFilename(fileName)), conflictMode);
            if (outputFile != null) {
                ExcelTemplateUtil.smartFillTemplate(templateFile, dataList.get(i), outputFile);
                // With overwrite, two rows of the same name write one file, which is listed once
                if (!generatedFiles.contains(outputFile)) {
                    generatedFiles.add(outputFile);
                }
            }
            // Progress is reported even for skipped records; with 4 records integer division gives
            // 42, 55, 67 and 80.
            progressCallback.accept(30 + (i + 1) * 50 / dataList.size(), "已处理 " + (i + 1) + "/" + dataList.size());
        }
        return generatedFiles;
    }

    /**
     * 生成一个文件，每条数据一个工作表（复制模板的第一个工作表），工作表按文件名规则命名，文件按第一条数据命名
     */
    public static File generateSingleFileMultiSheet(File templateFile, List<Map<String, Object>> dataList, File outputDir,
                                                    String fileNamePattern, String conflictMode,
                                                    BiConsumer<Integer, String> progressCallback) {
        // No records means no file and a null result, the same as a skip by conflictMode.
        if (dataList.isEmpty()) {
            return null;
        }
        String fileName = outputFileName(templateFile, fileNamePattern, dataList.get(0), 0);
        File outputFile = resolveConflict(new File(outputDir, FileUtil.sanitizeOriginalFilename(fileName)), conflictMode);
        if (outputFile == null) {
            return null;
        }
        try (Workbook workbook = readExcelToWorkbook(templateFile)) {
            // Counted before any cloning, so indices 0 to templateSheets - 1 stay the template's
            // own sheets, which are removed after the loop.
            int templateSheets = workbook.getNumberOfSheets();
            for (int i = 0; i < dataList.size(); i++) {
                stopIfCancelled();
                // Clones are appended after the template sheets, so index 0 is always the unfilled
                // template sheet.
                Sheet sheet = workbook.cloneSheet(0);
                ExcelTemplateUtil.fillSheet(sheet, dataList.get(i));
                // The sheet name comes from the file name pattern with a trailing .xls or .xlsx
                // removed; a blank result falls back to Sheet1, Sheet2 and so on by position.
                String name = ExcelTemplateUtil.generateFileName(fileNamePattern, dataList.get(i), i).replaceAll("\\.xlsx?$", "");
                name = WorkbookUtil.createSafeSheetName(name.isBlank() ? "Sheet" + (i + 1) : name);
                String unique = name;
                // Template sheets are still present here, so a name equal to one of theirs also
                // gets a suffix. Cutting to 25 chars leaves room for "(n)" within the 31-char
                // sheet name limit up to n = 9999; e.g. a second "Ann" becomes "Ann(2)", a third
                // "Ann(3)".
                for (int n = 2; workbook.getSheetIndex(unique) >= 0; n++) {
                    unique = WorkbookUtil.createSafeSheetName(name.substring(0, Math.min(name.length(), 25)) + "(" + n + ")");
                }
                workbook.setSheetName(workbook.getSheetIndex(sheet), unique);
                progressCallback.accept(30 + (i + 1) * 50 / dataList.size(), "已生成工作表: " + unique);
            }
            // Removing from the last template index downward keeps the lower indices valid while
            // deleting; afterwards the first clone is at index 0, which is made the active sheet.
            for (int i = templateSheets - 1; i >= 0; i--) {
                workbook.removeSheetAt(i);
            }
            workbook.setActiveSheet(0);
            // The output file is created only here, so a failure or cancel earlier leaves no
            // partial file.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                workbook.write(fos);
            }
        } catch (Exception e) {
            // Any failure, including the CancellationException from stopIfCancelled, reaches the
            // caller wrapped in this RuntimeException.
            throw new RuntimeException("模板生成单文件多Sheet失败", e);
        }
        return outputFile;
    }

    /**
     * A cancelled task interrupts this thread, and generation stops there.
     */
    private static void stopIfCancelled() {
        // isInterrupted reads the flag without clearing it, so later checks on this thread see the
        // same cancel.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("任务已取消");
        }
    }

    private static File resolveConflict(File target, String conflictMode) {
        // When the target exists, a null or unknown mode, including rename, falls through to
        // resolveUniqueFile.
        if (!target.exists() || "overwrite".equals(conflictMode)) {
            return target;
        }
        return "skip".equals(conflictMode) ? null : FileUtil.resolveUniqueFile(target);
    }
}
