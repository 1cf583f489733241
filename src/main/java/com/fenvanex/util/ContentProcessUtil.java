/*
 * Spreadsheet utilities for find-and-replace of cell text, stripping VBA macros, removing blank
 * rows, columns and sheets, turning file-path cells into embedded images, filling a template once
 * per data row, and reading previews. Most public methods take a source file and an output file
 * and stream rows through an EasyExcel listener that buffers up to BATCH_COUNT rows and flushes
 * them to one writer sheet, so only the first sheet is read and the output holds a single sheet
 * named Sheet1. replaceContent instead loads the whole workbook with POI and edits every sheet in
 * place. Macro removal works on the file container, either OLE2 storages for XLS or zip parts for
 * the other types.
 */
package com.fenvanex.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentProcessUtil {

    private static final Logger logger = LoggerFactory.getLogger(ContentProcessUtil.class);
    /**
     * Rows buffered by each streaming listener before they are written; a last, partial batch is
     * flushed in doAfterAllAnalysed.
     */
    private static final int BATCH_COUNT = 1000;
    /**
     * Shared Jackson mapper, used only by parseRules to read JSON rule lists.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Rewrites the text of every non-formula cell on every sheet by applying the rules in list
     * order, each to the output of the one before. For example, rules "cat"→"dog" then
     * "dog"→"bird" turn a cell "cat" into "bird". A null or empty rule list copies the file
     * unchanged.
     */
    public static void replaceContent(File sourceFile, File outputFile, java.util.List<ModificationRule> rules) {
        if (rules == null || rules.isEmpty()) {
            FileUtil.copyFile(sourceFile, outputFile);
            return;
        }

        // Null rules and rules with a null or empty target are dropped. Regex targets are compiled
        // here once, so a bad pattern fails before any file is opened.
        java.util.List<ModificationRule> validRules = new java.util.ArrayList<>();
        for (ModificationRule r : rules) {
            if (r == null) {
                continue;
            }
            if (r.getTarget() == null || r.getTarget().isEmpty()) {
                continue;
            }
            if ("regex".equalsIgnoreCase(r.getType())) {
                int flags = r.isIgnoreCase() ? Pattern.CASE_INSENSITIVE : 0;
                try {
                    Pattern.compile(r.getTarget(), flags);
                } catch (Exception e) {
                    throw new IllegalArgumentException("无效的正则表达式: " + r.getTarget() + " - " + e.getMessage(), e);
                }
            }
            validRules.add(r);
        }

        // Reached when every supplied rule was dropped, as opposed to the empty-list case above,
        // which copies the file.
        if (validRules.isEmpty()) {
            throw new IllegalArgumentException("没有可执行的有效替换规则");
        }

        // Any failure in this block, including the IllegalArgumentException thrown further down,
        // is caught at the end and rethrown as a RuntimeException that carries only the message.
        try (FileInputStream fis = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(fis)) {

            // The formatter gives the text as shown in the cell, so numbers and dates are matched
            // in their display form, such as a percentage format showing 0.5 as "50%".
            DataFormatter formatter = new DataFormatter();

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                Iterator<org.apache.poi.ss.usermodel.Row> rowIterator = sheet.rowIterator();

                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Iterator<Cell> cellIterator = row.cellIterator();
                    while (cellIterator.hasNext()) {
                        Cell cell = cellIterator.next();

                        // 跳过公式单元格
                        if (cell.getCellType() == CellType.FORMULA) {
                            continue;
                        }

                        String original = formatter.formatCellValue(cell);
                        if (original == null) {
                            continue;
                        }

                        String modified = original;

                        for (ModificationRule rule : validRules) {
                            String target = rule.getTarget();
                            // A null replacement counts as empty, so the rule deletes what it
                            // matches.
                            String replacement = rule.getReplacement() == null ? "" : rule.getReplacement();

                            boolean ignoreCase = rule.isIgnoreCase();
                            boolean matchWholeCell = rule.isMatchWholeCell();

                            // In whole-cell mode, a regex must match the entire text. The
                            // replacement then goes through replaceAll, so group references such
                            // as $1 work. For example, the pattern "id-(\d+)" with "#$1" turns
                            // "id-42" into "#42" but leaves "id-42x" unchanged.
                            if (matchWholeCell) {
                                if ("regex".equalsIgnoreCase(rule.getType())) {
                                    int flags = ignoreCase ? Pattern.CASE_INSENSITIVE : 0;
                                    Pattern p = Pattern.compile(target, flags);
                                    Matcher m = p.matcher(modified);
                                    if (m.matches()) {
                                        modified = m.replaceAll(replacement);
                                    }
                                } else {
                                    // A literal whole-cell rule swaps the full text only when it
                                    // is equal to the target, ignoring case if the flag is set.
                                    // "APPLE" matches the target "apple" only with ignoreCase.
                                    if (ignoreCase) {
                                        if (modified.equalsIgnoreCase(target)) {
                                            modified = replacement;
                                        }
                                    } else {
                                        if (modified.equals(target)) {
                                            modified = replacement;
                                        }
                                    }
                                }
                            } else {
                                // Substring regex replacement rewrites every match, and $ in the
                                // replacement still refers to groups.
                                if ("regex".equalsIgnoreCase(rule.getType())) {
                                    try {
                                        int flags = 0;
                                        if (ignoreCase) {
                                            flags |= Pattern.CASE_INSENSITIVE;
                                        }
                                        Pattern p = Pattern.compile(target, flags);
                                        Matcher m = p.matcher(modified);
                                        modified = m.replaceAll(replacement);
                                    } catch (Exception e) {
                                        throw new IllegalArgumentException("无效的正则替换规则: " + target + " - " + e.getMessage(), e);
                                    }
                                } else {
                                    // Case-insensitive literal replacement quotes both the target
                                    // and the replacement, so characters such as "." or "$" are
                                    // taken literally. "Apple pie" with the target "apple" and
                                    // "pear" becomes "pear pie".
                                    if (ignoreCase) {
                                        // 大小写不敏感的文本替换
                                        String regex = "(?i)" + java.util.regex.Pattern.quote(target);
                                        modified = modified.replaceAll(regex, java.util.regex.Matcher.quoteReplacement(replacement));
                                    } else {
                                        modified = modified.replace(target, replacement);
                                    }
                                }
                            }
                        }

                        // Only changed cells are written. A cell that is rewritten becomes a
                        // string cell, so a numeric cell edited here turns into text, while
                        // untouched cells keep their type and value.
                        if (!original.equals(modified)) {
                            cell.setBlank();
                            cell.setCellValue(modified);
                        }
                    }
                }
            }

            // The whole workbook is held in memory and written to the output only after all sheets
            // are processed.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                workbook.write(fos);
            }
        } catch (Exception e) {
            logger.error("Content replacement failed", e);
            throw new RuntimeException("内容替换失败: " + e.getMessage());
        }
    }

    // 通用修改内容方法 (统一使用规则替换)
    public static void modifyContent(File sourceFile, File outputFile, List<ModificationRule> rules) {
        ExcelTypeEnum excelType = SheetProcessUtil.detectExcelType(sourceFile);
        if (rules == null || rules.isEmpty()) {
             // If no rules, just copy/clean
             cleanContent(sourceFile, outputFile, null, false);
             return;
        }

        // The writer is opened first so the listener's saveData can write to it during the read;
        // closing it at the end of the try finishes the output file.
        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).excelType(excelType).build()) {
            WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();
            
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                private List<List<Object>> cachedDataList = new ArrayList<>(1000);

                @Override
                public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                    List<Object> rowData = new ArrayList<>();
                    if (!data.isEmpty()) {
                        // Cells are emitted from index 0 up to the highest key, and absent keys
                        // give null, so the columns keep their positions. For example, keys {0, 3}
                        // give a row of four values with nulls at 1 and 2.
                        int maxKey = java.util.Collections.max(data.keySet());
                        for (int i = 0; i <= maxKey; i++) {
                            Object cellValue = data.get(i);
                            // Only non-empty values are run through the rules; they are converted
                            // with toString, so the written cell is a string. Null and empty
                            // values are passed through unchanged.
                            if (cellValue != null && StringUtils.isNotEmpty(cellValue.toString())) {
                                String cellStr = cellValue.toString();
                                for (ModificationRule rule : rules) {
                                    String target = rule.getTarget();
                                    String replacement = rule.getReplacement() == null ? "" : rule.getReplacement();
                                    boolean ignoreCase = rule.isIgnoreCase();
                                    boolean matchWholeCell = rule.isMatchWholeCell();
                                    
                                    if (matchWholeCell) {
                                        if ("regex".equalsIgnoreCase(rule.getType())) {
                                            try {
                                                Matcher m = Pattern.compile(target, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(cellStr);
                                                if (m.matches()) cellStr = m.replaceAll(replacement);
                                            } catch (Exception e) {
                                                logger.warn("Regex failed: " + target, e);
                                            }
                                        } else if (ignoreCase) {
                                            if (cellStr.equalsIgnoreCase(target)) cellStr = replacement;
                                        } else {
                                            if (cellStr.equals(target)) cellStr = replacement;
                                        }
                                    } else {
                                        if ("regex".equalsIgnoreCase(rule.getType())) {
                                            try {
                                                int flags = 0;
                                                if (ignoreCase) flags |= Pattern.CASE_INSENSITIVE;
                                                java.util.regex.Pattern p = java.util.regex.Pattern.compile(target, flags);
                                                cellStr = p.matcher(cellStr).replaceAll(replacement);
                                            } catch (Exception e) {
                                                logger.warn("Regex failed: " + target, e);
                                            }
                                        } else {
                                            if (ignoreCase) {
                                                String regex = "(?i)" + java.util.regex.Pattern.quote(target);
                                                cellStr = cellStr.replaceAll(regex, java.util.regex.Matcher.quoteReplacement(replacement));
                                            } else {
                                                cellStr = cellStr.replace(target, replacement);
                                            }
                                        }
                                    }
                                }
                                rowData.add(cellStr);
                            } else {
                                rowData.add(cellValue);
                            }
                        }
                    }
                    // Rows that arrive as an empty map still add an empty row, so the row count
                    // matches the rows delivered by the reader.
                    cachedDataList.add(rowData);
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
            }).excelType(excelType).headRowNumber(0).sheet().doRead();
        }
    }

    // 专业清除公式
    public static void deleteFormulas(File sourceFile, File outputFile) {
        // Delegates formula removal to CleanUtil.removeFormulas.
        CleanUtil.removeFormulas(sourceFile, outputFile);
    }

    /**
     * Same as removeVbaProject, but the checked IOException is wrapped in a RuntimeException that
     * keeps the cause.
     */
    public static void deleteMacros(File sourceFile, File outputFile) {
        try {
            removeVbaProject(sourceFile, outputFile);
        } catch (IOException e) {
            throw new RuntimeException("删除宏失败: " + e.getMessage(), e);
        }
    }

    /**
     * The type comes from SheetProcessUtil.detectExcelType. XLS goes to the OLE2 storage path, and
     * every other detected type is handled as a zip package.
     */
    public static void removeVbaProject(File sourceFile, File outputFile) throws IOException {
        ExcelTypeEnum excelType = SheetProcessUtil.detectExcelType(sourceFile);
        if (excelType == ExcelTypeEnum.XLS) {
            removeVbaProjectFromXls(sourceFile, outputFile);
        } else {
            removeVbaProjectFromOoxml(sourceFile, outputFile);
        }
    }

    /**
     * Deletes known VBA storages and streams from the root of the OLE2 file, then writes the
     * remaining file system to the output.
     */
    private static void removeVbaProjectFromXls(File sourceFile, File outputFile) throws IOException {
        try (FileInputStream fis = new FileInputStream(sourceFile);
             POIFSFileSystem fs = new POIFSFileSystem(fis);
             FileOutputStream fos = new FileOutputStream(outputFile)) {

            String[] candidates = new String[]{
                    "_VBA_PROJECT_CUR",
                    "_VBA_PROJECT",
                    "VBA",
                    "PROJECT",
                    "PROJECTwm"
            };

            // Each candidate is looked up only at the root and is skipped when absent. A failure
            // on one name is logged, and the others are still tried.
            for (String c : candidates) {
                try {
                    if (fs.getRoot().hasEntry(c)) {
                        deleteEntry(fs.getRoot().getEntry(c));
                    }
                } catch (Exception e) {
                    logger.warn("Failed to remove VBA entry from XLS: {}", c, e);
                }
            }

            fs.writeFilesystem(fos);
        }
    }

    // A storage is deleted only once it is empty, so its children go first.
    private static void deleteEntry(org.apache.poi.poifs.filesystem.Entry entry) {
        if (entry instanceof org.apache.poi.poifs.filesystem.DirectoryEntry) {
            // The children are collected into a list first, so the directory is not being iterated
            // while entries are removed from it.
            List<org.apache.poi.poifs.filesystem.Entry> children = new ArrayList<>();
            ((org.apache.poi.poifs.filesystem.DirectoryEntry) entry).forEach(children::add);
            children.forEach(ContentProcessUtil::deleteEntry);
        }
        entry.delete();
    }

    /**
     * Copies the package entry by entry into a new zip, dropping the macro parts and patching the
     * three XML parts that refer to them. Each copy gets a fresh ZipEntry carrying only the name
     * and time, so sizes and compression are recomputed by the output stream.
     */
    private static void removeVbaProjectFromOoxml(File sourceFile, File outputFile) throws IOException {
        try (ZipFile zipFile = new ZipFile(sourceFile);
             FileOutputStream fos = new FileOutputStream(outputFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (isOoxmlMacroEntry(entryName)) {
                    continue;
                }

                ZipEntry newEntry = new ZipEntry(entryName);
                newEntry.setTime(entry.getTime());
                zos.putNextEntry(newEntry);

                // Directory entries are written with no data. File entries are fully read into
                // memory before they are written.
                if (!entry.isDirectory()) {
                    byte[] data = readZipEntry(zipFile, entry);
                    data = cleanMacroReferences(entryName, data);
                    zos.write(data);
                }

                zos.closeEntry();
            }
        }
    }

    /**
     * The name is compared in lower case, so "xl/vbaProject.bin" and "xl/VBAPROJECT.BIN" both
     * match. Only these exact paths are removed. A null name is never treated as a macro part.
     */
    private static boolean isOoxmlMacroEntry(String entryName) {
        if (entryName == null) {
            return false;
        }
        String lower = entryName.toLowerCase(Locale.ROOT);

        // 直接移除宏相关部件
        return "xl/vbaproject.bin".equals(lower)
                || "xl/vbadata.xml".equals(lower)
                || "xl/vbaprojectsignature.bin".equals(lower)
                || "xl/_rels/vbaproject.bin.rels".equals(lower)
                || "xl/_rels/vbaprojectsignature.bin.rels".equals(lower);
    }

    private static byte[] readZipEntry(ZipFile zipFile, ZipEntry entry) throws IOException {
        try (InputStream is = zipFile.getInputStream(entry);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the loop. With a non-empty buffer it
            // does not return 0.
            while ((len = is.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }
    }

    /**
     * Edits the UTF-8 text of the content-types, workbook relationships and workbook parts so they
     * no longer point at the removed macro parts. Every other entry, and empty or null data, is
     * returned as it is.
     */
    private static byte[] cleanMacroReferences(String entryName, byte[] data) {
        if (data == null || data.length == 0 || entryName == null) {
            return data;
        }

        String lower = entryName.toLowerCase(Locale.ROOT);
        if ("[content_types].xml".equals(lower)
                || "xl/_rels/workbook.xml.rels".equals(lower)
                || "xl/workbook.xml".equals(lower)) {
            // The bytes are decoded and re-encoded as UTF-8, so these three parts are assumed to
            // be UTF-8 XML.
            String xml = new String(data, StandardCharsets.UTF_8);

            // In the content types, the macro-enabled main types become the plain workbook and
            // template types. Self-closing Override elements for the VBA part names and Default
            // elements for the VBA content type are removed. The (?is) flags make the matching
            // case-insensitive and let it span lines.
            if ("[content_types].xml".equals(lower)) {
                // 将宏启用 workbook 改为普通 workbook，移除宏相关 Override/Default
                xml = xml.replace(
                                "application/vnd.ms-excel.sheet.macroEnabled.main+xml",
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml")
                        .replace(
                                "application/vnd.ms-excel.template.macroEnabled.main+xml",
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.template.main+xml")
                        .replaceAll("(?is)<Override\\b(?=[^>]*PartName=\"/xl/(?:vbaProject\\.bin|vbaData\\.xml|vbaProjectSignature\\.bin)\")[^>]*/>", "")
                        .replaceAll("(?is)<Default\\b(?=[^>]*ContentType=\"application/vnd\\.ms-office\\.vbaProject\")[^>]*/>", "");
            } else if ("xl/_rels/workbook.xml.rels".equals(lower)) {
                // Removes each self-closing Relationship whose Type ends in /vbaProject or whose
                // Target names one of the VBA parts. The lookahead checks the attributes without
                // consuming them, so the whole element is then removed.
                xml = xml.replaceAll("(?is)<Relationship\\b(?=[^>]*(?:Type=\"[^\"]*/vbaProject\"|Target=\"[^\"]*vbaProject\\.bin\"|Target=\"[^\"]*vbaData\\.xml\"|Target=\"[^\"]*vbaProjectSignature\\.bin\"))[^>]*/>", "");
            } else if ("xl/workbook.xml".equals(lower)) {
                // Removes every codeName attribute, together with the whitespace before it,
                // wherever it appears in workbook.xml.
                xml = xml.replaceAll("\\s+codeName=\"[^\"]*\"", "");
            }

            return xml.getBytes(StandardCharsets.UTF_8);
        }
        return data;
    }

    // 内容清理
    public static void cleanContent(File sourceFile, File outputFile, List<String> deleteTypes, boolean retainHeader) {
        ExcelTypeEnum excelType = SheetProcessUtil.detectExcelType(sourceFile);
        boolean deleteRows = deleteTypes != null && deleteTypes.contains("blankRows");
        boolean deleteCols = deleteTypes != null && deleteTypes.contains("blankColumns");
        boolean deleteBlankSheets = false;
        deleteBlankSheets = deleteTypes != null && deleteTypes.contains("blankSheets");
        // Blank sheets are removed first into a temporary file of the same format. This method is
        // then called again on that file with "blankSheets" filtered out, so the recursion goes
        // only one level deep. The temporary file is deleted whether or not that call succeeds.
        if (deleteBlankSheets) {
            File tempAfterDeleteSheets = null;
            try {
                String suffix = (excelType == ExcelTypeEnum.XLS) ? ".xls" : ".xlsx";
                tempAfterDeleteSheets = File.createTempFile("delete-blank-sheets-", suffix);
                SheetProcessUtil.deleteBlankSheets(sourceFile, tempAfterDeleteSheets);
                java.util.List<String> remainingDeleteTypes = new java.util.ArrayList<>();
                if (deleteTypes != null) {
                    for (String t : deleteTypes) {
                        if ("blankSheets".equals(t)) {
                            continue;
                        }
                        remainingDeleteTypes.add(t);
                    }
                }
                // If blank sheets were the only request, the temporary result is copied to the
                // output without going through the row rewrite below.
                if (remainingDeleteTypes.isEmpty()) {
                    FileUtils.copyFile(tempAfterDeleteSheets, outputFile);
                } else {
                    cleanContent(tempAfterDeleteSheets, outputFile, remainingDeleteTypes, retainHeader);
                }
            } catch (Exception e) {
                // Any failure is wrapped in a RuntimeException.
                throw new RuntimeException(e);
            } finally {
                if (tempAfterDeleteSheets != null) {
                    FileUtil.deleteFile(tempAfterDeleteSheets);
                }
            }
            return;
        }

        // 收集有效列索引
        Set<Integer> validColumnIndices = new HashSet<>();
        if (deleteCols) {
            // 确定表头行数：保留表头时从第2行(index 1)开始扫描，否则从第1行开始
            int headRowNumber = retainHeader ? 1 : 0;
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                @Override
                public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                    if (data != null) {
                        data.forEach((k, v) -> {
                            if (v != null && StringUtils.isNotBlank(v.toString())) {
                                validColumnIndices.add(k);
                            }
                        });
                    }
                }
                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {}
            }).excelType(excelType).headRowNumber(headRowNumber).sheet().doRead();
        }

        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).excelType(excelType).build()) {
            WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();
            
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                private List<List<Object>> cachedDataList = new ArrayList<>(1000);

                @Override
                public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                    // The row index is zero-based, so only the first sheet row is treated as the
                    // header.
                    boolean isHeader = retainHeader && context.readRowHolder().getRowIndex() == 0;
                    
                    // 1. 删除空行
                    if (!isHeader && deleteRows && isBlankRow(data)) {
                        return;
                    }
                    
                    // 2. 删除空列
                    List<Object> rowData = new ArrayList<>();
                    // Only the columns in validColumnIndices are kept, in ascending order, and the
                    // others close up. With non-blank data only in columns 0 and 2, a row [a, "",
                    // c, ""] becomes [a, c]. If no column has data, every row is written empty.
                    if (deleteCols) {
                        if (!validColumnIndices.isEmpty()) {
                            int maxCol = java.util.Collections.max(validColumnIndices);
                            for (int i = 0; i <= maxCol; i++) {
                                if (validColumnIndices.contains(i)) {
                                    rowData.add(data.get(i));
                                }
                            }
                        }
                    } else {
                        // 不删除空列，保持原样 (0 到 maxKey)
                        rowData = mapToObjectList(data);
                    }
                    
                    cachedDataList.add(rowData);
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
            }).excelType(excelType).headRowNumber(0).ignoreEmptyRow(false).sheet().doRead();
        }
    }
    
    /** True when ImageIO can decode the file, so a path to any other file stays as text. */
    private static boolean isReadableImage(File file) {
        try {
            return ImageIO.read(file) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A row counts as blank when it is null, empty or holds only null or whitespace values. For
     * example, {0:" ", 1:null} is blank.
     */
    private static boolean isBlankRow(Map<Integer, ?> data) {
        if (data == null || data.isEmpty()) return true;
        for (Object value : data.values()) {
            if (value != null && StringUtils.isNotBlank(value.toString())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Turns a column map into a position-preserving list, with null where a key is absent. The
     * highest index is capped at 10000, so the list has at most 10001 entries and later columns
     * are left out.
     */
    private static List<Object> mapToObjectList(Map<Integer, Object> map) {
        List<Object> row = new ArrayList<>();
        if (map == null || map.isEmpty()) return row;
        // 找到最大列索引
        int maxKey = java.util.Collections.max(map.keySet());
        // 防止极端情况下的过大循环，最多取 10000 列
        if (maxKey > 10000) maxKey = 10000;
        
        for (int i = 0; i <= maxKey; i++) {
            row.add(map.get(i));
        }
        return row;
    }

    // 删除重复行
    public static void deleteDuplicateRows(File sourceFile, File outputFile) {
        // Delegates to CleanUtil.removeDuplicates with null and true as its last two arguments.
        CleanUtil.removeDuplicates(sourceFile, outputFile, null, true);
    }

    // 路径转图片
    public static void convertImagePathsToImages(File sourceFile, File outputFile, List<Integer> imageColumns) {
        ExcelTypeEnum excelType = SheetProcessUtil.detectExcelType(sourceFile);
        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).excelType(excelType).build()) {
            WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
                private List<List<Object>> cachedDataList = new ArrayList<>(1000);

                @Override
                public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                    List<Object> rowData = new ArrayList<>();
                    if (!data.isEmpty()) {
                        int maxKey = Collections.max(data.keySet());
                        for (int i = 0; i <= maxKey; i++) {
                            Object cellValue = data.get(i);
                            boolean isImage = false;
                            
                            if (imageColumns != null && imageColumns.contains(i) && cellValue != null && StringUtils.isNotEmpty(cellValue.toString())) {
                                File imgFile;
                                // The file is checked for existence, for being a regular file and
                                // for being decodable, in that order. A path that fails any check
                                // keeps its text.
                                if ((imgFile = new File(cellValue.toString())).exists() && imgFile.isFile() && isReadableImage(imgFile)) {
                                    rowData.add(imgFile);
                                    isImage = true;
                                }
                            }
                            
                            if (!isImage) {
                                rowData.add(cellValue);
                            }
                        }
                    }
                    cachedDataList.add(rowData);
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
            }).excelType(excelType).headRowNumber(0).ignoreEmptyRow(false).sheet().doRead();
        }
    }

    // 模板+数据 自动生成文档
    public static void generateDocumentsFromTemplate(File templateFile, File dataFile, String outputDir, Integer nameColumnIndex, java.util.Map<String, String> mapping) {
        // mkdirs result is not checked; a directory that cannot be created shows up later when the
        // output file is written.
        File dir = new File(outputDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        EasyExcel.read(dataFile, new AnalysisEventListener<Map<Integer, String>>() {
            private Map<Integer, String> headerMap = new HashMap<>();

            @Override
            public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
                // EasyExcel calls this for the head row before any data row, so headerMap is set
                // by the time invoke runs.
                this.headerMap = headMap;
            }

            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                Map<String, String> fillData = new HashMap<>();
                
                // 构建填充数据
                if (headerMap != null && !headerMap.isEmpty()) {
                    // 有表头：使用列名和列索引作为Key
                    for (Map.Entry<Integer, String> entry : data.entrySet()) {
                        Integer colIndex = entry.getKey();
                        String val = entry.getValue();
                        
                        // 使用实际列名
                        String headerName = headerMap.get(colIndex);
                        if (headerName != null) {
                            fillData.put(headerName, val);
                        }
                        
                        // 同时保留数字索引作为Key
                        fillData.put(String.valueOf(colIndex), val);

                        // 自动映射：如果数据中的列名匹配映射规则中的值，则同时使用映射的键（占位符）
                        if (mapping != null && headerName != null) {
                            for (Map.Entry<String, String> mapEntry : mapping.entrySet()) {
                                // Mapping values are compared with header names by exact,
                                // case-sensitive equality.
                                if (mapEntry.getValue().equals(headerName)) {
                                    fillData.put(mapEntry.getKey(), val);
                                }
                            }
                        }
                    }
                } else {
                    // 无表头：使用数字索引作为Key
                    for (Map.Entry<Integer, String> entry : data.entrySet()) {
                        fillData.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                }
                
                // 确定文件名
                String fileName = "doc_" + context.readRowHolder().getRowIndex();
                if (nameColumnIndex != null && data.get(nameColumnIndex) != null) {
                    Object nameVal = data.get(nameColumnIndex);
                    fileName = nameVal.toString();
                } else if (mapping != null) {
                }
                
                // 过滤文件名中的非法字符
                fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
                
                File outputFile = FileUtil.resolveOutputFile(dir, fileName + ".xlsx");
                
                // Each row opens and closes its own writer on the template, so every output file
                // is complete before the next row is read.
                try (ExcelWriter excelWriter = EasyExcel.write(outputFile).withTemplate(templateFile).build()) {
                    WriteSheet writeSheet = EasyExcel.writerSheet().build();
                    excelWriter.fill(fillData, writeSheet);
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
            }
        }).sheet().doRead();
    }

    // 获取模板占位符和数据表头
    public static Map<String, Object> analyzeTemplateAndData(File templateFile, File dataFile) {
        Map<String, Object> result = new HashMap<>();
        
        Set<String> placeholders = new HashSet<>();
        EasyExcel.read(templateFile, new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                // 只处理前100行
                if (context.readRowHolder().getRowIndex() > 100) return;
                for (String val : data.values()) {
                    if (val != null && val.contains("{") && val.contains("}")) {
                        // Captures the text between each brace pair, so "{name} - {date}" adds
                        // "name" and "date". A duplicate name is stored once.
                        Matcher m = Pattern.compile("\\{([^}]+)\\}").matcher(val);
                        while (m.find()) {
                            placeholders.add(m.group(1));
                        }
                    }
                }
            }
            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {}
        }).headRowNumber(0).sheet().doRead();
        result.put("placeholders", placeholders);

        List<String> headers = new ArrayList<>();
        List<Map<String, String>> previewData = new ArrayList<>();
        EasyExcel.read(dataFile, new AnalysisEventListener<Map<Integer, String>>() {
            private Map<Integer, String> headMap;
            
            @Override
            public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
                this.headMap = headMap;
                // 确保按列索引顺序保存表头
                List<Integer> keys = new ArrayList<>(headMap.keySet());
                java.util.Collections.sort(keys);
                for (Integer key : keys) {
                    headers.add(headMap.get(key));
                }
            }
            
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                // 只保留前5行用于预览
                if (previewData.size() >= 5) return;
                
                Map<String, String> row = new HashMap<>();
                if (headMap != null) { // 有表头的情况
                    for (Map.Entry<Integer, String> entry : data.entrySet()) {
                        String colName = headMap.get(entry.getKey());
                        if (colName != null) {
                            row.put(colName, entry.getValue());
                        }
                    }
                }
                
                previewData.add(row);
            }
            
            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {}
        }).sheet().doRead();
        
        result.put("headers", headers);
        result.put("previewData", previewData);
        
        return result;
    }

    // 读取预览数据
    public static List<Map<String, Object>> readPreviewData(File sourceFile, int limit) {
        List<Map<String, Object>> previewList = new ArrayList<>();
        // Uses this class's own detectExcelType, not the SheetProcessUtil one used by the other
        // methods.
        ExcelTypeEnum excelType = detectExcelType(sourceFile);
        
        EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, Object>>() {
            @Override
            public void invoke(Map<Integer, Object> data, AnalysisContext context) {
                if (previewList.size() >= limit) {
                    return;
                }
                Map<String, Object> rowInfo = new HashMap<>();
                rowInfo.put("rowIndex", context.readRowHolder().getRowIndex());
                rowInfo.put("rowData", mapToObjectList(data));
                rowInfo.put("isBlank", isBlankRow(data));
                previewList.add(rowInfo);
            }
            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {}
        }).excelType(excelType).headRowNumber(0).sheet().doRead(); 
        
        return previewList;
    }

    /**
     * The file signature takes priority over the name: reading at least 4 bytes is enough for the
     * zip check, while the OLE2 check needs all 8. If neither matches or the file cannot be read,
     * the name decides: ".csv" gives CSV, ".xls" gives XLS, and anything else, including a null or
     * blank name, gives XLSX.
     */
    private static ExcelTypeEnum detectExcelType(File file) {
        if (file != null && file.exists() && file.isFile()) {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                byte[] header = new byte[8];
                int read = inputStream.read(header);
                
                // XLSX starts with PK (Zip)
                if (read >= 4 && (header[0] & 0xFF) == 0x50 && (header[1] & 0xFF) == 0x4B 
                        && (header[2] & 0xFF) == 0x03 && (header[3] & 0xFF) == 0x04) {
                    return ExcelTypeEnum.XLSX;
                }
                
                // XLS starts with D0 CF 11 E0 A1 B1 1A E1 (OLE2)
                if (read >= 8 && (header[0] & 0xFF) == 0xD0 && (header[1] & 0xFF) == 0xCF 
                        && (header[2] & 0xFF) == 0x11 && (header[3] & 0xFF) == 0xE0
                        && (header[4] & 0xFF) == 0xA1 && (header[5] & 0xFF) == 0xB1
                        && (header[6] & 0xFF) == 0x1A && (header[7] & 0xFF) == 0xE1) {
                    return ExcelTypeEnum.XLS;
                }
            } catch (Exception ignored) {
                // Fall back to extension based detection.
            }
        }

        if (file == null) {
            return ExcelTypeEnum.XLSX;
        }
        String name = file.getName();
        if (StringUtils.isBlank(name)) {
            return ExcelTypeEnum.XLSX;
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".csv")) {
            return ExcelTypeEnum.CSV;
        }
        return lowerName.endsWith(".xls") ? ExcelTypeEnum.XLS : ExcelTypeEnum.XLSX;
    }

    // 规则对象
    public static class ModificationRule {
        private String type; // text, regex
        private String target; // 查找内容
        private String replacement; // 替换内容
        private boolean ignoreCase;
        private boolean matchWholeCell;

        // Getters and Setters
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getTarget() { return target; }
        public void setTarget(String target) { this.target = target; }
        public String getReplacement() { return replacement; }
        public void setReplacement(String replacement) { this.replacement = replacement; }
        
        public boolean isIgnoreCase() { return ignoreCase; }
        public void setIgnoreCase(boolean ignoreCase) { this.ignoreCase = ignoreCase; }
        public boolean isMatchWholeCell() { return matchWholeCell; }
        public void setMatchWholeCell(boolean matchWholeCell) { this.matchWholeCell = matchWholeCell; }
    }

    // 解析规则
    public static List<ModificationRule> parseRules(String rulesJson) {
        if (rulesJson == null || rulesJson.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return OBJECT_MAPPER.readValue(rulesJson, new TypeReference<List<ModificationRule>>() {});
        } catch (Exception e) {
            throw new RuntimeException("规则解析失败: " + e.getMessage(), e);
        }
    }
}
