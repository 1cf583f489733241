/*
 * Cleans spreadsheet files with Apache POI and EasyExcel: it removes duplicate rows, replaces
 * formulas with their cached results, drops blank rows, columns and sheets, and builds row
 * previews for display. The three modifying public methods read the source file, change or copy
 * every sheet, and write the result to the output file, wrapping any failure in a
 * RuntimeException. The two preview methods read only the first sheet and return maps keyed
 * "rowIndex", "rowData" and either "isBlank" or "isDuplicate", swallowing errors. Blank checks and
 * duplicate keys use getCellValueAsString, so formula cells compare by formula text, not by
 * computed value. The EasyExcel helpers buffer rows in batches of BATCH_COUNT and write everything
 * to one sheet named "Sheet1".
 */
package com.fenvanex.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.metadata.WriteSheet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.ExternSheetReferenceToken;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaParsingWorkbook;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaRenderingWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.Pxg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static helpers; the logger is the only shared field, so calls on different
 * files need no ordering between them.
 */
public class CleanUtil {

    private static final Logger logger = LoggerFactory.getLogger(CleanUtil.class);

    /**
     * Number of rows the EasyExcel listeners buffer before each write to the output sheet, which
     * bounds memory to one batch instead of the whole file.
     */
    private static final int BATCH_COUNT = 1000;

