/*
 * Rewrites a workbook sheet by sheet to rename, drop or clean up sheets. Each public operation
 * lists the source's sheets with one ExcelReader and opens one ExcelWriter on the output. For
 * every sheet it keeps, it calls copySheetData, which reads that sheet again from the source as
 * string rows and writes them under the chosen number and name. deleteBlankSheets also reads each
 * sheet once through isSheetBlank, which stops at the first non-blank cell. detectExcelType picks
 * XLS or XLSX from the leading bytes or the extension, and parseRenameRules builds the old-to-new
 * map used by renameSheetWithRules.
 */
package com.fenvanex.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.metadata.WriteSheet;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 页级处理工具类
 * 包含重命名、删除空 Sheet、按规则重命名、查找替换功能
 */
public class SheetProcessUtil {

    private static final Logger logger = LoggerFactory.getLogger(SheetProcessUtil.class);
    /**
     * copySheetData buffers this many rows before each write call.
     */
    private static final int BATCH_COUNT = 1000;

    /**
     * 重命名 Sheet (单个)
     */
    public static void renameSheet(File sourceFile, File outputFile, String oldName, String newName) {
        Map<String, String> rules = new HashMap<>();
        // If either name is empty the map stays empty, so the workbook is copied with every sheet
        // name unchanged.
        if (StringUtils.isNotEmpty(oldName) && StringUtils.isNotEmpty(newName)) {
            rules.put(oldName, newName);
        }
        renameSheetWithRules(sourceFile, outputFile, rules);
    }

