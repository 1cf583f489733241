/*
 * Performs sheet-level edits on a workbook file: listing, renaming, batch renaming, deleting,
 * inserting, replacing and hiding or showing sheets. Each operation that changes sheets checks the
 * file extension, loads the workbook from src, edits it in memory and writes the whole workbook to
 * dest, so src is only read. Any failure is logged and rethrown as a RuntimeException with its own
 * message. Inserting and replacing can copy a sheet from a template workbook through
 * copySheetContent and copyCell, which share the static styleCache; synchronizing copySheetContent
 * keeps one copy at a time. Name clashes are resolved by getUniqueSheetName.
 */
package com.fenvanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelSheetUtil {

    private static final Logger logger = LoggerFactory.getLogger(ExcelSheetUtil.class);
    /**
     * Maps a style of the source workbook to the style created for it in the destination workbook,
     * so cells that share one source style reuse one new style. It is valid only during a single
     * copySheetContent call, which clears it before and after.
     */
    private static final Map<CellStyle, CellStyle> styleCache = new HashMap<>();

    /**
     * Checks only the extension of the file name, case-insensitively: "Book.XLSX" passes and
     * "data.csv" throws IllegalArgumentException. The file content is not inspected here.
     */
    private static void assertExcelFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("文件为空");
        }
        String name = file.getName();
        String lower;
        lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".xlsx") && !lower.endsWith(".xls") && !lower.endsWith(".xlsm") &&
                !lower.endsWith(".xltx") && !lower.endsWith(".xltm")) {
            throw new IllegalArgumentException("不支持的文件类型：" + name + "。仅支持 xls/xlsx/xlsm/xltx/xltm");
        }
    }

    /**
     * Returns the names in tab order, starting at index 0; nothing is written.
     */
    public static List<String> getSheetNames(File file) {
        assertExcelFile(file);
        List<String> names = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(file);
             Workbook wb = WorkbookFactory.create(fis)) {
            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                names.add(wb.getSheetName(i));
            }
        } catch (Exception e) {
            logger.error("Failed to get sheet names: {}", e.getMessage());
            throw new RuntimeException("读取工作表失败: " + e.getMessage());
        }
        return names;
    }

    /**
     * If no sheet is named oldName, the workbook is still written to dest unchanged. A newName
     * that POI rejects throws, is wrapped, and leaves dest unwritten.
     */
    public static void renameSheet(File src, File dest, String oldName, String newName) {
        assertExcelFile(src);
        try (FileInputStream fis = new FileInputStream(src);
             Workbook wb = WorkbookFactory.create(fis)) {
            
            Sheet sheet = wb.getSheet(oldName);
            if (sheet != null) {
                int index = wb.getSheetIndex(sheet);
                wb.setSheetName(index, newName);
            }

            try (FileOutputStream fos = new FileOutputStream(dest)) {
                wb.write(fos);
            }
        } catch (Exception e) {
            logger.error("Rename sheet failed", e);
            throw new RuntimeException("重命名工作表失败: " + e.getMessage());
        }
    }

    /**
     * Builds each new name in a fixed order: literal replacement, then prefix, then suffix. For
     * "Sheet1" with find "Sheet", replace "Q", prefix "A_" and suffix "_z", the result is
     * "A_Q1_z". A null replace deletes the found text, and a null or empty find, prefix or suffix
     * skips that step.
     */
    public static void batchRename(File src, File dest, String find, String replace, String prefix, String suffix) {
        assertExcelFile(src);
        try (FileInputStream fis = new FileInputStream(src);
             Workbook wb = WorkbookFactory.create(fis)) {
            
            int count = wb.getNumberOfSheets();
            for (int i = 0; i < count; i++) {
                String originalName = wb.getSheetName(i);
                String newName = originalName;

                // 1. Apply Replace
                if (find != null && !find.isEmpty()) {
                    newName = newName.replace(find, replace == null ? "" : replace);
                }

                // 2. Apply Prefix/Suffix
                if (prefix != null && !prefix.isEmpty()) {
                    newName = prefix + newName;
                }
                if (suffix != null && !suffix.isEmpty()) {
                    newName = newName + suffix;
                }

                // 3. Apply if changed
                if (!originalName.equals(newName)) {
                    // POI throws IllegalArgumentException for duplicate or invalid names
                    try {
                        // Sheets are renamed one at a time from index 0, so a new name can clash
                        // with the name of a later sheet that has not been renamed yet. Such a
                        // clash gets a numbered suffix, so "Data" becomes "Data_1" when that name
                        // is free.
                        wb.setSheetName(i, newName);
                    } catch (IllegalArgumentException e) {
                       // Only an exception whose message contains "already contains" counts as a
                       // duplicate; any other rejection leaves the sheet with its original name.
                       if (e.getMessage().contains("already contains")) {
                           wb.setSheetName(i, getUniqueSheetName(wb, newName));
                       } else {
                           // Skip this sheet to avoid failing the whole batch
                           logger.warn("Skipping invalid sheet name: {} -> {}", originalName, newName);
                       }
                    }
                }
            }

            try (FileOutputStream fos = new FileOutputStream(dest)) {
                wb.write(fos);
            }
        } catch (Exception e) {
            logger.error("Batch rename failed", e);
            throw new RuntimeException("批量重命名失败: " + e.getMessage());
        }
    }

    /**
     * A sheet is deleted when its name is in namesToDelete or when the regex finds a match
     * anywhere in the name, so the pattern "tmp" also matches "old_tmp2". An invalid pattern
     * throws before anything changes, and the exception is wrapped.
     */
    public static void deleteSheets(File src, File dest, List<String> namesToDelete, String pattern) {
        assertExcelFile(src);
        try (FileInputStream fis = new FileInputStream(src);
             Workbook wb = WorkbookFactory.create(fis)) {

            List<Integer> deleteIndexes = new ArrayList<>();
            Pattern regex = (pattern != null && !pattern.isEmpty()) ? Pattern.compile(pattern) : null;

            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                String name = wb.getSheetName(i);
                boolean match = false;
                
                // Check exact names
                if (namesToDelete != null && namesToDelete.contains(name)) {
                    match = true;
                }
                
                // Check regex
                if (!match && regex != null && regex.matcher(name).find()) {
                    match = true;
                }

                if (match) {
                    deleteIndexes.add(i);
                }
            }

            // Must leave at least one sheet: add a new one at the end when all are deleted
            if (deleteIndexes.size() == wb.getNumberOfSheets()) {
               // The added sheet goes to index n, past every collected index, so it survives the
               // removal loop. Its name is "Result", or a numbered variant if that name is taken.
               wb.createSheet(getUniqueSheetName(wb, "Result"));
            }

            // Sort reverse
            Collections.sort(deleteIndexes, Collections.reverseOrder());

            // Removing from the highest index down keeps the lower indexes pointing at the same
            // sheets. Deleting [0, 2] in ascending order would instead remove the sheet that moved
            // into index 2 after the first removal.
            for (int idx : deleteIndexes) {
                wb.removeSheetAt(idx);
            }

            try (FileOutputStream fos = new FileOutputStream(dest)) {
                wb.write(fos);
            }
        } catch (Exception e) {
            logger.error("Delete sheets failed", e);
            throw new RuntimeException("删除工作表失败: " + e.getMessage());
        }
    }

    /**
     * insertPos is a zero-based tab position; a value below 0 or above the sheet count means
     * append, so with 3 sheets a position of 5 becomes 3. The unique name is chosen first, the
     * sheet is created at the end, filled from the template when a template file and sheet name
     * are both given, then moved to insertPos. A template sheet that cannot be found aborts the
     * operation before dest is written.
     */
    public static void insertSheet(File src, File dest, int insertPos, String newSheetName, 
                                   File templateFile, String templateSheetName) {
        assertExcelFile(src);
        if (templateFile != null) assertExcelFile(templateFile);

        try (FileInputStream fis = new FileInputStream(src);
             Workbook wb = WorkbookFactory.create(fis)) {
            
            int count = wb.getNumberOfSheets();
            if (insertPos < 0 || insertPos > count) {
                insertPos = count; // Append to end
            }

            // Check unique name
            String finalName = getUniqueSheetName(wb, newSheetName);

            // Create new sheet at end first
            Sheet newSheet = wb.createSheet(finalName);

            // Copy content if template provided
            if (templateFile != null && templateSheetName != null) {
                try (FileInputStream tempFis = new FileInputStream(templateFile);
                     Workbook tempWb = WorkbookFactory.create(tempFis)) {
                    Sheet sourceSheet = tempWb.getSheet(templateSheetName);
                    if (sourceSheet == null) throw new IllegalArgumentException("未找到源工作表: " + templateSheetName);
                    copySheetContent(sourceSheet, newSheet);
                }
            }

            // Move to insertPos
            wb.setSheetOrder(finalName, insertPos);

            try (FileOutputStream fos = new FileOutputStream(dest)) {
                wb.write(fos);
            }
        } catch (Exception e) {
            logger.error("Insert sheet failed", e);
            throw new RuntimeException("插入工作表失败: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the sheet named targetSheetName at its old position. The old sheet is removed, a
     * new sheet with the same name is created at the end, filled from the template when both
     * template arguments are given, and moved back to the old index. Unlike insertSheet, a missing
     * template sheet leaves the new sheet empty, and a missing target writes an unchanged copy.
     */
    public static void replaceSheet(File src, File dest, String targetSheetName,
                                    File templateFile, String templateSheetName) {
        assertExcelFile(src);
        if (templateFile != null) assertExcelFile(templateFile);

        try (FileInputStream fis = new FileInputStream(src);
             Workbook wb = WorkbookFactory.create(fis)) {

            int targetIndex = wb.getSheetIndex(targetSheetName);
            if (targetIndex == -1) {
                // Target not found: save unchanged
                try (FileOutputStream fos = new FileOutputStream(dest)) {
                    wb.write(fos);
                }
                return;
            }

            // Delete old
            wb.removeSheetAt(targetIndex);

            UUID.randomUUID().toString().substring(0, 10);
            // The same name can be reused because the old sheet was removed just before.
            Sheet newSheet = wb.createSheet(targetSheetName);

            // Copy content
            if (templateFile != null && templateSheetName != null) {
                try (FileInputStream tempFis = new FileInputStream(templateFile);
                     Workbook tempWb = WorkbookFactory.create(tempFis)) {
                    Sheet sourceSheet = tempWb.getSheet(templateSheetName);
                    if (sourceSheet != null) {
                        copySheetContent(sourceSheet, newSheet);
                    }
                }
            }

            // Move to index (new sheet is at end, move it to targetIndex)
            wb.setSheetOrder(targetSheetName, targetIndex);

            try (FileOutputStream fos = new FileOutputStream(dest)) {
                wb.write(fos);
            }
        } catch (Exception e) {
            logger.error("Replace sheet failed", e);
            throw new RuntimeException("替换工作表失败: " + e.getMessage());
        }
    }

    /**
     * Names that match no sheet are ignored, and a null list fails and is wrapped. visible set to
     * false hides each matched sheet; true shows it.
     */
    public static void setVisibility(File src, File dest, List<String> names, boolean visible) {
        assertExcelFile(src);
        try (FileInputStream fis = new FileInputStream(src);
             Workbook wb = WorkbookFactory.create(fis)) {

            for (String name : names) {
                Sheet sheet = wb.getSheet(name);
                if (sheet != null) {
                    int idx = wb.getSheetIndex(sheet);
                    wb.setSheetHidden(idx, !visible);
                }
            }

            try (FileOutputStream fos = new FileOutputStream(dest)) {
                wb.write(fos);
            }
        } catch (Exception e) {
            logger.error("Set visibility failed", e);
            throw new RuntimeException("设置隐藏/显示失败: " + e.getMessage());
        }
    }

    // --- Helper Methods ---

    private static String getUniqueSheetName(Workbook wb, String baseName) {
        // Suffixes are always added to the base, not to the last candidate. With "Data" and
        // "Data_1" both taken, the loop tries "Data" and "Data_1", then returns "Data_2".
        String name = baseName;
        int idx = 1;
        while (wb.getSheet(name) != null) {
            name = baseName + "_" + (idx++);
        }
        return name;
    }

    /**
     * Copies merged regions, column widths, row heights and cell contents with their styles from
     * src into dest, keeping every row and column index. It is synchronized because it clears and
     * fills the static styleCache, which copyCell reads.
     */
    private static synchronized void copySheetContent(Sheet src, Sheet dest) {
        styleCache.clear();
        Workbook destWb = dest.getWorkbook();
        
        // 1. Merged Regions
        for (int i = 0; i < src.getNumMergedRegions(); i++) {
            CellRangeAddress region = src.getMergedRegion(i);
            dest.addMergedRegion(region);
        }

        // 2. Column Widths (up to the widest row)
        int maxCol = 0;
        // getLastCellNum is one past the last cell index and -1 for a row without cells. Rows
        // whose last cells are at indexes 2 and 4 give maxCol 5, so widths are copied for columns
        // 0 to 4; taking the max with 0 stops empty rows from lowering it.
        for (int i = 0; i <= src.getLastRowNum(); i++) {
            Row r = src.getRow(i);
            if (r != null) {
                maxCol = Math.max(maxCol, r.getLastCellNum());
            }
        }
        for (int i = 0; i < maxCol; i++) {
            dest.setColumnWidth(i, src.getColumnWidth(i));
        }

        // 3. Rows & Cells
        for (int i = 0; i <= src.getLastRowNum(); i++) {
            // Missing rows and cells are skipped rather than created, so gaps in src stay gaps in
            // dest.
            Row srcRow = src.getRow(i);
            if (srcRow != null) {
                Row destRow = dest.createRow(i);
                destRow.setHeight(srcRow.getHeight());
                for (int j = 0; j < srcRow.getLastCellNum(); j++) {
                    Cell srcCell = srcRow.getCell(j);
                    if (srcCell != null) {
                        Cell destCell = destRow.createCell(j);
                        copyCell(srcCell, destCell, destWb);
                    }
                }
            }
        }
        // Clearing again leaves no destination styles referenced after the copy.
        styleCache.clear();
    }

    private static void copyCell(Cell src, Cell dest, Workbook destWb) {
        // Style
        CellStyle srcStyle = src.getCellStyle();
        if (srcStyle != null) {
            // A source style shared by many cells becomes one destination style instead of one per
            // cell.
            CellStyle destStyle = styleCache.get(srcStyle);
            if (destStyle == null) {
                destStyle = destWb.createCellStyle();
                try {
                     // A clone fails between .xls and .xlsx; the main style fields are then
                     // copied one by one. Either way the style is cached once per source style.
                     destStyle.cloneStyleFrom(srcStyle);
                } catch (Exception e) {
                    ExcelMergeSplitUtil.copyStyleAcrossFormats(src.getSheet().getWorkbook(), srcStyle, destWb, destStyle);
                }
                styleCache.put(srcStyle, destStyle);
            }
            if (destStyle != null) dest.setCellStyle(destStyle);
        }

        // Value; formula cells get their type through setCellFormula
        if (src.getCellType() != CellType.FORMULA) {
            // BLANK and ERROR cells receive only this type and the style, because the switch below
            // copies no value for them.
            dest.setCellType(src.getCellType());
        }
        switch (src.getCellType()) {
            case STRING:
                dest.setCellValue(src.getStringCellValue());
                break;
            case NUMERIC:
                dest.setCellValue(src.getNumericCellValue());
                break;
            case BOOLEAN:
                dest.setCellValue(src.getBooleanCellValue());
                break;
            case FORMULA:
                try {
                    // The formula text is parsed again for the destination workbook, and that can
                    // fail. The cached string result is then stored; if that result is not a
                    // string, getStringCellValue throws and the cached number is used instead.
                    dest.setCellFormula(src.getCellFormula());
                } catch (Exception e) {
                    // Fallback to value if formula error
                    try {
                        dest.setCellValue(src.getStringCellValue());
                    } catch (Exception ex) {
                        dest.setCellValue(src.getNumericCellValue());
                    }
                }
                break;
            case BLANK:
            case ERROR:
            case _NONE:
            default:
                break;
        }
    }
}