    /**
     * 使用 POI 删除所有 Sheet 中的重复行
     * @param sourceFile 源文件
     * @param outputFile 输出文件
     * @param compareColIndices 比较列索引
     * @param keepFirst 是否保留最早重复项
     */
    public static void removeDuplicates(
            File sourceFile,
            File outputFile,
            List<Integer> compareColIndices,
            boolean keepFirst) {
        //使用POI方式处理多个sheet 能保证样式不变行列不变
        try (
                FileInputStream fis = new FileInputStream(sourceFile);
                Workbook workbook = WorkbookFactory.create(fis);
                FileOutputStream fos = new FileOutputStream(outputFile)) {

            // 遍历所有 Sheet，对每个 Sheet 进行独立去重处理
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                // Each sheet is deduplicated on its own, so a row repeated on two different sheets
                // is kept on both.
                Sheet sheet = workbook.getSheetAt(i);
                // 去除重复行
                removeDuplicateRowsFromSheet(sheet, compareColIndices, keepFirst);
            }
            
            // 写入输出文件
            workbook.write(fos);

        } catch (Exception e) {
            // The output stream is opened, creating or truncating the file, before any sheet is
            // processed, so after a failure the output file may exist but be incomplete.
            throw new RuntimeException("删除重复行失败: " + e.getMessage(), e);
        }
    }

    /**
     * 删除重复行 - 保留第一个
     */
    private static void removeDuplicatesKeepFirst(File sourceFile, File outputFile, List<Integer> compareColIndices) {
        // Holds one hash per distinct row seen so far; it is shared by every invoke call of the
        // listener below and grows with the number of distinct rows.
        Set<String> seenHashes = new HashSet<>();

        // 使用EasyExcel创建写入器
        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).build()) {
            // 创建一个自定义的Sheet，用于写入
            WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();

            // With no sheet argument EasyExcel reads only the first sheet; headRowNumber(0) makes
            // row 0 arrive in invoke instead of being consumed as a header, and readRowHolder row
            // indices are zero-based.
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
                private List<List<String>> cachedDataList = new ArrayList<>(BATCH_COUNT);

                @Override
                public void invoke(Map<Integer, String> data, AnalysisContext context) {
                    int rowIndex = context.readRowHolder().getRowIndex();

                    // 表头直接保留
                    if (rowIndex == 0) {
                        // The header skips hashing, so it never enters seenHashes and a later data
                        // row identical to it is still kept.
                        cachedDataList.add(mapToList(data));
                    } else {
                        // 计算哈希
                        String hash = computeHash(data, compareColIndices);
                        // 只保留第一次出现的行
                        if (!seenHashes.contains(hash)) {
                            seenHashes.add(hash);
                            cachedDataList.add(mapToList(data));
                        }
                    }

                    // Flushing at BATCH_COUNT keeps at most one batch of rows in memory; each
                    // flush appends after the rows already written to writeSheet.
                    if (cachedDataList.size() >= BATCH_COUNT) {
                        saveData();
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                    // Writes the final partial batch; without this call up to BATCH_COUNT - 1
                    // trailing rows would never reach the output.
                    saveData();
                }

                private void saveData() {
                    if (!cachedDataList.isEmpty()) {
                        excelWriter.write(cachedDataList, writeSheet);
                        cachedDataList.clear();
                    }
                }
            }).sheet().headRowNumber(0).doRead();
        }
    }

    /**
     * 删除重复行 - 保留最后一个
     */
    private static void removeDuplicatesKeepLast(File sourceFile, File outputFile, List<Integer> compareColIndices) {
        // 第一遍：记录每个哈希值最后出现的行号
        Map<String, Integer> lastOccurrenceMap = new HashMap<>();

        // First pass: a later put overwrites an earlier one, so each hash ends up mapped to the
        // row of its last occurrence; hashes A at rows 1 and 3 leave A -> 3.
        EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                int rowIndex = context.readRowHolder().getRowIndex();

                // 跳过表头
                if (rowIndex == 0) {
                    return;
                }

                String hash = computeHash(data, compareColIndices);
                // Row 0 never gets here, so the header does not take part in deduplication.
                lastOccurrenceMap.put(hash, rowIndex);
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
                // no-op
            }
        }).sheet().headRowNumber(0).doRead();

        // 第二遍：只写入每个哈希值最后出现的行
        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).build()) {
            WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();
            // Second pass reads the same file with the same settings, so row indices match those
            // recorded in the first pass.
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
                private List<List<String>> cachedDataList = new ArrayList<>(BATCH_COUNT);

                @Override
                public void invoke(Map<Integer, String> data, AnalysisContext context) {
                    int rowIndex = context.readRowHolder().getRowIndex();

                    // 表头直接保留
                    List<String> rowList = mapToList(data);
                    if (rowIndex == 0) {
                        cachedDataList.add(rowList);
                    } else {
                        // 计算哈希
                        String hash = computeHash(data, compareColIndices);
                        // 只保留最后出现的行
                        Integer lastIndex = lastOccurrenceMap.get(hash);
                        // Keeps a row only when it is the recorded last occurrence; with A -> 3,
                        // row 1 is skipped and row 3 written, and output keeps source order of the
                        // kept rows.
                        if (lastIndex != null && lastIndex == rowIndex) {
                            cachedDataList.add(rowList);
                        }
                    }

                    if (cachedDataList.size() >= BATCH_COUNT) {
                        saveData();
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                    saveData();
                }

                private void saveData() {
                    if (!cachedDataList.isEmpty()) {
                        excelWriter.write(cachedDataList, writeSheet);
                        cachedDataList.clear();
                    }
                }
            }).sheet().headRowNumber(0).doRead();
        }
    }

    /**
     * 清除所有 Sheet 中的公式，保留计算出的值
     * 遍历所有 Sheet 的所有单元格，将公式单元格替换为其缓存的计算结果
     * 使用 POI 进行处理，保留原始样式、行列设置等
     * @param sourceFile 源文件
     * @param outputFile 输出文件
     */
    public static void removeFormulas(File sourceFile, File outputFile) {
        // Null files are logged as null here; the FileInputStream below then throws and the error
        // is rethrown as a RuntimeException.
        logger.info("开始清除公式：sourceFile={}, outputFile={}",
                sourceFile == null ? null : sourceFile.getAbsolutePath(),
                outputFile == null ? null : outputFile.getAbsolutePath());
        
        // 使用 POI 进行处理，保留原始样式、行列设置等
        try (
                FileInputStream fis = new FileInputStream(sourceFile);
                Workbook workbook = WorkbookFactory.create(fis);
                FileOutputStream fos = new FileOutputStream(outputFile)) {

            // Work is split into snapshot, clear and refill phases so every cached value is read
            // before any formula is removed; clearing an array formula changes every cell of its
            // group, which would otherwise lose values not yet read.
            List<FormulaCellSnapshot> formulaCells = new ArrayList<>();

            // 先收集所有公式单元格快照，再统一清除公式并回填值
            for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
                Sheet sheet = workbook.getSheetAt(sheetIndex);
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        if (cell.getCellType() == CellType.FORMULA) {
                            // Records position, style and cached result; the workbook itself is
                            // not changed during this collection loop.
                            formulaCells.add(snapshotFormulaCell(sheetIndex, cell));
                        }
                    }
                }
            }

            // Removes formulas first, each array formula group only once, before any value is
            // written back.
            clearCollectedFormulas(workbook, formulaCells);

            for (FormulaCellSnapshot snapshot : formulaCells) {
                // Refills every recorded cell with its cached result and original style; no
                // formula is re-evaluated, so the output holds whatever result the file had
                // cached.
                applyFormulaSnapshot(workbook, snapshot);
            }
            
            // 写入输出文件
            workbook.write(fos);

        } catch (Exception e) {
            throw new RuntimeException("删除公式失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 删除 Sheet 中重复的行
     * @param sheet Sheet 对象
     * @param compareColIndices 比较列索引列表
     * @param keepFirst true=保留最早行, false=保留最后行
     */
    private static void removeDuplicateRowsFromSheet(
            Sheet sheet,
            List<Integer> compareColIndices,
            boolean keepFirst) {
        // A null sheet is left as it is and nothing is removed.
        if (sheet == null) {
            return;
        }

        int firstRow = sheet.getFirstRowNum();
        int lastRow = sheet.getLastRowNum();
        // Width of the widest row, used when no compare columns are given so every row's key
        // covers the same columns.
        int maxCol = getMaxColumnCount(sheet);
        Set<Integer> rowsToRemove = new HashSet<>();

        // The header row takes part like any other row; a missing row reads as all-empty cells, so
        // missing rows 2 and 5 share a key and row 5 is removed when keeping the first.
        if (keepFirst) {
            Set<String> seenKeys = new HashSet<>();
            for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
                String key = getPoiRowKey(sheet.getRow(rowIndex), maxCol, compareColIndices);
                // Set.add returns false for a key already seen, which marks every later occurrence
                // for removal.
                if (!seenKeys.add(key)) {
                    rowsToRemove.add(rowIndex);
                }
            }
        } else {
            // First loop maps each key to its last row index; the second loop removes every row
            // that is not that last index.
            Map<String, Integer> lastIndexByKey = new HashMap<>();
            for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
                String key = getPoiRowKey(sheet.getRow(rowIndex), maxCol, compareColIndices);
                lastIndexByKey.put(key, rowIndex);
            }
            for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
                String key = getPoiRowKey(sheet.getRow(rowIndex), maxCol, compareColIndices);
                // Compares with equals so boxed Integers are compared by value; with key K at rows
                // 1 and 4, row 1 is removed and row 4 stays.
                if (!Integer.valueOf(rowIndex).equals(lastIndexByKey.get(key))) {
                    rowsToRemove.add(rowIndex);
                }
            }
        }

        List<Integer> sortedRows = new ArrayList<>(rowsToRemove);
        // Removing from the bottom up means each shift only moves rows below ones already handled,
        // so the indices still to be removed keep pointing at the intended rows.
        sortedRows.sort(Collections.reverseOrder());
        for (Integer rowIndex : sortedRows) {
            Row row = sheet.getRow(rowIndex);
            if (row != null) {
                sheet.removeRow(row);
            }
            // Closes the gap left by the removed row by shifting every row below it up one; when
            // the removed row was the last, there is nothing to shift.
            if (rowIndex < sheet.getLastRowNum()) {
                // copyRowHeight true keeps each moved row's height; resetOriginalRowHeight false
                // leaves the heights of the rows overwritten by the shift as they were.
                sheet.shiftRows(rowIndex + 1, sheet.getLastRowNum(), -1, true, false);
            }
        }
    }

    /**
     * Builds a text key from cell strings, appending a separator after each value so ("a","bc")
     * and ("ab","c") give different keys.
     */
    private static String getPoiRowKey(Row row, int maxCol, List<Integer> compareColIndices) {
        StringBuilder sb = new StringBuilder();
        if (compareColIndices != null && !compareColIndices.isEmpty()) {
            for (Integer colIndex : compareColIndices) {
                // Null or negative indices are skipped without adding a slot, so [null, 2] keys
                // the same as [2].
                if (colIndex == null || colIndex < 0) {
                    continue;
                }
                // A missing row or cell contributes an empty string; numbers render as doubles
                // such as "1.0", and formula cells contribute their formula text.
                Cell cell = row == null ? null : row.getCell(colIndex);
                sb.append(getCellValueAsString(cell)).append('\u001F');
            }
        } else {
            // Without compare columns every column up to maxCol is used, so two rows match only
            // when all their cells render the same.
            for (int colIndex = 0; colIndex < maxCol; colIndex++) {
                Cell cell = row == null ? null : row.getCell(colIndex);
                sb.append(getCellValueAsString(cell)).append('\u001F');
            }
        }
        return sb.toString();
    }
    
    /**
     * 将公式单元格替换为其计算值
     * @param cell 公式单元格
     * @param evaluator 公式计算器
     */
    private static void replaceFormulaWithValue(Cell cell, FormulaEvaluator evaluator) {
        // Style is captured before the cell changes type and reapplied at the end so the cell
        // keeps its formatting once it holds a plain value.
        CellStyle style;
        style = cell.getCellStyle();
        CellValue value = null;
        try {
            // Evaluation failures are logged and leave value null, which switches to the cached
            // result branch below.
            value = evaluator.evaluate(cell);
        } catch (Exception e) {
            logger.warn("公式计算失败，将使用缓存结果: {}", cell.getAddress(), e);
        }
        
        if (value != null) {
            // The formula is dropped before the value is set so the cell ends up as a plain value
            // cell of the evaluated type.
            cell.setCellFormula(null);
            // 根据计算结果类型设置值
            switch (value.getCellType()) {
                case STRING:
                    cell.setCellValue(value.getStringValue());
                    break;
                case NUMERIC:
                    cell.setCellValue(value.getNumberValue());
                    break;
                case BOOLEAN:
                    cell.setCellValue(value.getBooleanValue());
                    break;
                case ERROR:
                    cell.setCellErrorValue(value.getErrorValue());
                    break;
                // BLANK and any other result type make the cell blank.
                default:
                    cell.setBlank();
                    break;
            }
        } else {
            // Cached type is read before the formula is removed, since afterwards the cell no
            // longer reports a cached formula result.
            CellType cachedType = cell.getCachedFormulaResultType();
            cell.setCellFormula(null);
            switch (cachedType) {
                case STRING:
                    cell.setCellValue(cell.getStringCellValue());
                    break;
                case NUMERIC:
                    cell.setCellValue(cell.getNumericCellValue());
                    break;
                case BOOLEAN:
                    cell.setCellValue(cell.getBooleanCellValue());
                    break;
                case ERROR:
                    cell.setCellErrorValue(cell.getErrorCellValue());
                    break;
                default:
                    cell.setBlank();
                    break;
            }
        }

        if (style != null) {
            cell.setCellStyle(style);
        }
    }

    /**
     * Captures everything needed to rebuild the cell later by position, so it stays usable after
     * formulas in the workbook are cleared.
     */
    private static FormulaCellSnapshot snapshotFormulaCell(int sheetIndex, Cell cell) {
        FormulaCellSnapshot snapshot = new FormulaCellSnapshot();
        snapshot.sheetIndex = sheetIndex;
        snapshot.rowIndex = cell.getRowIndex();
        snapshot.columnIndex = cell.getColumnIndex();
        snapshot.style = cell.getCellStyle();

        // If the cached type cannot be read, the snapshot is treated as BLANK and the cell becomes
        // empty.
        try {
            snapshot.cachedType = cell.getCachedFormulaResultType();
        } catch (Exception e) {
            logger.warn("读取公式缓存类型失败，将清空该公式: {}", cell.getAddress(), e);
            snapshot.cachedType = CellType.BLANK;
        }

        try {
            // Value is stored as a String, a boxed Double or a Boolean according to the cached
            // type; an error result goes into errorValue instead.
            switch (snapshot.cachedType) {
                case STRING:
                    snapshot.value = cell.getStringCellValue();
                    break;
                case NUMERIC:
                    snapshot.value = cell.getNumericCellValue();
                    break;
                case BOOLEAN:
                    snapshot.value = cell.getBooleanCellValue();
                    break;
                case ERROR:
                    snapshot.errorValue = cell.getErrorCellValue();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any read failure resets all value fields, so a half-filled snapshot is never
            // applied.
            logger.warn("读取公式缓存值失败，将清空该公式: {}", cell.getAddress(), e);
            snapshot.cachedType = CellType.BLANK;
            snapshot.value = null;
            snapshot.errorValue = 0;
        }

        return snapshot;
    }

    /**
     * Clears formulas in collection order; each array formula group is removed once, since every
     * cell of the group is in the list.
     */
    private static void clearCollectedFormulas(Workbook workbook, List<FormulaCellSnapshot> formulaCells) {
        // Range keys of array formula groups already removed, so later cells of the same group do
        // not repeat the removal.
        Set<String> removedArrayFormulaRanges = new HashSet<>();
        for (FormulaCellSnapshot snapshot : formulaCells) {
            Sheet sheet = workbook.getSheetAt(snapshot.sheetIndex);
            Row row = sheet.getRow(snapshot.rowIndex);
            Cell cell = row == null ? null : row.getCell(snapshot.columnIndex);
            // Skips cells missing from the sheet or no longer formulas, such as the other members
            // of an array group already removed.
            if (cell == null || cell.getCellType() != CellType.FORMULA) {
                continue;
            }
            if (isArrayFormulaCell(cell)) {
                String rangeKey = getArrayFormulaRangeKey(snapshot.sheetIndex, cell);
                // Set.add returns true only for a range not yet removed.
                if (removedArrayFormulaRanges.add(rangeKey)) {
                    try {
                        sheet.removeArrayFormula(cell);
                    } catch (Exception e) {
                        logger.warn("清除数组公式失败，将尝试按单元格清除: {}!{}", sheet.getSheetName(), cell.getAddress(), e);
                        // If removing the whole group fails, only this cell's formula is cleared.
                        clearFormulaOnly(cell);
                    }
                }
            } else {
                clearFormulaOnly(cell);
            }
        }
    }

    /**
     * Any exception while checking counts as not being part of an array formula.
     */
    private static boolean isArrayFormulaCell(Cell cell) {
        try {
            return cell != null && cell.isPartOfArrayFormulaGroup();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Key combines sheet index and range bounds in the order first row, last row, first column,
     * last column; rows 2 to 4 of column 1 on sheet 0 give "0:2:4:1:1".
     */
    private static String getArrayFormulaRangeKey(int sheetIndex, Cell cell) {
        try {
            CellRangeAddress range = cell.getArrayFormulaRange();
            if (range != null) {
                return sheetIndex + ":" + range.getFirstRow() + ":" + range.getLastRow()
                        + ":" + range.getFirstColumn() + ":" + range.getLastColumn();
            }
        } catch (Exception e) {
            logger.warn("读取数组公式范围失败: {}", cell == null ? "" : cell.getAddress(), e);
        }
        // Fallback key uses the cell address such as "0:B3", so a cell whose range cannot be read
        // is treated as its own group.
        return sheetIndex + ":" + (cell == null ? "" : cell.getAddress().formatAsString());
    }

    private static void clearFormulaOnly(Cell cell) {
        // Errors are only logged because applyFormulaSnapshot tries again to clear the formula
        // before writing the value.
        try {
            // HSSF's setCellFormula(null) leaves the sheet's record unreplaced (the formula stays and
            // the value lands in A1), so an .xls cell is blanked instead.
            if (cell instanceof org.apache.poi.hssf.usermodel.HSSFCell) {
                cell.setBlank();
            } else {
                cell.setCellFormula(null);
            }
        } catch (Exception e) {
            logger.warn("清除公式失败，将在回填值时重试: {}", cell == null ? "" : cell.getAddress(), e);
        }
    }

    /**
     * Looks the cell up by recorded position; a missing row or cell is created so the cached value
     * always has a place.
     */
    private static void applyFormulaSnapshot(Workbook workbook, FormulaCellSnapshot snapshot) {
        Sheet sheet = workbook.getSheetAt(snapshot.sheetIndex);
        Row row = sheet.getRow(snapshot.rowIndex);
        if (row == null) {
            row = sheet.createRow(snapshot.rowIndex);
        }
        Cell cell = row.getCell(snapshot.columnIndex);
        if (cell == null) {
            cell = row.createCell(snapshot.columnIndex);
        }

        try {
            // Second attempt at removing a formula for cells whose earlier clearing failed.
            if (cell.getCellType() == CellType.FORMULA) {
                cell.setCellFormula(null);
            }
        } catch (Exception e) {
            logger.warn("回填前清除公式失败: {}!{}", sheet.getSheetName(), cell.getAddress(), e);
        }

        try {
            // Blanking first gives a plain cell; a NUMERIC or BOOLEAN snapshot whose value has the
            // wrong Java type leaves the cell blank.
            cell.setBlank();
            switch (snapshot.cachedType) {
                case STRING:
                    // A null cached string becomes an empty string rather than a blank cell.
                    cell.setCellValue(snapshot.value == null ? "" : String.valueOf(snapshot.value));
                    break;
                case NUMERIC:
                    if (snapshot.value instanceof Number) {
                        cell.setCellValue(((Number) snapshot.value).doubleValue());
                    }
                    break;
                case BOOLEAN:
                    if (snapshot.value instanceof Boolean) {
                        cell.setCellValue((Boolean) snapshot.value);
                    }
                    break;
                case ERROR:
                    cell.setCellErrorValue(snapshot.errorValue);
                    break;
                default:
                    cell.setBlank();
                    break;
            }
        } catch (Exception e) {
            // On any failure the cell is blanked, and a failure of that blanking is ignored so the
            // remaining cells are still processed.
            logger.warn("回填公式缓存值失败，已改为空值: {}!{}", sheet.getSheetName(), cell.getAddress(), e);
            try {
                cell.setBlank();
            } catch (Exception ignored) {
            }
        }

        // Restores the original style, which the value updates above could otherwise leave
        // changed.
        if (snapshot.style != null) {
            cell.setCellStyle(snapshot.style);
        }
    }

    /**
     * Position, style and cached result of one formula cell; cachedType defaults to BLANK and
     * errorValue is used only when the type is ERROR.
     */
    private static class FormulaCellSnapshot {
        int sheetIndex;
        int rowIndex;
        int columnIndex;
        CellType cachedType = CellType.BLANK;
        Object value;
        byte errorValue;
        CellStyle style;
    }
    
    /**
     * 检测文件的 Excel 类型
     * @param file Excel 文件
     * @return Excel 类型枚举（XLS 或 XLSX）
     */
    private static ExcelTypeEnum detectExcelType(File file) {
        // A null file defaults to XLSX without reading anything.
        if (file == null) {
            return ExcelTypeEnum.XLSX;
        }

        try (FileInputStream in = new FileInputStream(file)) {
            // Reads at most 8 bytes; read may be fewer, or -1 for an empty file, so each signature
            // check first tests how many bytes arrived.
            byte[] header = new byte[8];
            int read = in.read(header);
            // This four-byte signature is mapped to XLSX.
            if (read >= 4
                    && (header[0] & 0xFF) == 0x50
                    && (header[1] & 0xFF) == 0x4B
                    && (header[2] & 0xFF) == 0x03
                    && (header[3] & 0xFF) == 0x04) {
                return ExcelTypeEnum.XLSX;
            }
            // This eight-byte signature is mapped to XLS.
            if (read >= 8
                    && (header[0] & 0xFF) == 0xD0
                    && (header[1] & 0xFF) == 0xCF
                    && (header[2] & 0xFF) == 0x11
                    && (header[3] & 0xFF) == 0xE0
                    && (header[4] & 0xFF) == 0xA1
                    && (header[5] & 0xFF) == 0xB1
                    && (header[6] & 0xFF) == 0x1A
                    && (header[7] & 0xFF) == 0xE1) {
                return ExcelTypeEnum.XLS;
            }
        } catch (Exception e) {
            // Read errors are only logged, and detection falls through to the file name.
            logger.warn("检测 Excel 类型失败，将回退为按扩展名判断: {}", file.getAbsolutePath(), e);
        }

        // Only a name ending in ".xls", in any case, gives XLS; "Report.XLS" gives XLS, while
        // ".xlsx" and all other names give XLSX.
        String name = file.getName().toLowerCase();
        if (!name.endsWith(".xls")) {
            return ExcelTypeEnum.XLSX;
        }
        return ExcelTypeEnum.XLS;
    }
    
    /**
     * 计算行哈希
     */
    private static String computeHash(Map<Integer, String> data, List<Integer> compareColIndices) {
        // With no compare columns, hashes every column from 0 to the highest index present and
        // fills gaps, so {0:"a", 2:"b"} hashes "a||b|".
        StringBuilder sb = new StringBuilder();
        if (compareColIndices == null || compareColIndices.isEmpty()) {
            if (data.isEmpty()) {
                // Every empty row returns the same empty key, so all empty rows count as
                // duplicates of one another.
                return "";
            }
            int maxKey = Collections.max(data.keySet());
            for (int i = 0; i <= maxKey; i++) {
                sb.append(data.getOrDefault(i, "")).append("|");
            }
        } else {
            for (Integer colIndex : compareColIndices) {
                // Columns absent from the row contribute an empty string, so a missing cell and an
                // empty cell compare equal.
                sb.append(data.getOrDefault(colIndex, "")).append("|");
            }
        }
        // The MD5 hex digest keeps each stored key at 32 characters however wide the row is.
        return DigestUtils.md5Hex(sb.toString());
    }
    
    /**
     * 将 Map<Integer, String> 转换为 List<String>，按列索引排序
     */
    private static List<String> mapToList(Map<Integer, String> map) {
        // Builds a dense list from column 0 to the highest index, filling gaps with ""; {0:"a",
        // 2:"b"} gives ["a", "", "b"].
        ArrayList<String> row = new ArrayList<>();
        if (map.isEmpty()) {
            return row;
        }
        int maxKey = Collections.max(map.keySet());
        for (int i = 0; i <= maxKey; i++) {
            row.add(map.getOrDefault(i, ""));
        }
        return row;
    }

    // ---------------------- 删除空白行和空列功能 ----------------------

    /**
     * 删除Excel中的空白行(保留表头选项)、空列(可选)、空白sheet(可选)
     * @param sourceFile 源文件
     * @param outputFile 输出文件
     * @param keepHeader 是否保留表头(true=始终保留第一行, false=第一行按普通行处理)
     * @param deleteEmptyCols 是否删除空列
     * @param deleteEmptySheets 是否删除空白sheet
     */
    public static void removeBlankRows(
            File sourceFile,
            File outputFile,
            boolean keepHeader,
            boolean deleteEmptyCols,
            boolean deleteEmptySheets) {
        // 使用 POI 处理，保留列宽、行高和单元格样式
        removeBlankRowsAndColumnsWithPoi(sourceFile, outputFile, keepHeader, deleteEmptyCols, deleteEmptySheets);
    }

    /**
     * 使用 POI 删除空白行、空列和空 sheet，保留现有格式细节。
     */
    private static void removeBlankRowsAndColumnsWithPoi(
            File sourceFile,
            File outputFile,
            boolean keepHeader,
            boolean deleteEmptyCols,
            boolean deleteEmptySheets) {
        // Output is always a new XSSFWorkbook, so an .xls source is written as xlsx content
        // whatever the output file is named.
        try (
                Workbook workbook = WorkbookFactory.create(sourceFile);
                XSSFWorkbook outWorkbook = new XSSFWorkbook();
                FileOutputStream fos = new FileOutputStream(outputFile)) {

            // Maps a source style index to its clone in the output workbook, so each source style
            // is cloned once and shared by all sheets.
            Map<Short, CellStyle> styleCache = new HashMap<>();
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sourceSheet = workbook.getSheetAt(i);
                // hasData accepts any non-BLANK cell, so a sheet holding only whitespace text is
                // kept even if all its rows are then removed.
                if (deleteEmptySheets && !hasData(sourceSheet)) {
                    continue;
                }

                // createSafeSheetName adjusts the source name to fit Excel's sheet-name rules
                // before the sheet is created.
                Sheet targetSheet = outWorkbook.createSheet(WorkbookUtil.createSafeSheetName(sourceSheet.getSheetName()));
                int maxCol = getMaxColumnCount(sourceSheet);
                // When column deletion is off, the empty set makes every column pass through.
                Set<Integer> emptyCols = deleteEmptyCols ? findEmptyColumns(sourceSheet, maxCol, keepHeader) : Collections.emptySet();
                // When keepHeader is set, the first row is kept even if it is empty or missing. A
                // missing header becomes an empty output row. Formulas use the removed rows to
                // follow the cells they refer to.
                Set<Integer> removedRows = new HashSet<>();
                // The scan starts at 0 rather than the first physical row, so rows above it are
                // recorded as removed and formula references shift past them.
                for (int rowIndex = 0; rowIndex <= sourceSheet.getLastRowNum(); rowIndex++) {
                    // The header is the first physical row, not necessarily row 0.
                    boolean keepRow = keepHeader && rowIndex == sourceSheet.getFirstRowNum();
                    if (!keepRow && isPoiRowEmpty(sourceSheet.getRow(rowIndex), maxCol)) {
                        removedRows.add(rowIndex);
                    }
                }

                int targetRowIndex = 0;
                for (int rowIndex = sourceSheet.getFirstRowNum(); rowIndex <= sourceSheet.getLastRowNum(); rowIndex++) {
                    Row sourceRow = sourceSheet.getRow(rowIndex);
                    if (removedRows.contains(rowIndex)) {
                        continue;
                    }

                    // Target rows are numbered only for kept rows, so kept source rows 2, 5, 6
                    // become output rows 0, 1, 2.
                    Row targetRow = targetSheet.createRow(targetRowIndex++);
                    // Only a kept header can be null here, since other missing rows were recorded
                    // as removed; it becomes an empty output row.
                    if (sourceRow == null) {
                        continue;
                    }
                    targetRow.setHeight(sourceRow.getHeight());

                    int targetColIndex = 0;
                    // Target columns advance for every kept column even when the source cell is
                    // null, which keeps all cells aligned under the compacted columns.
                    for (int colIndex = 0; colIndex < maxCol; colIndex++) {
                        if (emptyCols.contains(colIndex)) {
                            continue;
                        }
                        Cell sourceCell = sourceRow.getCell(colIndex);
                        if (sourceCell != null) {
                            Cell targetCell = targetRow.createCell(targetColIndex, sourceCell.getCellType());
                            copyCellValue(sourceCell, targetCell);
                            // copyCellValue copied the formula text unchanged; shifting then
                            // rewrites its references to the compacted rows and columns, and
                            // references beyond the used area stay as they are.
                            if (sourceCell.getCellType() == CellType.FORMULA) {
                                shiftFormulaReferences(sourceCell, targetCell, removedRows, emptyCols,
                                        sourceSheet.getLastRowNum(), maxCol - 1);
                            }
                            // Replaces the style copyCellValue set with the shared clone from
                            // styleCache.
                            copyPoiCellStyle(sourceCell, targetCell, outWorkbook, styleCache);
                        }
                        targetColIndex++;
                    }
                }

                // Column widths are copied in the same compacted order as the cells, so each kept
                // column keeps its width.
                int targetColIndex = 0;
                for (int colIndex = 0; colIndex < maxCol; colIndex++) {
                    if (emptyCols.contains(colIndex)) {
                        continue;
                    }
                    try {
                        targetSheet.setColumnWidth(targetColIndex, sourceSheet.getColumnWidth(colIndex));
                    } catch (Exception e) {
                        // Ignore invalid column widths and keep the remaining output.
                    }
                    targetColIndex++;
                }
            }

            // 如果没有任何 sheet 被保留，创建一个空工作表
            if (outWorkbook.getNumberOfSheets() == 0) {
                // When every source sheet was dropped as empty, this ensures the written workbook
                // still has a sheet.
                outWorkbook.createSheet("Sheet1");
            }
            outWorkbook.write(fos);
        } catch (Exception e) {
            throw new RuntimeException("删除空白行列失败: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the source formula into tokens, moves every same-sheet reference past the removed
     * rows and columns, renders the tokens back and stores the result on the target cell.
     */
    private static void shiftFormulaReferences(Cell source, Cell target, Set<Integer> removedRows,
                                               Set<Integer> removedCols, int maxRow, int maxColIndex) {
        try {
            Workbook wb = source.getSheet().getWorkbook();
            FormulaParsingWorkbook parsingWorkbook;
            FormulaRenderingWorkbook renderingWorkbook;
            // Any workbook other than HSSF or XSSF fails the cast and is caught below, leaving the
            // formula copied earlier.
            if (wb instanceof HSSFWorkbook) {
                HSSFEvaluationWorkbook ew = HSSFEvaluationWorkbook.create((HSSFWorkbook) wb);
                parsingWorkbook = ew;
                renderingWorkbook = ew;
            } else {
                XSSFEvaluationWorkbook ew = XSSFEvaluationWorkbook.create((XSSFWorkbook) wb);
                parsingWorkbook = ew;
                renderingWorkbook = ew;
            }
            // The sheet index gives the parser the context for references without a sheet name.
            Ptg[] ptgs = FormulaParser.parse(source.getCellFormula(), parsingWorkbook, FormulaType.CELL,
                    wb.getSheetIndex(source.getSheet()));
            for (Ptg ptg : ptgs) {
                // References to other sheets or workbooks are left alone because the removed rows
                // and columns belong only to this sheet.
                if (ptg instanceof ExternSheetReferenceToken || ptg instanceof Pxg) {
                    continue;
                }
                if (ptg instanceof RefPtgBase) {
                    RefPtgBase ref = (RefPtgBase) ptg;
                    // A single reference to a removed row lands on the next kept row; a reference
                    // to row 3 with row 3 removed stays 3.
                    ref.setRow(shiftIndex(ref.getRow(), removedRows, maxRow, false));
                    ref.setColumn(shiftIndex(ref.getColumn(), removedCols, maxColIndex, false));
                } else if (ptg instanceof AreaPtgBase) {
                    AreaPtgBase area = (AreaPtgBase) ptg;
                    area.setFirstRow(shiftIndex(area.getFirstRow(), removedRows, maxRow, false));
                    // Area ends use areaEnd so a removed end row pulls back; A1:A5 with zero-based
                    // rows 2 and 4 removed becomes A1:A3.
                    area.setLastRow(shiftIndex(area.getLastRow(), removedRows, maxRow, true));
                    area.setFirstColumn(shiftIndex(area.getFirstColumn(), removedCols, maxColIndex, false));
                    area.setLastColumn(shiftIndex(area.getLastColumn(), removedCols, maxColIndex, true));
                }
            }
            // Renders with the source workbook, so sheet names in the text come from the source.
            target.setCellFormula(FormulaRenderer.toFormulaString(renderingWorkbook, ptgs));
        } catch (Exception e) {
            // On failure the target keeps the unshifted formula that copyCellValue copied.
            logger.warn("调整公式引用失败，保留原公式: {}", source.getAddress(), e);
        }
    }

    /**
     * Returns the new index after removal: each removed index below it moves it up by one; index 5
     * with {1, 3} removed gives 3.
     */
    private static int shiftIndex(int index, Set<Integer> removed, int maxIndex, boolean areaEnd) {
        // Indices beyond the used area are returned unchanged, so references past the last row or
        // column are not moved.
        if (index > maxIndex) {
            return index;
        }
        int shifted = index;
        for (Integer r : removed) {
            if (r < index) {
                shifted--;
            }
        }
        // An area end that was itself removed moves to the last kept index before it.
        if (areaEnd && removed.contains(index)) {
            shifted--;
        }
        // Clamps at 0, for example an area end at index 0 that was removed.
        return Math.max(shifted, 0);
    }

    /**
     * getLastCellNum is one past the last cell index, or -1 for rows without cells, so the result
     * is a column count: cells in A to D give 4, an empty sheet 0.
     */
    private static int getMaxColumnCount(Sheet sheet) {
        int maxCol = 0;
        if (sheet == null) {
            return 0;
        }
        for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row != null && row.getLastCellNum() > maxCol) {
                maxCol = row.getLastCellNum();
            }
        }
        return Math.max(maxCol, 0);
    }

    private static Set<Integer> findEmptyColumns(Sheet sheet, int maxCol, boolean keepHeader) {
        Set<Integer> emptyCols = new HashSet<>();
        // With keepHeader the header row is not checked, so a column holding only header text
        // counts as empty and is dropped, header included.
        int firstDataRow = keepHeader ? sheet.getFirstRowNum() + 1 : sheet.getFirstRowNum();
        for (int colIndex = 0; colIndex < maxCol; colIndex++) {
            boolean empty = true;
            int checkedRows = 0;
            for (int rowIndex = firstDataRow; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                Row row = sheet.getRow(rowIndex);
                Cell cell = row == null ? null : row.getCell(colIndex);
                checkedRows++;
                if (!isPoiCellEmpty(cell)) {
                    empty = false;
                    break;
                }
            }
            // If there are no rows to check, such as a sheet with only a header, no column counts
            // as empty.
            if (checkedRows > 0 && empty) {
                emptyCols.add(colIndex);
            }
        }
        return emptyCols;
    }

    /**
     * A null row is empty; only columns below maxCol are checked.
     */
    private static boolean isPoiRowEmpty(Row row, int maxCol) {
        if (row == null) {
            return true;
        }
        for (int colIndex = 0; colIndex < maxCol; colIndex++) {
            if (!isPoiCellEmpty(row.getCell(colIndex))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whitespace-only text and styled cells without a value count as empty; a numeric 0 renders
     * "0.0" and counts as filled.
     */
    private static boolean isPoiCellEmpty(Cell cell) {
        return cell == null || getCellValueAsString(cell).trim().isEmpty();
    }

    /**
     * Clones each source style into the target workbook once and reuses the clone for later cells
     * with the same source index.
     */
    private static void copyPoiCellStyle(Cell source, Cell target, Workbook targetWorkbook,
                                         Map<Short, CellStyle> styleCache) {
        try {
            CellStyle sourceStyle = source.getCellStyle();
            if (sourceStyle == null) {
                return;
            }
            Short key = sourceStyle.getIndex();
            CellStyle targetStyle = styleCache.get(key);
            if (targetStyle == null) {
                targetStyle = targetWorkbook.createCellStyle();
                // cloneStyleFrom copies the style into the target workbook, including what it
                // needs from the source such as fonts and formats.
                targetStyle.cloneStyleFrom(sourceStyle);
                styleCache.put(key, targetStyle);
            }
            target.setCellStyle(targetStyle);
        } catch (Exception e) {
            // Ignore style copy errors; the cell value is kept.
        }
    }

    /**
     * 旧的 EasyExcel 流式删除空白行实现
     */
    private static void removeBlankRowsLegacy(File sourceFile, File outputFile,
                                         boolean keepHeader, boolean deleteEmptyCols,
                                         boolean deleteEmptySheets) {
        // 检测源文件的 Excel 类型
        ExcelTypeEnum excelType = detectExcelType(sourceFile);
        // 读取源文件的所有Sheet
        if (deleteEmptySheets) {
            // 如果需要删除空白sheet，我们需要先分析所有sheet
            try {
                // Copies only sheets with data into a new workbook, saves it to a temp file and
                // then streams that file through EasyExcel.
                Workbook workbook = WorkbookFactory.create(sourceFile);
                // The true argument makes an XSSF workbook, matching the .xlsx temp file name.
                Workbook outWorkbook = WorkbookFactory.create(true); // 使用true表示创建xlsx
                
                // 遍历所有sheet，只复制非空的sheet
                for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                    Sheet sheet = workbook.getSheetAt(i);
                    if (hasData(sheet)) {
                        // 创建新的sheet并复制内容
                        Sheet newSheet = outWorkbook.createSheet(sheet.getSheetName());
                        // copySheet keeps rows at their source indices, so blank rows are removed
                        // only by the streaming step below.
                        copySheet(sheet, newSheet);
                    }
                }
                
                // 保存中间结果
                File tempFile = File.createTempFile("blank_", "_clean.xlsx");
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    outWorkbook.write(fos);
                }
                workbook.close();
                outWorkbook.close();
                
                // 使用EasyExcel处理中间结果
                File finalOutputFile = outputFile;
                // This path always writes XLSX.
                try (ExcelWriter excelWriter = EasyExcel.write(finalOutputFile).excelType(ExcelTypeEnum.XLSX).build()) {
                    WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();
                    
                    EasyExcel.read(tempFile, new AnalysisEventListener<Map<Integer, String>>() {
                        private List<List<String>> cachedDataList = new ArrayList<>(BATCH_COUNT);
                        
                        @Override
                        public void invoke(Map<Integer, String> data, AnalysisContext context) {
                            int rowIndex = context.readRowHolder().getRowIndex();
                            
                            // 如果是需要保留的表头，直接添加
                            if (keepHeader && rowIndex == 0) {
                                cachedDataList.add(mapToList(data));
                            } else {
                                // 检查行是否为空
                                if (!isRowEmpty(data)) {
                                    cachedDataList.add(mapToList(data));
                                }
                            }
                            
                            if (cachedDataList.size() >= BATCH_COUNT) {
                                saveData();
                            }
                        }
                        
                        @Override
                        public void doAfterAllAnalysed(AnalysisContext context) {
                            saveData();
                        }
                        
                        private void saveData() {
                            if (!cachedDataList.isEmpty()) {
                                excelWriter.write(cachedDataList, writeSheet);
                                cachedDataList.clear();
                            }
                        }
                    }).excelType(ExcelTypeEnum.XLSX).sheet().headRowNumber(0).doRead();
                }
                
                // 删除临时文件
                tempFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("删除空白Sheet失败: " + e.getMessage());
            }
        } else {
            // This path writes the output in the type detected from the source.
            try (ExcelWriter excelWriter = EasyExcel.write(outputFile).excelType(excelType).build()) {
                WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();
                
                EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
                    private List<List<String>> cachedDataList = new ArrayList<>(BATCH_COUNT);
                    
                    @Override
                    public void invoke(Map<Integer, String> data, AnalysisContext context) {
                        int rowIndex = context.readRowHolder().getRowIndex();
                        
                        // 如果是需要保留的表头，直接添加
                        if (keepHeader && rowIndex == 0) {
                            cachedDataList.add(mapToList(data));
                        } else {
                            // 检查行是否为空
                            if (!isRowEmpty(data)) {
                                cachedDataList.add(mapToList(data));
                            }
                        }
                        
                        if (cachedDataList.size() >= BATCH_COUNT) {
                            saveData();
                        }
                    }
                    
                    @Override
                    public void doAfterAllAnalysed(AnalysisContext context) {
                        saveData();
                    }
                    
                    private void saveData() {
                        if (!cachedDataList.isEmpty()) {
                            excelWriter.write(cachedDataList, writeSheet);
                            cachedDataList.clear();
                        }
                    }
                }).excelType(excelType).sheet().headRowNumber(0).doRead();
            }
        }
    }

    
    /**
     * 检查Sheet是否有数据
     * @param sheet Sheet对象
     * @return true表示有数据，false表示空白
     */
    private static boolean hasData(Sheet sheet) {
        // A null sheet has no data.
        if (sheet == null) {
            return false;
        }
        
        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                // 检查每一行是否有非空单元格
                for (int j = row.getFirstCellNum(); j < row.getLastCellNum(); j++) {
                    Cell cell = row.getCell(j);
                    // Any non-BLANK cell counts, including whitespace-only text and formulas.
                    if (cell != null && cell.getCellType() != CellType.BLANK) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * 复制Sheet内容
     * @param source 源Sheet
     * @param target 目标Sheet
     */
    private static void copySheet(Sheet source, Sheet target) {
        // Copies only row heights, cell values and cell styles, keeping each row and cell at its
        // source index.
        if (source == null || target == null) {
            return;
        }
        
        // 复制所有行
        for (int i = source.getFirstRowNum(); i <= source.getLastRowNum(); i++) {
            Row sourceRow = source.getRow(i);
            if (sourceRow != null) {
                Row targetRow = target.createRow(i);
                targetRow.setHeight(sourceRow.getHeight());
                
                // 复制单元格
                for (int j = sourceRow.getFirstCellNum(); j < sourceRow.getLastCellNum(); j++) {
                    Cell sourceCell = sourceRow.getCell(j);
                    if (sourceCell != null) {
                        Cell targetCell = targetRow.createCell(j);
                        copyCellValue(sourceCell, targetCell);
                    }
                }
            }
        }
    }
    
    /**
     * 复制单元格值
     * @param source 源单元格
     * @param target 目标单元格
     */
    private static void copyCellValue(Cell source, Cell target) {
        // Copies style first and then value; null source or target leaves the target unchanged.
        if (source == null || target == null) {
            return;
        }
        
        // 复制单元格样式
        CellStyle sourceStyle = source.getCellStyle();
        if (sourceStyle != null) {
            try {
                // Creates a new style in the target workbook on every call, cloned from the source
                // style; copy errors are ignored.
                CellStyle targetStyle = target.getSheet().getWorkbook().createCellStyle();
                targetStyle.cloneStyleFrom(sourceStyle);
                target.setCellStyle(targetStyle);
            } catch (Exception e) {
                // 忽略样式复制错误，不影响数据复制
            }
        }
        
        // 复制单元格值
        switch (source.getCellType()) {
            case STRING:
                target.setCellValue(source.getStringCellValue());
                break;
            case NUMERIC:
                // Date-formatted numbers are copied as Date values; the cloned style keeps their
                // display format.
                if (DateUtil.isCellDateFormatted(source)) {
                    target.setCellValue(source.getDateCellValue());
                } else {
                    target.setCellValue(source.getNumericCellValue());
                }
                break;
            case BOOLEAN:
                target.setCellValue(source.getBooleanCellValue());
                break;
            case BLANK:
                target.setBlank();
                break;
            case FORMULA:

                // Formula text is copied as-is; references are not adjusted here.
                target.setCellFormula(source.getCellFormula());
                break;
            // ERROR and other types leave the target cell as it was created.
            default:
                break;
        }
    }

    /**
     * 检查行是否为空(所有单元格都为空)
     */
    private static boolean isRowEmpty(Map<Integer, String> data) {
        // A null or empty map is an empty row; otherwise a row is empty when every value is null
        // or whitespace.
        if (data == null || data.isEmpty()) {
            return true;
        }
        
        for (String value : data.values()) {
            if (value != null && !value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 读取真实文件数据用于预览，支持空白行显示
     * 返回原始数据，包括空白行
     * @param sourceFile 源文件
     * @param limit 显示行数限制
     * @return 预览数据列表，包含 rowIndex, rowData, isBlank
     */
    public static List<Map<String, Object>> readPreviewDataWithBlankRows(File sourceFile, int limit) {
        // Reads only the first sheet; missing rows and rows without cells appear with maxCol empty
        // strings and isBlank true, and every row shown counts toward limit.
        List<Map<String, Object>> previewList = new ArrayList<>();
        try {
            // 使用 Apache POI 读取 Excel 文件
            Workbook workbook = WorkbookFactory.create(sourceFile);
            Sheet sheet = workbook.getSheetAt(0); // 读取第一个 Sheet

            // Starts at the first physical row, so missing rows above it are not listed; rowIndex
            // is the zero-based sheet row.
            int firstRowNum = sheet.getFirstRowNum(); // Excel行是从0开始的
            int lastRowNum = sheet.getLastRowNum();
            int maxCol = getMaxColumnCount(sheet);
            int rowCount = 0;

            // A limit of 0 or less returns an empty list.
            for (int rowNum = firstRowNum; rowNum <= lastRowNum && rowCount < limit; rowNum++) {
                Row row = sheet.getRow(rowNum);

                Map<String, Object> rowInfo = new HashMap<>();
                rowInfo.put("rowIndex", rowNum);

                if (row == null) {
                    // 空白行 - 创建与最大列数匹配的空值列表
                    rowInfo.put("rowData", emptyStringList(maxCol));
                    rowInfo.put("isBlank", true);
                    previewList.add(rowInfo);
                    rowCount++; // 空白行也计入显示行数
                } else {
                    // 非空行
                    List<String> rowDataList = new ArrayList<>();

                    short firstCellNum = row.getFirstCellNum();
                    // getFirstCellNum returns -1 for a row object that holds no cells.
                    if (firstCellNum == -1) {
                        // 行存在但无单元格 - 创建与最大列数匹配的空值列表
                        rowInfo.put("rowData", emptyStringList(maxCol));
                        rowInfo.put("isBlank", true);
                        previewList.add(rowInfo);
                        rowCount++; // 无单元格行也计入显示行数
                    } else {
                        // 有单元格内容，逐列读取数据，即使是空值也要保留占位符
                        for (int i = 0; i < maxCol; i++) {
                            // Columns without cells get an empty string so every row has maxCol
                            // entries.
                            Cell cell = row.getCell(i); // 使用实际的Excel列索引

                            if (cell == null) {
                                // 空单元格，添加空字符串来加宽表格
                                rowDataList.add("");
                            } else {
                                // 有内容的单元格，添加实际值
                                rowDataList.add(getCellValueAsString(cell));
                            }
                        }

                        rowInfo.put("rowData", rowDataList);
                        // isBlank comes from the text, so a row whose cells are all empty or
                        // whitespace is flagged blank.
                        rowInfo.put("isBlank", isRowEmptyByList(rowDataList));
                        previewList.add(rowInfo);
                        rowCount++; // 非空行无论是否为空值都要计入显示行数
                    }
                }
            }

            workbook.close();
        } catch (Exception e) {
            // On any error the rows collected so far are returned.
            e.printStackTrace();
        }

        return previewList;
    }

    /**
     * 获取单元格值的字符串表示
     * @param cell 单元格对象
     * @return 单元格值的字符串表示
     */
    private static String getCellValueAsString(Cell cell) {
        // A null cell gives an empty string.
        if (cell == null) {
            return "";
        }
        
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            // Plain numbers use String.valueOf(double), so 1 gives "1.0" and 10000000 gives
            // "1.0E7".
            case NUMERIC:
                // Date-formatted numbers use Date.toString, so the text follows the JVM default
                // time zone.
                if (DateUtil.isCellDateFormatted(cell)) {
                    // 日期格式，转换为字符串
                    return cell.getDateCellValue().toString();
                } else {
                    // 数字格式，转换为字符串
                    return String.valueOf(cell.getNumericCellValue());
                }
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            // Formula cells give the formula text without a leading "=", so both blank checks and
            // duplicate keys use formula text.
            case FORMULA:
                return cell.getCellFormula(); // 返回公式本身而不是计算值
            // ERROR, BLANK and other types give an empty string.
            default:
                return "";
        }
    }

    /**
     * A count of 0 or less gives an empty list.
     */
    private static List<String> emptyStringList(int count) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            values.add("");
        }
        return values;
    }

    /**
     * 通过字符串列表检查行是否为空
     * @param rowData 行数据列表
     * @return true 如果行为空，否则 false
     */
    private static boolean isRowEmptyByList(List<String> rowData) {
        // Null or empty list is empty; otherwise empty only when every value is null or
        // whitespace.
        if (rowData == null || rowData.isEmpty()) {
            return true;
        }

        for (String value : rowData) {
            if (value != null && !value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the whole first sheet before applying limit, so duplicate flags also account for rows
     * beyond the preview window.
     */
    public static Map<String, Object> readPreviewDataWithDuplicateRows(File sourceFile, int limit, List<Integer> compareColIndices, boolean keepFirst) {
        List<Map<String, Object>> previewList = new ArrayList<>();
        List<String> headers = new ArrayList<>();

        try {
            // 使用 Apache POI 读取 Excel 文件
            Workbook workbook = WorkbookFactory.create(sourceFile);
            Sheet sheet = workbook.getSheetAt(0); // 读取第一个 Sheet

            int firstRowNum = sheet.getFirstRowNum(); // Excel行是从0开始的
            int lastRowNum = sheet.getLastRowNum();
            int maxCol = getMaxColumnCount(sheet);
            
            // 生成通用列标题
            for (int i = 0; i < maxCol; i++) {
                // Headers are generic, one per column up to maxCol, and are not taken from any row
                // of the sheet.
                headers.add("列" + (i + 1));
            }

            // 先读取所有行，以便计算重复行
            List<List<String>> allRows = new ArrayList<>();
            List<Integer> rowIndexes = new ArrayList<>();

            // Missing rows become maxCol empty strings, so they compare equal to each other and to
            // all-empty rows.
            for (int rowNum = firstRowNum; rowNum <= lastRowNum; rowNum++) {
                Row row = sheet.getRow(rowNum);
                List<String> rowDataList = new ArrayList<>();

                for (int i = 0; i < maxCol; i++) {
                    Cell cell = row == null ? null : row.getCell(i);
                    rowDataList.add(getCellValueAsString(cell));
                }

                allRows.add(rowDataList);
                rowIndexes.add(rowNum);
            }

            // The workbook is closed once all rows are copied into memory.
            workbook.close();

            // 计算重复行标记
            List<Boolean> duplicateFlags = new ArrayList<>(Collections.nCopies(allRows.size(), false));
            if (keepFirst) {
                Set<String> seenKeys = new LinkedHashSet<>();
                for (int i = 0; i < allRows.size(); i++) {
                    String key = getRowKey(allRows.get(i), compareColIndices);
                    // Every occurrence after the first of a key is flagged; the first stays
                    // unflagged.
                    if (!seenKeys.add(key)) {
                        duplicateFlags.set(i, true);
                    }
                }
            } else {
                Map<String, Integer> lastIndexByKey = new HashMap<>();
                for (int i = 0; i < allRows.size(); i++) {
                    lastIndexByKey.put(getRowKey(allRows.get(i), compareColIndices), i);
                }
                for (int i = 0; i < allRows.size(); i++) {
                    String key = getRowKey(allRows.get(i), compareColIndices);
                    // Flags all occurrences except the last; key K at positions 0 and 3 flags
                    // position 0.
                    if (!Integer.valueOf(i).equals(lastIndexByKey.get(key))) {
                        duplicateFlags.set(i, true);
                    }
                }
            }

            // 构建预览数据（只取前limit行）
            for (int i = 0, rowCount = 0; i < allRows.size() && rowCount < limit; i++, rowCount++) {
                List<String> rowData = allRows.get(i);
                Map<String, Object> rowInfo = new HashMap<>();
                rowInfo.put("rowIndex", rowIndexes.get(i));
                rowInfo.put("rowData", rowData);
                rowInfo.put("isDuplicate", duplicateFlags.get(i));

                previewList.add(rowInfo);
            }

            // 构建返回结果，包含列信息和数据行
            Map<String, Object> result = new HashMap<>();
            result.put("columns", headers);
            result.put("dataRows", previewList);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // 返回已收集到的结果
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("columns", headers);
            errorResult.put("dataRows", previewList);
            return errorResult;
        }
    }

    /**
     * 根据指定列获取行的唯一键
     * @param row 行数据
     * @param compareColIndices 比较列索引列表
     * @return 行的唯一键
     */
    private static String getRowKey(List<String> row, List<Integer> compareColIndices) {
        // Joins values with "|||"; without compare columns the whole row is used.
        if (compareColIndices == null || compareColIndices.isEmpty()) {
            return String.join("|||", row);
        } else {
            List<String> selectedCols = new ArrayList<>();
            for (Integer idx : compareColIndices) {
                // Indices outside the row are skipped; a null index throws on unboxing, which the
                // caller catches.
                if (idx >= 0 && idx < row.size()) {
                    selectedCols.add(row.get(idx));
                }
            }
            return String.join("|||", selectedCols);
        }
    }

}