    /**
     * 重命名 Sheet (基于规则映射: Old -> New)
     */
    public static void renameSheetWithRules(File sourceFile, File outputFile, Map<String, String> rules) {
        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).build()) {
            ExcelReader excelReader = EasyExcel.read(sourceFile).build();
            List<ReadSheet> sheets = excelReader.excelExecutor().sheetList();

            for (ReadSheet sheet : sheets) {
                String currentName = sheet.getSheetName();
                // Lookup is exact and case-sensitive. Names with no rule keep their current name.
                String targetName = rules.getOrDefault(currentName, currentName);

                WriteSheet writeSheet = EasyExcel.writerSheet(sheet.getSheetNo(), targetName).build();
                // detectExcelType runs once per sheet here, reopening the source each time to read
                // its leading bytes.
                copySheetData(sourceFile, sheet.getSheetNo(), excelWriter, writeSheet, detectExcelType(sourceFile));
            }
            excelReader.finish();
        }
    }

    /**
     * 解析重命名规则文件
     */
    public static Map<String, String> parseRenameRules(File ruleFile) {
        Map<String, String> rules = new HashMap<>();
        // No headRowNumber is set, so EasyExcel's default of one head row applies. The first row
        // of the first sheet is therefore treated as a heading and never reaches invoke.
        EasyExcel.read(ruleFile, new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                // 假设 Col A: Old, Col B: New
                if (data.size() >= 2) {
                    // A row is skipped if column A or B is empty or absent, even when other cells
                    // bring size to 2. A repeated old name overwrites the earlier rule.
                    String oldName = data.get(0);
                    String newName = data.get(1);
                    if (StringUtils.isNotEmpty(oldName) && StringUtils.isNotEmpty(newName)) {
                        rules.put(oldName, newName);
                    }
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
            }
        }).sheet().doRead();
        return rules;
    }

    /**
     * 批量重命名表 (基于查找替换)
     */
    public static void batchRename(File sourceFile, File outputFile, String find, String replace,
            String prefix, String suffix) {
        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).build()) {
            ExcelReader excelReader = EasyExcel.read(sourceFile).build();
            List<ReadSheet> sheets = excelReader.excelExecutor().sheetList();

            for (ReadSheet sheet : sheets) {
                String currentName = sheet.getSheetName();
                String newName = currentName;

                // The steps run in order: replace each literal occurrence of find, then prepend
                // prefix, then append suffix. With find Sheet, replace null, prefix A_ and suffix
                // _x, Sheet1 becomes 1, then A_1, then A_1_x.
                if (StringUtils.isNotEmpty(find)) {
                    newName = newName.replace(find, replace == null ? "" : replace);
                }
                if (StringUtils.isNotEmpty(prefix)) {
                    newName = prefix + newName;
                }
                if (StringUtils.isNotEmpty(suffix)) {
                    newName = newName + suffix;
                }

                WriteSheet writeSheet = EasyExcel.writerSheet(sheet.getSheetNo(), newName).build();
                copySheetData(sourceFile, sheet.getSheetNo(), excelWriter, writeSheet, detectExcelType(sourceFile));
            }
            excelReader.finish();
        }
    }

    /**
     * 删除指定 Sheet
     */
    public static void deleteSheet(File sourceFile, File outputFile, String sheetName) {
        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).build()) {
            ExcelReader excelReader = EasyExcel.read(sourceFile).build();
            List<ReadSheet> sheets = excelReader.excelExecutor().sheetList();

            for (ReadSheet sheet : sheets) {
                // The match is exact and case-sensitive. If no sheet matches, or sheetName is
                // null, every sheet is copied.
                if (sheet.getSheetName().equals(sheetName)) {
                    continue; // 跳过（不写入）
                }
                WriteSheet writeSheet = EasyExcel.writerSheet(sheet.getSheetNo(), sheet.getSheetName()).build();
                copySheetData(sourceFile, sheet.getSheetNo(), excelWriter, writeSheet, detectExcelType(sourceFile));
            }
            excelReader.finish();
        }
    }

    /**
     * 删除所有空白 Sheet
     * 空白定义：没有任何非空白单元格；其余 Sheet 拷贝到新文件
     */
    public static void deleteBlankSheets(File sourceFile, File outputFile) {
        // The type is detected once and passed to the reader, the writer, the blank check and each
        // copy, so all of them treat the file as one format.
        ExcelTypeEnum excelType = detectExcelType(sourceFile);
        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).excelType(excelType).build()) {
            ExcelReader excelReader = EasyExcel.read(sourceFile).excelType(excelType).build();
            List<ReadSheet> sheets = excelReader.excelExecutor().sheetList();

            for (ReadSheet sheet : sheets) {
                // A sheet is kept if any cell has non-whitespace text. A sheet of only empty or
                // whitespace cells is left out.
                if (isSheetBlank(sourceFile, sheet.getSheetNo(), excelType)) {
                    continue; // 跳过空白 Sheet
                }
                WriteSheet writeSheet = EasyExcel.writerSheet(sheet.getSheetNo(), sheet.getSheetName()).build();
                copySheetData(sourceFile, sheet.getSheetNo(), excelWriter, writeSheet, excelType);
            }
            excelReader.finish();
        }
    }

    /**
     * Cells holding only whitespace count as empty, and a sheet with no rows is blank.
     * headRowNumber(0) makes the first row checked as well.
     */
    private static boolean isSheetBlank(File sourceFile, Integer sheetNo, ExcelTypeEnum excelType) {
        // AtomicBoolean gives the anonymous listener a flag it can change, since captured locals
        // must be effectively final.
        final AtomicBoolean hasData = new AtomicBoolean(false);

        // 发现任一单元格不为空，即停止读取
        EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                if (data != null && !data.isEmpty()) {
                    for (String val : data.values()) {
                        if (StringUtils.isNotBlank(val)) {
                            hasData.set(true);
                            // Scanning stops at the first non-blank cell of the row, and hasNext
                            // then ends the whole read.
                            return;
                        }
                    }
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
            }

            @Override
            public boolean hasNext(AnalysisContext context) {
                // 如果已经找到数据，返回 false 阻止后续读取，从而提高性能
                return !hasData.get();
            }
        }).excelType(excelType).headRowNumber(0).sheet(sheetNo).doRead();

        return !hasData.get();
    }

    /**
     * 通用：将源 Sheet 数据拷贝到目标 Writer
     */
    private static void copySheetData(File sourceFile, Integer sheetNo, ExcelWriter excelWriter,
            WriteSheet writeSheet, ExcelTypeEnum excelType) {
        // headRowNumber 0 copies the header row as data too. Rows are read as strings, so only
        // cell text is carried over. Blank rows are read too, so later rows keep their place;
        // null rows are skipped.
        EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
            private List<List<String>> cachedDataList = new ArrayList<>(BATCH_COUNT);

            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                if (data != null) {
                    cachedDataList.add(mapToList(data));
                    if (cachedDataList.size() >= BATCH_COUNT) {
                        // A flush happens every BATCH_COUNT rows, so 2500 rows go out as 1000 and
                        // 1000, with the last 500 written by doAfterAllAnalysed.
                        saveData();
                    }
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
                // Written even when empty, so an empty sheet is kept in the output too
                excelWriter.write(cachedDataList, writeSheet);
                cachedDataList.clear();
            }

            private void saveData() {
                if (!cachedDataList.isEmpty()) {
                    excelWriter.write(cachedDataList, writeSheet);
                    cachedDataList.clear();
                }
            }
        }).excelType(excelType).headRowNumber(0).ignoreEmptyRow(false).sheet(sheetNo).doRead();
    }

    /**
     * 检测文件类型
     * 
     * @param file Excel 文件
     * @return ExcelTypeEnum.XLS 或 ExcelTypeEnum.XLSX
     */
    public static ExcelTypeEnum detectExcelType(File file) {
        // 轻量级的“签名检测”，用于 Excel 文件读取前确定类型
        if (file == null) {
            // A null file is typed as XLSX without touching the file system.
            return ExcelTypeEnum.XLSX;
        }
        // 1. 文件内容探测（头部）
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] header = new byte[8];
            // This is a single read call. If it returns fewer than 4 bytes, or -1 for an empty
            // file, neither signature is tested and the file name decides.
            int read = in.read(header);
            // The ZIP signature is tested first, so any ZIP-based file is reported as XLSX
            // whatever its extension.
            if (read >= 4) {
                // ZIP 通常以 PK\x03\x04 起始（比如 .xlsx）
                if ((header[0] & 0xFF) == 0x50 && (header[1] & 0xFF) == 0x4B && (header[2] & 0xFF) == 0x03
                        && (header[3] & 0xFF) == 0x04) {
                    return ExcelTypeEnum.XLSX;
                }
            }
            if (read >= 8) {
                // OLE 签名（.xls）: 0xD0,0xCF,0x11,0xE0,0xA1,0xB1,0x1A,0xE1
                if ((header[0] & 0xFF) == 0xD0 && (header[1] & 0xFF) == 0xCF
                        && (header[2] & 0xFF) == 0x11 && (header[3] & 0xFF) == 0xE0
                        && (header[4] & 0xFF) == 0xA1 && (header[5] & 0xFF) == 0xB1
                        && (header[6] & 0xFF) == 0x1A && (header[7] & 0xFF) == 0xE1) {
                    return ExcelTypeEnum.XLS;
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file is logged and typed from its name instead of throwing.
            logger.warn("检测 Excel 类型失败，将回退为按扩展名判断: {}", file.getAbsolutePath(), e);
        }
        // 2. 回退按扩展名
        String name = file.getName().toLowerCase();
        // 说明：此处将非 ".xls" 扩展名默认为 xlsx，视为一种回退策略。
        return name.endsWith(".xls") ? ExcelTypeEnum.XLS : ExcelTypeEnum.XLSX;
    }

    private static List<String> mapToList(Map<Integer, String> map) {
        List<String> row = new ArrayList<>();
        if (map.isEmpty())
            return row;
        // This is the same conversion as MergeSplitUtil.mapToList: {0=a, 2=c} becomes [a, , c].
        // The empty-map check comes first because Collections.max throws on an empty key set.
        int maxKey = Collections.max(map.keySet());
        for (int i = 0; i <= maxKey; i++) {
            row.add(map.getOrDefault(i, ""));
        }
        return row;
    }
}
