/*
 * Merges several spreadsheet files into one output and splits one spreadsheet into several.
 * Merging copies each source's first sheet with Apache POI, either into its own target sheet or
 * stacked into a single sheet. Each copy runs in the same fixed order: layout, rows (value, style,
 * hyperlink), merged regions, floating pictures, then DISPIMG in-cell images, which are read
 * separately from the source's zip parts. Stacking moves every source down by a running row offset
 * and can drop the header row of later files. Splitting streams rows through EasyExcel listeners
 * that buffer up to 1000 rows before each write, producing one .xlsx per sheet, per row chunk, per
 * column group, or per run of equal values in a chosen column. Cell styles are cloned through a
 * per-source cache, and the regex constants are the only state shared across calls.
 */
package com.fenvanex.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.metadata.WriteSheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel文件合并与拆分工具类
 */
public class ExcelMergeSplitUtil {

    private static final Logger logger = LoggerFactory.getLogger(ExcelMergeSplitUtil.class);
    /**
     * Matches a DISPIMG call case-insensitively, with or without the _xlfn. prefix, and captures
     * its first double-quoted argument as the image id; for example =_xlfn.DISPIMG("ID_A1",1)
     * yields ID_A1.
     */
    private static final Pattern DISPIMG_PATTERN = Pattern.compile("(?i)(?:_xlfn\\.)?DISPIMG\\s*\\(\\s*\"([^\"]+)\"");
    /**
     * Matches one cellImage element, with any namespace prefix, from its start tag to its end tag,
     * across line breaks and lazily so neighbouring elements stay separate; the \b stops it from
     * matching a cellImages element, where an s follows the name.
     */
    private static final Pattern CELL_IMAGE_BLOCK_PATTERN = Pattern
            .compile("(?is)<[^>]*:?cellImage\\b.*?</[^>]*:?cellImage>");
    /**
     * Matches each Relationship start tag, self-closing or not, so that its attributes can then be
     * read with XML_ATTR_PATTERN.
     */
    private static final Pattern RELATIONSHIP_PATTERN = Pattern.compile("(?is)<Relationship\\b[^>]*>");
    /**
     * Captures name="value" pairs, where the name may carry a prefix, dots or hyphens; only
     * double-quoted values are matched and entities are left undecoded.
     */
    private static final Pattern XML_ATTR_PATTERN = Pattern.compile("(?i)\\b([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * 合并多个Excel文件
     */
    public static void mergeExcelFiles(List<File> sourceFiles, File targetFile, String mergeType,
            boolean includeHeader) {
        // The comparison ignores case, and a null or any other mergeType selects one sheet per
        // source; includeHeader is used only on the single-sheet path.
        if ("sheet".equalsIgnoreCase(mergeType)) {
            mergeToSingleSheetWithPictures(sourceFiles, targetFile, includeHeader);
        } else {
            mergeToMultipleSheetsWithPictures(sourceFiles, targetFile);
        }
    }

    /**
     * 合并为多个Sheet
     */
    private static void mergeToMultipleSheets(List<File> sourceFiles, File targetFile) {
        try (ExcelWriter excelWriter = EasyExcel.write(targetFile).build()) {
            for (int i = 0; i < sourceFiles.size(); i++) {
                File sourceFile = sourceFiles.get(i);
                try {
                    String sheetName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());
                    // Sheet names must be <= 31 chars and unique
                    if (sheetName.length() > 31) {
                        sheetName = sheetName.substring(0, 31);
                    }
                    sheetName = uniqueSheetName(sheetName, i);

                    WriteSheet writeSheet = EasyExcel.writerSheet(i, sheetName).build();
                    List<Map<Integer, Object>> dataList = new ArrayList<>();

                    // Read
                    EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                        @Override
                        public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                            dataList.add(data);
                        }

                        @Override
                        public void doAfterAllAnalysed(AnalysisContext context) {
                        }
                    }).excelType(getExcelType(sourceFile)).sheet(0).doRead();

                    // Write
                    excelWriter.write(dataList, writeSheet);
                } catch (Exception e) {
                    logger.error("Failed to merge file: " + sourceFile.getName(), e);
                    throw new RuntimeException("处理文件失败 [" + sourceFile.getName() + "]: " + e.getMessage());
                }
            }
        }
    }

    private static String uniqueSheetName(String name, int index) {
        // Appends the file index to keep names distinct
        return name + "_" + index;
    }

    /**
     * 合并为一个Sheet
     */
    private static void mergeToSingleSheet(List<File> sourceFiles, File targetFile, boolean includeHeader) {
        try (ExcelWriter excelWriter = EasyExcel.write(targetFile).build()) {
            WriteSheet writeSheet = EasyExcel.writerSheet("MergedData").build();
            AtomicInteger fileCount = new AtomicInteger(0);

            for (File sourceFile : sourceFiles) {
                try {
                    boolean isFirstFile = fileCount.get() == 0;

                    EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                        private boolean headerProcessed = false;

                        @Override
                        public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                            int currentRowIndex = context.readRowHolder().getRowIndex();
                            if (!isFirstFile && includeHeader && currentRowIndex == 0) {
                                return;
                            }
                        }

                        @Override
                        public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {

                        }

                        @Override
                        public void doAfterAllAnalysed(AnalysisContext context) {

                        }
                    }).excelType(getExcelType(sourceFile)).sheet().headRowNumber(0).doRead();

                    List<List<Object>> batchData = new ArrayList<>();
                    EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                        @Override
                        public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                            int rowIndex = context.readRowHolder().getRowIndex();
                            if (!isFirstFile && includeHeader && rowIndex == 0) {
                                return;
                            }

                            List<Object> row = new ArrayList<>(data.values());
                            batchData.add(row);

                            if (batchData.size() >= 1000) {
                                excelWriter.write(batchData, writeSheet);
                                batchData.clear();
                            }
                        }

                        @Override
                        public void doAfterAllAnalysed(AnalysisContext context) {
                            if (!batchData.isEmpty()) {
                                excelWriter.write(batchData, writeSheet);
                                batchData.clear();
                            }
                        }
                    }).excelType(getExcelType(sourceFile)).sheet().headRowNumber(0).doRead();

                    fileCount.incrementAndGet();
                } catch (Exception e) {
                    logger.error("Failed to merge file: " + sourceFile.getName(), e);
                    throw new RuntimeException("处理文件失败 [" + sourceFile.getName() + "]: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 合并为多个Sheet，并保留图片。
     *
     * 使用 Apache POI 直接复制单元格、样式、合并区和悬浮图片。
     */
    private static void mergeToMultipleSheetsWithPictures(List<File> sourceFiles, File targetFile) {
        // The target's format comes from its file name, and the output stream opens and empties
        // the target file before any source is read; both resources close after writeOutput has
        // run.
        try (Workbook targetWorkbook = createOutputWorkbook(targetFile);
                FileOutputStream outputStream = new FileOutputStream(targetFile)) {
            // Keyed by the source style's index and cleared for each source, so each source style
            // is cloned into the target only once instead of once per cell.
            Map<Short, CellStyle> styleCache = new HashMap<>();

            for (int i = 0; i < sourceFiles.size(); i++) {
                File sourceFile = sourceFiles.get(i);
                // WorkbookFactory opens .xls and .xlsx sources alike, and only the first sheet of
                // each source is copied.
                try (FileInputStream inputStream = new FileInputStream(sourceFile);
                        Workbook sourceWorkbook = WorkbookFactory.create(inputStream)) {
                    // A source with no sheets still uses up its index i, so it changes only the
                    // numbers used as sheet-name suffixes.
                    if (sourceWorkbook.getNumberOfSheets() == 0) {
                        continue;
                    }

                    Sheet sourceSheet = sourceWorkbook.getSheetAt(0);
                    // Style indexes belong to one workbook, so a style cached for the previous
                    // source under the same index would be the wrong one here.
                    styleCache.clear();
                    Sheet targetSheet = targetWorkbook
                            .createSheet(uniquePoiSheetName(targetWorkbook,
                                    FileUtil.getFileNameWithoutExtension(sourceFile.getName()), i));
                    // Reads the source a second time, as a zip archive, to map DISPIMG ids to
                    // image bytes; the map is empty for non-zip files or when the cell-image parts
                    // are absent.
                    Map<String, EmbeddedCellImage> embeddedImages = loadEmbeddedCellImages(sourceFile);

                    // The target sheet is new, so the source's column widths are applied as they
                    // are.
                    copySheetLayout(sourceSheet, targetSheet, true);
                    // Offsets of zero keep every row at its source index.
                    copyRows(sourceSheet, targetSheet, targetWorkbook, styleCache, 0, 0);
                    copyMergedRegions(sourceSheet, targetSheet, 0, 0);
                    copyFloatingPictures(sourceSheet, targetSheet, targetWorkbook, 0, 0);
                    copyEmbeddedCellImages(sourceSheet, targetSheet, targetWorkbook, embeddedImages, 0, 0);
                } catch (Exception e) {
                    logger.error("Failed to merge file with pictures: " + sourceFile.getName(), e);
                    // Any failure on one source ends the whole merge with the file name in the
                    // message; the outer catch then wraps it again with the cause attached.
                    throw new RuntimeException("澶勭悊鏂囦欢澶辫触 [" + sourceFile.getName() + "]: " + e.getMessage());
                }
            }

            // copyCellValue writes formulas back only for IMAGE calls and stores cached results
            // for all others, so forcing recalculation lets the application compute those IMAGE
            // cells on open.
            targetWorkbook.setForceFormulaRecalculation(true);
            // A target named .csv receives CSV text even though an XSSF workbook was built in
            // memory.
            writeOutput(targetWorkbook, outputStream, targetFile);
        } catch (Exception e) {
            throw new RuntimeException("Excel 鍚堝苟澶辫触: " + e.getMessage(), e);
        }
    }

    /**
     * 合并为单个Sheet，并保住可用图片。
     */
    private static void mergeToSingleSheetWithPictures(List<File> sourceFiles, File targetFile, boolean includeHeader) {
        try (Workbook targetWorkbook = createOutputWorkbook(targetFile);
                FileOutputStream outputStream = new FileOutputStream(targetFile)) {
            Sheet targetSheet = targetWorkbook.createSheet("MergedData");
            Map<Short, CellStyle> styleCache = new HashMap<>();
            // Index of the next free target row, advanced by the full row span copied from each
            // source, including missing rows inside that span.
            int nextTargetRow = 0;
            // Counts the sources that had at least one sheet; it decides whether to skip the
            // header and whether source widths are applied outright.
            int fileIndex = 0;

            for (File sourceFile : sourceFiles) {
                try (FileInputStream inputStream = new FileInputStream(sourceFile);
                        Workbook sourceWorkbook = WorkbookFactory.create(inputStream)) {
                    // A sheetless source leaves fileIndex unchanged, so the next file is still
                    // treated as the first one and keeps its header row.
                    if (sourceWorkbook.getNumberOfSheets() == 0) {
                        continue;
                    }

                    Sheet sourceSheet = sourceWorkbook.getSheetAt(0);
                    styleCache.clear();
                    // With includeHeader set, source row 0 is dropped from the second counted file
                    // onward, so only the first file's header remains.
                    int skippedRows = (fileIndex > 0 && includeHeader) ? 1 : 0;
                    int sourceLastRow = sourceSheet.getLastRowNum();
                    // A later source holding nothing but its header (last row 0 with one skipped
                    // row) counts as a file but adds no rows.
                    if (sourceLastRow < skippedRows) {
                        fileIndex++;
                        continue;
                    }
                    Map<String, EmbeddedCellImage> embeddedImages = loadEmbeddedCellImages(sourceFile);

                    // Only the first file sets the column widths outright; later files only widen
                    // columns, so each column ends up as wide as the widest source, while later
                    // files overwrite the hidden flags.
                    copySheetLayout(sourceSheet, targetSheet, fileIndex == 0);
                    // Source row r, for r at or above skippedRows, is written to target row
                    // nextTargetRow + r - skippedRows.
                    copyRows(sourceSheet, targetSheet, targetWorkbook, styleCache, skippedRows, nextTargetRow);
                    copyMergedRegions(sourceSheet, targetSheet, skippedRows, nextTargetRow);
                    copyFloatingPictures(sourceSheet, targetSheet, targetWorkbook, skippedRows, nextTargetRow);
                    copyEmbeddedCellImages(sourceSheet, targetSheet, targetWorkbook, embeddedImages, skippedRows,
                            nextTargetRow);

                    // Example: a first file with rows 0..9 adds 10, so the next row is 10; a
                    // second file with rows 0..4 and one skipped header adds 4 - 1 + 1 = 4, and
                    // its row 1 lands on target row 10, leaving the next row at 14.
                    nextTargetRow += sourceLastRow - skippedRows + 1;
                    fileIndex++;
                } catch (Exception e) {
                    logger.error("Failed to merge file with pictures: " + sourceFile.getName(), e);
                    throw new RuntimeException("澶勭悊鏂囦欢澶辫触 [" + sourceFile.getName() + "]: " + e.getMessage());
                }
            }

            targetWorkbook.setForceFormulaRecalculation(true);
            writeOutput(targetWorkbook, outputStream, targetFile);
        } catch (Exception e) {
            throw new RuntimeException("Excel 鍚堝苟澶辫触: " + e.getMessage(), e);
        }
    }

    /**
     * A .csv target gets the rows of every sheet as UTF-8 CSV text; any other target gets the
     * workbook itself.
     */
    private static void writeOutput(Workbook workbook, FileOutputStream outputStream, File targetFile)
            throws IOException {
        // The extension check ignores case; every other name receives the workbook in its own
        // binary format.
        if (!targetFile.getName().toLowerCase().endsWith(".csv")) {
            workbook.write(outputStream);
            return;
        }
        // Without a formula evaluator, DataFormatter renders values with their number formats and
        // prints formula cells as their formula text.
        org.apache.poi.ss.usermodel.DataFormatter formatter = new org.apache.poi.ss.usermodel.DataFormatter();
        // The printer takes over this writer, and closing the printer flushes the text into
        // outputStream.
        java.io.Writer writer = new java.io.OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        // A leading byte-order mark lets spreadsheet applications recognise the text as UTF-8.
        writer.write('\uFEFF');
        try (org.apache.commons.csv.CSVPrinter printer = new org.apache.commons.csv.CSVPrinter(writer,
                org.apache.commons.csv.CSVFormat.DEFAULT)) {
            // The rows of all sheets are concatenated into one CSV with nothing separating one
            // sheet from the next.
            for (Sheet sheet : workbook) {
                // A missing row leaves values empty, and printing it yields a blank record, so row
                // positions are kept.
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    List<String> values = new ArrayList<>();
                    // getLastCellNum is one past the last cell, and counting starts at column 0,
                    // so leading gaps and inner gaps both become empty fields.
                    for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                        Cell cell = row.getCell(c);
                        values.add(cell == null ? "" : formatter.formatCellValue(cell));
                    }
                    printer.printRecord(values);
                }
            }
        }
    }

    /**
     * A null target counts as an empty name; only names ending in .xls produce HSSF, and
     * everything else, including .csv, produces XSSF.
     */
    private static Workbook createOutputWorkbook(File targetFile) {
        String name = targetFile == null ? "" : targetFile.getName().toLowerCase();
        if (name.endsWith(".xls") && !name.endsWith(".xlsx")) {
            return new HSSFWorkbook();
        }
        return new XSSFWorkbook();
    }

    /**
     * Tries the sanitized name first and adds a suffix only if the workbook already has that
     * sheet, counting up from index; for example, a second source also named data (index 1)
     * becomes data_1. The base is shortened so the suffixed name stays within 31 characters: with
     * the tail _12 it keeps at most 28 characters.
     */
    private static String uniquePoiSheetName(Workbook workbook, String name, int index) {
        String baseName = sanitizeSheetName(name);
        String candidate = baseName;
        int suffix = index;
        while (workbook.getSheet(candidate) != null) {
            String tail = "_" + suffix++;
            // Math.max keeps at least one character of the base name however long the tail is.
            int maxBaseLength = Math.max(1, 31 - tail.length());
            candidate = baseName.substring(0, Math.min(baseName.length(), maxBaseLength)) + tail;
        }
        return candidate;
    }

    /**
     * A null or blank name becomes Sheet, the characters \ / ? * [ ] : that sheet names cannot
     * contain turn into underscores, and the result is cut to 31 characters.
     */
    private static String sanitizeSheetName(String name) {
        String safe = name == null || name.trim().isEmpty() ? "Sheet" : name.trim();
        safe = safe.replaceAll("[\\\\/?*\\[\\]:]", "_");
        if (safe.length() > 31) {
            safe = safe.substring(0, 31);
        }
        return safe.isEmpty() ? "Sheet" : safe;
    }

    /**
     * Copies the default row height and column width, then the width and hidden flag of each
     * column up to findMaxColumn.
     */
    private static void copySheetLayout(Sheet sourceSheet, Sheet targetSheet, boolean preferSourceWidths) {
        targetSheet.setDefaultRowHeight(sourceSheet.getDefaultRowHeight());
        targetSheet.setDefaultColumnWidth(sourceSheet.getDefaultColumnWidth());
        // findMaxColumn returns a getLastCellNum value, which is one past the last used column, so
        // the loop also handles one further column; with cells in A..C it visits columns 0..3.
        int maxColumn = findMaxColumn(sourceSheet);
        for (int c = 0; c <= maxColumn; c++) {
            int sourceWidth = sourceSheet.getColumnWidth(c);
            // When preferSourceWidths is false, a width is taken only if it is larger than the
            // target's current width.
            if (preferSourceWidths || sourceWidth > targetSheet.getColumnWidth(c)) {
                targetSheet.setColumnWidth(c, sourceWidth);
            }
            targetSheet.setColumnHidden(c, sourceSheet.isColumnHidden(c));
        }
    }

    /**
     * Scans every existing row and keeps the largest getLastCellNum; an empty row reports -1 and
     * never raises the result, so a sheet without cells returns 0.
     */
    private static int findMaxColumn(Sheet sheet) {
        int maxColumn = 0;
        for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row != null && row.getLastCellNum() > maxColumn) {
                maxColumn = row.getLastCellNum();
            }
        }
        return maxColumn;
    }

    /**
     * Copies rows from skippedRows onward, shifting them by targetStartRow - skippedRows, while
     * column indexes stay the same.
     */
    private static void copyRows(Sheet sourceSheet, Sheet targetSheet, Workbook targetWorkbook,
            Map<Short, CellStyle> styleCache, int skippedRows, int targetStartRow) {
        // Math.max keeps a negative skip from reading below row 0.
        for (int r = Math.max(0, skippedRows); r <= sourceSheet.getLastRowNum(); r++) {
            Row sourceRow = sourceSheet.getRow(r);
            if (sourceRow == null) {
                continue;
            }

            // An existing target row is reused, so getRow followed by createRow never replaces a
            // row that is already there.
            Row targetRow = targetSheet.getRow(targetStartRow + r - skippedRows);
            if (targetRow == null) {
                targetRow = targetSheet.createRow(targetStartRow + r - skippedRows);
            }
            // Height and hidden state are set before the empty-row check, so rows without cells
            // still keep their height.
            targetRow.setHeight(sourceRow.getHeight());
            targetRow.setZeroHeight(sourceRow.getZeroHeight());

            short firstCell = sourceRow.getFirstCellNum();
            short lastCell = sourceRow.getLastCellNum();
            if (firstCell < 0 || lastCell < 0) {
                continue;
            }

            for (int c = firstCell; c < lastCell; c++) {
                Cell sourceCell = sourceRow.getCell(c);
                if (sourceCell == null) {
                    continue;
                }

                Cell targetCell = targetRow.getCell(c);
                if (targetCell == null) {
                    targetCell = targetRow.createCell(c);
                }

                // Value, then style, then hyperlink; each step catches its own failures, so one
                // bad cell never stops the row.
                copyCellValue(sourceCell, targetCell);
                copyCellStyle(sourceCell, targetCell, targetWorkbook, styleCache);
                copyCellMetadata(sourceCell, targetCell);
            }
        }
    }

    /**
     * DISPIMG cells are blanked because copyEmbeddedCellImages recreates their image as a picture
     * placed over the cell. IMAGE formulas are kept as formulas, and every other formula is
     * replaced by its cached result, so the target holds values rather than references.
     */
    private static void copyCellValue(Cell sourceCell, Cell targetCell) {
        try {
            if (sourceCell.getCellType() == CellType.FORMULA) {
                String formula = sourceCell.getCellFormula();
                if (isEmbeddedCellImageFormula(formula)) {
                    targetCell.setBlank();
                    return;
                }
                if (isImageFunctionFormula(formula)) {
                    targetCell.setCellFormula(formula);
                    return;
                }
                copyFormulaCachedValue(sourceCell, targetCell);
                return;
            }

            // A DISPIMG call stored as plain string text is blanked as well, matching what
            // extractDispimgId accepts.
            if (sourceCell.getCellType() == CellType.STRING
                    && isEmbeddedCellImageFormula(sourceCell.getStringCellValue())) {
                targetCell.setBlank();
                return;
            }

            switch (sourceCell.getCellType()) {
                case STRING:
                    // Rich text, with its formatting runs, is copied only when both workbooks use
                    // the same implementation class; between HSSF and XSSF only the plain string
                    // is carried over.
                    if (sourceCell.getSheet().getWorkbook().getClass() == targetCell.getSheet().getWorkbook()
                            .getClass()) {
                        targetCell.setCellValue(sourceCell.getRichStringCellValue());
                    } else {
                        targetCell.setCellValue(sourceCell.getStringCellValue());
                    }
                    break;
                case NUMERIC:
                    targetCell.setCellValue(sourceCell.getNumericCellValue());
                    break;
                case BOOLEAN:
                    targetCell.setCellValue(sourceCell.getBooleanCellValue());
                    break;
                case ERROR:
                    targetCell.setCellErrorValue(sourceCell.getErrorCellValue());
                    break;
                // Covers blank cells and every other type not listed above.
                default:
                    targetCell.setBlank();
                    break;
            }
        } catch (Exception e) {
            targetCell.setBlank();
            logger.debug("Copy cell value failed", e);
        }
    }

    /**
     * Writes the value stored for the formula's last calculation, using its cached type instead of
     * the cell's FORMULA type.
     */
    private static void copyFormulaCachedValue(Cell sourceCell, Cell targetCell) {
        CellType cachedType = sourceCell.getCachedFormulaResultType();
        switch (cachedType) {
            case STRING:
                targetCell.setCellValue(sourceCell.getRichStringCellValue());
                break;
            case NUMERIC:
                targetCell.setCellValue(sourceCell.getNumericCellValue());
                break;
            case BOOLEAN:
                targetCell.setCellValue(sourceCell.getBooleanCellValue());
                break;
            case ERROR:
                targetCell.setCellErrorValue(sourceCell.getErrorCellValue());
                break;
            default:
                targetCell.setBlank();
                break;
        }
    }

    /**
     * Looks up the clone of the source style in styleCache by the source's style index, creating
     * and caching one on a miss, so a style that many cells share becomes one target style.
     */
    private static void copyCellStyle(Cell sourceCell, Cell targetCell, Workbook targetWorkbook,
            Map<Short, CellStyle> styleCache) {
        CellStyle sourceStyle = sourceCell.getCellStyle();
        if (sourceStyle == null) {
            return;
        }

        try {
            CellStyle targetStyle = styleCache.get(sourceStyle.getIndex());
            if (targetStyle == null) {
                targetStyle = targetWorkbook.createCellStyle();
                // Equal style classes mean both workbooks use the same format, so cloneStyleFrom
                // can copy the whole style; across formats only the properties handled by
                // copyStyleAcrossFormats are carried over.
                if (targetStyle.getClass() == sourceStyle.getClass()) {
                    targetStyle.cloneStyleFrom(sourceStyle);
                } else {
                    copyStyleAcrossFormats(sourceCell.getSheet().getWorkbook(), sourceStyle, targetWorkbook,
                            targetStyle);
                }
                // Each created style adds an entry to the target's style table, so without this
                // cache a style per cell could exceed the format's limit on cell styles.
                styleCache.put(sourceStyle.getIndex(), targetStyle);
            }
            targetCell.setCellStyle(targetStyle);
        } catch (Exception e) {
            logger.debug("Copy cell style failed", e);
        }
    }

    /**
     * Copies the data format, alignment, wrapping, border styles, fill pattern, fill foreground
     * colour and main font settings, passing colours on as indexed colour numbers. A new font is
     * created in the target each time this runs; it runs once per cached source style.
     */
    static void copyStyleAcrossFormats(Workbook sourceWorkbook, CellStyle source, Workbook targetWorkbook,
            CellStyle target) {
        // Format indexes differ between workbooks, so the format string is registered again in the
        // target's own format table.
        target.setDataFormat(targetWorkbook.createDataFormat().getFormat(source.getDataFormatString()));
        target.setAlignment(source.getAlignment());
        target.setVerticalAlignment(source.getVerticalAlignment());
        target.setWrapText(source.getWrapText());
        target.setBorderTop(source.getBorderTop());
        target.setBorderBottom(source.getBorderBottom());
        target.setBorderLeft(source.getBorderLeft());
        target.setBorderRight(source.getBorderRight());
        target.setFillPattern(source.getFillPattern());
        target.setFillForegroundColor(source.getFillForegroundColor());
        // The font is looked up in the source workbook by index, which is why that workbook is
        // passed in.
        Font sourceFont = sourceWorkbook.getFontAt(source.getFontIndex());
        Font targetFont = targetWorkbook.createFont();
        targetFont.setFontName(sourceFont.getFontName());
        targetFont.setFontHeight(sourceFont.getFontHeight());
        targetFont.setBold(sourceFont.getBold());
        targetFont.setItalic(sourceFont.getItalic());
        targetFont.setUnderline(sourceFont.getUnderline());
        targetFont.setStrikeout(sourceFont.getStrikeout());
        targetFont.setColor(sourceFont.getColor());
        target.setFont(targetFont);
    }

    /**
     * Copies only the hyperlink, taking the type and address from the source link; other link
     * properties are not copied.
     */
    private static void copyCellMetadata(Cell sourceCell, Cell targetCell) {
        try {
            Hyperlink hyperlink = sourceCell.getHyperlink();
            if (hyperlink != null) {
                // A new link of the target workbook, so the target sheet gets its own relation
                Hyperlink copy = targetCell.getSheet().getWorkbook().getCreationHelper().createHyperlink(hyperlink.getType());
                copy.setAddress(hyperlink.getAddress());
                targetCell.setHyperlink(copy);
            }
        } catch (Exception e) {
            logger.debug("Copy cell metadata failed", e);
        }
    }

    /**
     * Regions whose first row lies among the skipped header rows are dropped, and the rest move by
     * targetStartRow - skippedRows; for example, B2:C3 (rows 1..2) with one skipped row and a
     * start of 10 moves by 9 to rows 10..11.
     */
    private static void copyMergedRegions(Sheet sourceSheet, Sheet targetSheet, int skippedRows, int targetStartRow) {
        for (int i = 0; i < sourceSheet.getNumMergedRegions(); i++) {
            CellRangeAddress sourceRegion = sourceSheet.getMergedRegion(i);
            if (sourceRegion.getFirstRow() < skippedRows) {
                continue;
            }

            int rowShift = targetStartRow - skippedRows;
            CellRangeAddress targetRegion = new CellRangeAddress(sourceRegion.getFirstRow() + rowShift,
                    sourceRegion.getLastRow() + rowShift, sourceRegion.getFirstColumn(), sourceRegion.getLastColumn());
            try {
                // When adding a region fails, for instance because it overlaps a region already on
                // the target sheet, the region is logged at debug level and skipped.
                targetSheet.addMergedRegion(targetRegion);
            } catch (Exception e) {
                logger.debug("Skip overlapping merged region {}", targetRegion.formatAsString(), e);
            }
        }
    }

    /**
     * Copies only picture shapes from the source drawing and re-anchors them with shiftAnchor. The
     * target drawing is created on the first picture, so sheets without pictures get no drawing,
     * and each picture's bytes are added to the target workbook separately.
     */
    private static void copyFloatingPictures(Sheet sourceSheet, Sheet targetSheet, Workbook targetWorkbook,
            int skippedRows, int targetStartRow) {
        Drawing<?> sourceDrawing = sourceSheet.getDrawingPatriarch();
        if (sourceDrawing == null) {
            return;
        }

        Drawing<?> targetDrawing = null;
        if (sourceDrawing instanceof XSSFDrawing) {
            // Only the drawing's top-level shapes are visited, which can be pictures, charts or
            // other kinds; anything that is not a picture is skipped.
            for (XSSFShape shape : ((XSSFDrawing) sourceDrawing).getShapes()) {
                if (!(shape instanceof XSSFPicture)) {
                    continue;
                }

                XSSFPicture picture = (XSSFPicture) shape;
                XSSFPictureData pictureData = picture.getPictureData();
                ClientAnchor shiftedAnchor = shiftAnchor(targetWorkbook, picture.getClientAnchor(), skippedRows,
                        targetStartRow, false);
                if (pictureData == null || shiftedAnchor == null) {
                    continue;
                }

                if (targetDrawing == null) {
                    targetDrawing = targetSheet.createDrawingPatriarch();
                }
                // Both branches pass the picture type as a Workbook picture-type constant, taken
                // from getPictureType for XSSF and getFormat for HSSF.
                int pictureIndex = targetWorkbook.addPicture(pictureData.getData(), pictureData.getPictureType());
                targetDrawing.createPicture(shiftedAnchor, pictureIndex);
            }
        } else if (sourceDrawing instanceof HSSFPatriarch) {
            // getChildren lists only the top-level shapes of the patriarch.
            for (HSSFShape shape : ((HSSFPatriarch) sourceDrawing).getChildren()) {
                if (!(shape instanceof HSSFPicture)) {
                    continue;
                }

                HSSFPicture picture = (HSSFPicture) shape;
                HSSFPictureData pictureData = picture.getPictureData();
                ClientAnchor shiftedAnchor = shiftAnchor(targetWorkbook, picture.getClientAnchor(), skippedRows,
                        targetStartRow, true);
                if (pictureData == null || shiftedAnchor == null) {
                    continue;
                }

                if (targetDrawing == null) {
                    targetDrawing = targetSheet.createDrawingPatriarch();
                }
                int pictureIndex = targetWorkbook.addPicture(pictureData.getData(), pictureData.getFormat());
                targetDrawing.createPicture(shiftedAnchor, pictureIndex);
            }
        }
    }

    /**
     * Returns null when there is no anchor or its top row falls within the skipped rows, so
     * pictures anchored on a dropped header are not copied. Rows move by targetStartRow -
     * skippedRows and columns stay put; for example, rows 3..5 with one skipped row and a start of
     * 10 become 12..14.
     */
    private static ClientAnchor shiftAnchor(Workbook targetWorkbook, ClientAnchor sourceAnchor, int skippedRows,
            int targetStartRow, boolean hssfSourceAnchor) {
        if (sourceAnchor == null || sourceAnchor.getRow1() < skippedRows) {
            return null;
        }

        CreationHelper helper = targetWorkbook.getCreationHelper();
        ClientAnchor targetAnchor = helper.createClientAnchor();
        int rowShift = targetStartRow - skippedRows;
        // row2 is raised to at least row1 + 1, and col2 to at least col1 + 1, so the new anchor
        // always spans at least one cell.
        int row1 = Math.max(0, sourceAnchor.getRow1() + rowShift);
        int row2 = Math.max(row1 + 1, sourceAnchor.getRow2() + rowShift);
        targetAnchor.setCol1(sourceAnchor.getCol1());
        targetAnchor.setRow1(row1);
        targetAnchor.setCol2(Math.max(sourceAnchor.getCol1() + 1, sourceAnchor.getCol2()));
        targetAnchor.setRow2(row2);

        // Offsets are only kept when source and target use the same anchor units (HSSF vs XSSF)
        boolean sameAnchorUnits = hssfSourceAnchor == (targetWorkbook instanceof HSSFWorkbook);
        if (sameAnchorUnits) {
            targetAnchor.setDx1(sourceAnchor.getDx1());
            targetAnchor.setDy1(sourceAnchor.getDy1());
            targetAnchor.setDx2(sourceAnchor.getDx2());
            targetAnchor.setDy2(sourceAnchor.getDy2());
        } else {
            // With offsets set to zero, the picture snaps to the cell corners and covers whole
            // cells from col1/row1 to col2/row2.
            targetAnchor.setDx1(0);
            targetAnchor.setDy1(0);
            targetAnchor.setDx2(0);
            targetAnchor.setDy2(0);
        }
        // Keeps the source's move and resize behaviour.
        targetAnchor.setAnchorType(sourceAnchor.getAnchorType());
        return targetAnchor;
    }

    /**
     * Goes through the source cells from skippedRows onward, finds DISPIMG ids, and places each
     * known, decodable image over exactly its cell at the shifted row and the same column. The
     * target drawing is created on the first image only.
     */
    private static void copyEmbeddedCellImages(Sheet sourceSheet, Sheet targetSheet, Workbook targetWorkbook,
            Map<String, EmbeddedCellImage> embeddedImages, int skippedRows, int targetStartRow) {
        if (embeddedImages == null || embeddedImages.isEmpty()) {
            return;
        }

        Drawing<?> targetDrawing = null;
        for (int r = Math.max(0, skippedRows); r <= sourceSheet.getLastRowNum(); r++) {
            Row sourceRow = sourceSheet.getRow(r);
            if (sourceRow == null) {
                continue;
            }

            short firstCell = sourceRow.getFirstCellNum();
            short lastCell = sourceRow.getLastCellNum();
            if (firstCell < 0 || lastCell < 0) {
                continue;
            }

            for (int c = firstCell; c < lastCell; c++) {
                Cell sourceCell = sourceRow.getCell(c);
                String imageId = extractDispimgId(sourceCell);
                if (imageId == null) {
                    continue;
                }

                EmbeddedCellImage image = embeddedImages.get(imageId);
                // Skips ids with no loaded image and bytes that are empty or that ImageIO cannot
                // read; the cell was already blanked by copyCellValue.
                if (image == null || image.bytes == null || image.bytes.length == 0
                        || !canDecodeImage(image.bytes)) {
                    continue;
                }

                if (targetDrawing == null) {
                    targetDrawing = targetSheet.createDrawingPatriarch();
                }

                // For example, source row 5 with one skipped row and a target start of 20 lands on
                // target row 24.
                int targetRow = targetStartRow + r - skippedRows;
                // An image used by several cells is added once for each cell that uses it.
                int pictureIndex = targetWorkbook.addPicture(image.bytes, image.pictureType);
                ClientAnchor anchor = targetWorkbook.getCreationHelper().createClientAnchor();
                anchor.setCol1(c);
                anchor.setRow1(targetRow);
                anchor.setCol2(c + 1);
                anchor.setRow2(targetRow + 1);
                // MOVE_AND_RESIZE keeps the picture tied to its cell when rows or columns are
                // resized or moved.
                anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                targetDrawing.createPicture(anchor, pictureIndex);
            }
        }
    }

    /**
     * Takes the formula text of formula cells, or the value of string cells, and returns the first
     * quoted DISPIMG argument found; any other cell type, empty text or a read failure gives null.
     */
    private static String extractDispimgId(Cell cell) {
        if (cell == null) {
            return null;
        }

        String formula = null;
        try {
            if (cell.getCellType() == CellType.FORMULA) {
                formula = cell.getCellFormula();
            } else if (cell.getCellType() == CellType.STRING) {
                formula = cell.getStringCellValue();
            }
        } catch (Exception ignored) {
        }
        if (formula == null || formula.isEmpty()) {
            return null;
        }

        Matcher matcher = DISPIMG_PATTERN.matcher(formula);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * True when the text contains a DISPIMG call, matched by the same pattern extractDispimgId
     * uses on cells.
     */
    private static boolean isEmbeddedCellImageFormula(String formula) {
        return extractDispimgIdFromText(formula) != null;
    }

    private static String extractDispimgIdFromText(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        Matcher matcher = DISPIMG_PATTERN.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Uppercases the text, then looks for the _xlfn.IMAGE( prefix anywhere, or for IMAGE( at the
     * very start.
     */
    private static boolean isImageFunctionFormula(String formula) {
        if (formula == null) {
            return false;
        }
        String upper = formula.toUpperCase();
        return upper.contains("_XLFN.IMAGE(") || upper.startsWith("IMAGE(");
    }

    /**
     * ImageIO.read returns null when no installed reader recognises the bytes; both that and any
     * exception count as undecodable.
     */
    private static boolean canDecodeImage(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads xl/cellimages.xml and its relationships part from the zip archive, maps relationship
     * ids to archive paths, then turns each cellImage element into an id-to-image entry. Names are
     * matched case-insensitively through findZipEntry. On any failure it logs at debug level and
     * returns whatever entries were collected before the failure.
     */
    private static Map<String, EmbeddedCellImage> loadEmbeddedCellImages(File sourceFile) {
        Map<String, EmbeddedCellImage> images = new HashMap<>();
        if (sourceFile == null || !sourceFile.exists() || !isZipFile(sourceFile)) {
            return images;
        }

        try (ZipFile zip = new ZipFile(sourceFile)) {
            ZipEntry cellImagesEntry = findZipEntry(zip, "xl/cellimages.xml");
            ZipEntry relsEntry = findZipEntry(zip, "xl/_rels/cellimages.xml.rels");
            if (cellImagesEntry == null || relsEntry == null) {
                return images;
            }

            String cellImagesXml = new String(readZipEntry(zip, cellImagesEntry), StandardCharsets.UTF_8);
            String relsXml = new String(readZipEntry(zip, relsEntry), StandardCharsets.UTF_8);
            // Relationship targets are relative to the xl folder that holds cellimages.xml, so
            // media/image1.png becomes xl/media/image1.png.
            Map<String, String> relTargets = parseRelationshipTargets(relsXml, "xl");

            Matcher blockMatcher = CELL_IMAGE_BLOCK_PATTERN.matcher(cellImagesXml);
            while (blockMatcher.find()) {
                String block = blockMatcher.group();
                String imageId = findCellImageId(block);
                // The prefixed r:embed is tried first and the bare embed second, because
                // findXmlAttribute compares whole attribute names.
                String relId = findXmlAttribute(block, "r:embed");
                if (relId == null) {
                    relId = findXmlAttribute(block, "embed");
                }
                if (imageId == null || relId == null) {
                    continue;
                }

                String imagePath = relTargets.get(relId);
                // An unknown relationship id gives a null path, for which findZipEntry returns
                // null, so the element is skipped.
                ZipEntry imageEntry = findZipEntry(zip, imagePath);
                if (imageEntry == null) {
                    continue;
                }

                byte[] bytes = normalizeEmbeddedImageBytes(imagePath, readZipEntry(zip, imageEntry));
                if (bytes.length > 0) {
                    // If an id appears more than once, the later element replaces the earlier one.
                    images.put(imageId, new EmbeddedCellImage(bytes, detectPictureType(imagePath, bytes)));
                }
            }
        } catch (Exception e) {
            logger.debug("Read embedded cell images failed: {}", sourceFile.getName(), e);
        }
        return images;
    }

    /**
     * Checks the extension first, then the JPEG start bytes FF D8 FF, and otherwise falls back to
     * PNG; GIF files, already converted by normalizeEmbeddedImageBytes, also land on PNG.
     */
    private static int detectPictureType(String path, byte[] bytes) {
        String lower = path == null ? "" : path.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return Workbook.PICTURE_TYPE_JPEG;
        }
        if (lower.endsWith(".dib") || lower.endsWith(".bmp")) {
            return Workbook.PICTURE_TYPE_DIB;
        }
        if (bytes != null && bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8
                && (bytes[2] & 0xFF) == 0xFF) {
            return Workbook.PICTURE_TYPE_JPEG;
        }
        return Workbook.PICTURE_TYPE_PNG;
    }

    /**
     * Only .gif paths are changed: they are decoded and re-encoded as PNG so that
     * detectPictureType's PNG fallback matches the bytes. If no image can be read or written, the
     * original bytes are returned.
     */
    private static byte[] normalizeEmbeddedImageBytes(String path, byte[] bytes) {
        String lower = path == null ? "" : path.toLowerCase();
        if (!lower.endsWith(".gif")) {
            return bytes;
        }

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!ImageIO.write(ImageIO.read(new ByteArrayInputStream(bytes)), "png", output)) {
                return bytes;
            }
            return output.toByteArray();
        } catch (Exception e) {
            logger.debug("Convert embedded GIF cell image to PNG failed", e);
            return bytes;
        }
    }

    /**
     * Checks that the file starts with the PK zip signature; files shorter than four bytes, and
     * files that cannot be read, count as not zip.
     */
    private static boolean isZipFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[4];
            return fis.read(header) == 4 && (header[0] & 0xFF) == 'P' && (header[1] & 0xFF) == 'K';
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns backslashes into slashes and tries an exact lookup first, then scans all entries for a
     * name that matches ignoring case.
     */
    private static ZipEntry findZipEntry(ZipFile zip, String path) {
        if (zip == null || path == null) {
            return null;
        }

        String normalized = path.replace('\\', '/');
        ZipEntry exact = zip.getEntry(normalized);
        if (exact != null) {
            return exact;
        }

        String lower = normalized.toLowerCase();
        return zip.stream()
                .filter(entry -> entry.getName() != null && entry.getName().toLowerCase().equals(lower))
                .findFirst()
                .orElse(null);
    }

    /**
     * Reads the whole entry into memory.
     */
    private static byte[] readZipEntry(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream input = zip.getInputStream(entry)) {
            return input.readAllBytes();
        }
    }

    /**
     * Builds a map from relationship Id to normalised archive path, skipping relationships with no
     * Id or Target and those whose TargetMode is External, since their targets are not inside the
     * archive; a repeated Id keeps its last target.
     */
    private static Map<String, String> parseRelationshipTargets(String relsXml, String baseDir) {
        Map<String, String> targets = new HashMap<>();
        if (relsXml == null) {
            return targets;
        }

        Matcher relMatcher = RELATIONSHIP_PATTERN.matcher(relsXml);
        while (relMatcher.find()) {
            String rel = relMatcher.group();
            String id = findXmlAttribute(rel, "Id");
            String target = findXmlAttribute(rel, "Target");
            String targetMode = findXmlAttribute(rel, "TargetMode");
            if (id == null || target == null || "External".equalsIgnoreCase(targetMode)) {
                continue;
            }
            targets.put(id, normalizeZipPath(baseDir, target));
        }
        return targets;
    }

    /**
     * Looks at attributes whose name ends in name or descr, ignoring case and prefix; a value
     * starting with ID_ is returned at once, and otherwise the first non-empty such value is used.
     */
    private static String findCellImageId(String xmlBlock) {
        String fallback = null;
        Matcher attrMatcher = XML_ATTR_PATTERN.matcher(xmlBlock);
        while (attrMatcher.find()) {
            String name = attrMatcher.group(1);
            String value = attrMatcher.group(2);
            if (name == null || value == null || value.isEmpty()) {
                continue;
            }
            String lower = name.toLowerCase();
            if (!lower.endsWith("name") && !lower.endsWith("descr")) {
                continue;
            }
            if (value.startsWith("ID_")) {
                return value;
            }
            if (fallback == null) {
                fallback = value;
            }
        }
        return fallback;
    }

    /**
     * Returns the value of the first attribute whose full name, prefix included, equals attrName
     * ignoring case.
     */
    private static String findXmlAttribute(String xml, String attrName) {
        if (xml == null || attrName == null) {
            return null;
        }

        String wanted = attrName.toLowerCase();
        Matcher attrMatcher = XML_ATTR_PATTERN.matcher(xml);
        while (attrMatcher.find()) {
            String name = attrMatcher.group(1);
            if (name != null && name.toLowerCase().equals(wanted)) {
                return attrMatcher.group(2);
            }
        }
        return null;
    }

    /**
     * A leading slash makes the path relative to the archive root; otherwise it is placed under
     * baseDir. Empty and . segments are dropped, and .. removes the previous segment or is ignored
     * at the root; for example, xl with ../media/a.png gives media/a.png, and /xl/media/a.png
     * gives xl/media/a.png.
     */
    private static String normalizeZipPath(String baseDir, String target) {
        String raw = target.replace('\\', '/');
        String combined = raw.startsWith("/") ? raw.substring(1)
                : (baseDir == null || baseDir.isEmpty() ? raw : baseDir + "/" + raw);
        ArrayList<String> parts = new ArrayList<>();
        for (String part : combined.split("/+")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    /**
     * Pairs image bytes with a Workbook picture-type constant; the array is stored as given.
     */
    private static class EmbeddedCellImage {
        private final byte[] bytes;
        private final int pictureType;

        private EmbeddedCellImage(byte[] bytes, int pictureType) {
            this.bytes = bytes;
            this.pictureType = pictureType;
        }
    }

    /**
     * 按Sheet拆分Excel文件
     */
    public static List<File> splitBySheet(File sourceFile, File outputDir) {
        // A first reader only lists the sheets and is finished straight away; then each sheet is
        // read again on its own and streamed into a new .xlsx named after the sheet.
        List<File> resultFiles = new ArrayList<>();
        ExcelReader sheetReader = EasyExcel.read(sourceFile).excelType(getExcelType(sourceFile)).build();
        List<ReadSheet> sheets;
        try {
            // The list is copied before finish so it no longer depends on the reader.
            sheets = new ArrayList<>(sheetReader.excelExecutor().sheetList());
        } finally {
            sheetReader.finish();
        }

        for (ReadSheet sheet : sheets) {
            String sheetName = sheet.getSheetName();
            File targetFile = FileUtil.resolveOutputFile(outputDir, sheetName + ".xlsx");

            // 使用流式读取写入
            try (ExcelWriter excelWriter = EasyExcel.write(targetFile).build()) {
                // Because the sheet is read with headRowNumber(0), every row, including a header,
                // is copied as ordinary data, with values only and no styles.
                WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();

                EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                    List<List<Object>> batch = new ArrayList<>();

                    @Override
                    public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                        // The row's values become a list in the map's iteration order, with the
                        // column keys dropped.
                        batch.add(new ArrayList<>(data.values()));
                        if (batch.size() >= 1000) {
                            excelWriter.write(batch, writeSheet);
                            batch.clear();
                        }
                    }

                    @Override
                    public void doAfterAllAnalysed(AnalysisContext context) {
                        if (!batch.isEmpty()) {
                            // Writes the last partial batch; closing the writer in
                            // try-with-resources then completes the file.
                            excelWriter.write(batch, writeSheet);
                        }
                    }
                }).excelType(getExcelType(sourceFile)).sheet(sheet.getSheetNo()).headRowNumber(0).doRead();
            }
            resultFiles.add(targetFile);
        }
        return resultFiles;
    }

    /**
     * 按行拆分
     */
    public static List<File> splitByRows(File sourceFile, File outputDir, int splitRowCount, boolean includeHeader) {
        // An optional first pass captures row 0 as the header, and a second pass cuts the
        // remaining rows into files of splitRowCount rows, each starting with that header. For
        // example, 2500 data rows with a count of 1000 give _1 and _2 with 1000 rows each and _3
        // with 500.
        List<File> resultFiles = new ArrayList<>();
        String baseName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());

        // 1. 读取表头（如果需要）
        List<List<Object>> header = new ArrayList<>();
        if (includeHeader) {
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                @Override
                public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                    // Only row 0 is kept, although the whole sheet is read.
                    if (context.readRowHolder().getRowIndex() == 0) {
                        header.add(new ArrayList<>(data.values()));
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                }
            }).excelType(getExcelType(sourceFile)).sheet(0).headRowNumber(0).doRead();
        }

        // 2. 流式读取数据并写入分片文件
        EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
            List<List<Object>> currentBatch = new ArrayList<>();
            // File numbers start at 1 and go up after each flush.
            int fileIndex = 1;
            ExcelWriter currentWriter = null;
            WriteSheet currentWriteSheet = null;

            @Override
            public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                int rowIndex = context.readRowHolder().getRowIndex();

                // 跳过表头（假设第0行是表头）
                if (includeHeader && rowIndex == 0)
                    return;

                currentBatch.add(new ArrayList<>(data.values()));

                // Because the test is >=, a count of 1 or less flushes after every row, giving one
                // row per file.
                if (currentBatch.size() >= splitRowCount) {
                    flushToFile();
                }
            }

            // Writes the header and the current batch to a new file, closes it, records it, then
            // clears the batch and advances the number, in that order.
            private void flushToFile() {
                File targetFile = FileUtil.resolveOutputFile(outputDir, baseName + "_" + fileIndex + ".xlsx");
                try (ExcelWriter writer = EasyExcel.write(targetFile).build()) {
                    WriteSheet sheet = EasyExcel.writerSheet("Sheet1").build();

                    // 写表头
                    if (includeHeader && !header.isEmpty()) {
                        writer.write(header, sheet);
                    }

                    // 写数据
                    writer.write(currentBatch, sheet);
                }
                resultFiles.add(targetFile);
                currentBatch.clear();
                fileIndex++;
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
                // Only a non-empty remainder is written, so a sheet with no data rows produces an
                // empty list.
                if (!currentBatch.isEmpty()) {
                    flushToFile();
                }
            }
        }).excelType(getExcelType(sourceFile)).sheet(0).headRowNumber(0).doRead();

        return resultFiles;
    }

    /**
     * 按列拆分
     */
    public static List<File> splitByColumns(File sourceFile, File outputDir, int splitColumnCount, boolean includeHeader) {
        // Takes the column count from row 0, opens one writer per group of splitColumnCount
        // columns, and sends each row's slices to those writers in a single streaming pass; row 0
        // is read as data and so appears at the top of every part.
        List<File> resultFiles = new ArrayList<>();
        String baseName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());

        // 1. 读取第一行以确定总列数
        List<Object> firstRow = new ArrayList<>();
        EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
            @Override
            public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                if (context.readRowHolder().getRowIndex() == 0) {
                    firstRow.addAll(data.values());
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
            }
        }).excelType(getExcelType(sourceFile)).sheet(0).headRowNumber(0).doRead();

        if (firstRow.isEmpty())
            return resultFiles;
        // Rows wider than row 0 are cut to this width.
        int totalColumns = firstRow.size();

        // 计算需要生成的文件数
        int numSplits = (int) Math.ceil((double) totalColumns / splitColumnCount);

        // 初始化所有写入器
        List<ExcelWriter> writers = new ArrayList<>();
        List<WriteSheet> writeSheets = new ArrayList<>();
        List<List<Object>> buffers = new ArrayList<>(); // 每个文件的缓冲区

        try {
            for (int i = 0; i < numSplits; i++) {
                File targetFile = FileUtil.resolveOutputFile(outputDir, baseName + "_part" + (i + 1) + ".xlsx");
                // All writers stay open for the single read pass; the finally block finishes every
                // one that was created, even when reading fails.
                ExcelWriter writer = EasyExcel.write(targetFile).build();
                writers.add(writer);
                writeSheets.add(EasyExcel.writerSheet("Sheet1").build());
                buffers.add(new ArrayList<>());
                resultFiles.add(targetFile);
            }

            // 2. 流式读取并分发
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                @Override
                public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                    List<Object> rowData = new ArrayList<>();
                    for (int c = 0; c < totalColumns; c++) {
                        // Reading by column index puts null in the list for any cell missing from
                        // the row.
                        rowData.add(data.get(c));
                    }

                    for (int i = 0; i < numSplits; i++) {
                        int start = i * splitColumnCount;
                        int end = Math.min(start + splitColumnCount, totalColumns);

                        // The slice is copied into its own list before buffering, so it does not
                        // depend on rowData.
                        List<Object> segment = new ArrayList<>(rowData.subList(start, end));
                        buffers.get(i).add(segment);

                        // 批量刷写
                        if (buffers.get(i).size() >= 1000) {
                            writers.get(i).write(buffers.get(i), writeSheets.get(i));
                            buffers.get(i).clear();
                        }
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                    // 刷写剩余数据
                    for (int i = 0; i < numSplits; i++) {
                        if (!buffers.get(i).isEmpty()) {
                            writers.get(i).write(buffers.get(i), writeSheets.get(i));
                            buffers.get(i).clear();
                        }
                    }
                }
            }).excelType(getExcelType(sourceFile)).sheet(0).headRowNumber(0).doRead();

        } finally {
            // 确保所有写入器关闭
            for (ExcelWriter writer : writers) {
                if (writer != null) {
                    writer.finish();
                }
            }
        }

        return resultFiles;
    }

    /**
     * 按条件拆分
     */
    public static List<File> splitByCondition(File sourceFile, File outputDir, String conditionColumn, boolean includeHeader) {
        // A column given in digits is 1-based ("3" is index 2), letters go through CellReference
        // ("C" is 2, "AA" is 26), and a failed conversion falls back to column 0.
        List<File> resultFiles = new ArrayList<>();
        String baseName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());

        // conditionColumn是列序号 (从1开始) 或者列名 (A, B, C...)
        // EasyExcel 读取时，Map<Integer, Object> key是列索引
        int columnIndex = -1;
        if (conditionColumn.matches("\\d+")) {
            columnIndex = Integer.parseInt(conditionColumn) - 1;
        } else {
            // 尝试从列名转换
            try {
                columnIndex = CellReference.convertColStringToIndex(conditionColumn);
            } catch (Exception e) {
                columnIndex = 0; // 默认第一列
            }
        }
        final int targetColIndex = columnIndex;

        // 1. 读取表头
        List<List<Object>> header = new ArrayList<>();
        if (includeHeader) {
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                @Override
                public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                    if (context.readRowHolder().getRowIndex() == 0) {
                        header.add(new ArrayList<>(data.values()));
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                }
            }).excelType(getExcelType(sourceFile)).sheet(0).headRowNumber(0).doRead();
        }

        // 2. 流式读取
        EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
            // Holds the value of the current group and its open writer; these carry over from one
            // row callback to the next.
            String currentValue = null;
            List<List<Object>> currentBatch = new ArrayList<>();
            ExcelWriter currentWriter = null;
            WriteSheet currentSheet = null;

            @Override
            public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                int rowIndex = context.readRowHolder().getRowIndex();
                if (includeHeader && rowIndex == 0)
                    return;

                // 获取条件列的值
                Object valObj = data.get(targetColIndex);
                // A null cell counts as the empty string, so null and empty cells fall into the
                // same group.
                String val = valObj == null ? "" : valObj.toString();

                // A new file starts whenever the value differs from the previous row's, so groups
                // are runs of consecutive equal values, and a value that appears again later opens
                // another file.
                if (!val.equals(currentValue)) {
                    // 值发生变化，刷新旧的 Writer，开启新的 Writer
                    closeCurrentWriter();

                    currentValue = val;
                    // 清理文件名非法字符
                    String safeVal = val.replaceAll("[\\\\/:*?\"<>|]", "_");
                    if (safeVal.length() > 50)
                        safeVal = safeVal.substring(0, 50); // 防止文件名过长
                    if (safeVal.isEmpty())
                        safeVal = "empty";

                    File targetFile = FileUtil.resolveOutputFile(outputDir, baseName + "_" + safeVal + ".xlsx");
                    resultFiles.add(targetFile);

                    currentWriter = EasyExcel.write(targetFile).build();
                    currentSheet = EasyExcel.writerSheet("Sheet1").build();

                    // 写表头
                    if (includeHeader && !header.isEmpty()) {
                        currentWriter.write(header, currentSheet);
                    }
                }

                currentBatch.add(new ArrayList<>(data.values()));
                if (currentBatch.size() >= 1000) {
                    currentWriter.write(currentBatch, currentSheet);
                    currentBatch.clear();
                }
            }

            // Writes out any pending rows before finishing the writer and clears the field, so
            // calling it with no open writer does nothing.
            private void closeCurrentWriter() {
                if (currentBatch != null && !currentBatch.isEmpty() && currentWriter != null) {
                    currentWriter.write(currentBatch, currentSheet);
                    currentBatch.clear();
                }
                if (currentWriter != null) {
                    currentWriter.finish();
                    currentWriter = null;
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
                // Flushes and closes the last group, which no value change will ever close.
                closeCurrentWriter();
            }
        }).excelType(getExcelType(sourceFile)).sheet(0).headRowNumber(0).doRead();

        logger.info("Split by condition finished. Generated {} files.", resultFiles.size());
        return resultFiles;
    }

    // Detects the ExcelTypeEnum of the file, forcing CSV for .csv names
    private static ExcelTypeEnum getExcelType(File file) {
        // The type is detected first, but a .csv name, checked ignoring case, overrides the
        // detected type.
        if (file == null)
            return null;
        ExcelTypeEnum type = SheetProcessUtil.detectExcelType(file);
        String name = file.getName().toLowerCase();
        if (name.endsWith(".csv")) {
            return ExcelTypeEnum.CSV;
        }
        return type;
    }
}
