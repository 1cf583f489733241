/*
 * Combines and splits workbooks by streaming rows through EasyExcel read listeners into
 * ExcelWriter calls, so no whole sheet is held in memory. Each listener turns a row's column-index
 * map into a dense string list with mapToList and buffers up to BATCH_COUNT rows per write. The
 * merge methods feed every source file, in list order, into one writer and one sheet named Sheet1.
 * split reads the source twice: first to capture row 0 as the header, then to stream the remaining
 * rows into numbered files that each start with that header.
 */
package com.fenvanex.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.write.metadata.WriteSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel 合并与拆分工具类
 * 使用阿里 EasyExcel 分批处理大文件，避免 OOM
 */
public class MergeSplitUtil {

    private static final Logger logger = LoggerFactory.getLogger(MergeSplitUtil.class);
    /**
     * A listener's buffer is flushed when it reaches this size and again when its read ends, so it
     * never holds more than this many rows.
     */
    private static final int BATCH_COUNT = 1000; // 每处理 1000 行写入一次，防止 OOM

    /**
     * 合并多个 Excel 文件 (简单拼接：保留第一个文件的表头 + 后续文件仅数据)
     */
    public static void merge(List<File> sourceFiles, File outputFile) {
        // Returning here happens before any writer is built, so a null or empty list creates no
        // output file.
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            return;
        }

        // 使用 EasyExcel 创建 Writer
        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).build()) {
            WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();

            // 遍历所有源文件
            for (int i = 0; i < sourceFiles.size(); i++) {
                File sourceFile = sourceFiles.get(i);
                // The first file is read with headRowNumber 0, so its header row reaches invoke as
                // ordinary data and becomes the output's first row. Later files use 1, so their
                // first row is taken as a head row and never written.
                boolean isFirstFile = (i == 0);

                // Each file gets a new listener and its own buffer, but excelWriter and writeSheet
                // are shared, so the rows of each file follow those of the previous file in the
                // same sheet.
                EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
                    // 暂存读取到的行
                    private List<List<String>> cachedDataList = new ArrayList<>(BATCH_COUNT);

                    @Override
                    public void invoke(Map<Integer, String> data, AnalysisContext context) {
                        // 转换为 List<String>
                        cachedDataList.add(mapToList(data));
                        // 达到阈值，写入一次
                        if (cachedDataList.size() >= BATCH_COUNT) {
                            saveData();
                        }
                    }

                    // Runs once per file after its last row and writes the partial batch: 2500
                    // rows go out as 1000, then 1000, then 500 here.
                    @Override
                    public void doAfterAllAnalysed(AnalysisContext context) {
                        // 处理剩余数据
                        saveData();
                    }

                    private void saveData() {
                        if (!cachedDataList.isEmpty()) {
                            excelWriter.write(cachedDataList, writeSheet);
                            cachedDataList.clear();
                        }
                    }
                })
                // 如果不是第一个文件，设置 headRowNumber 为 1，跳过第一行 (表头)
                // 注意：这里假设所有文件表头一致
                .headRowNumber(isFirstFile ? 0 : 1)
                .sheet()
                .doRead();
            }
        }
    }

    /**
     * 合并多个 Excel 文件 (保留首份表头)
     * @param sourceFiles 源文件列表
     * @param outputFile 输出文件
     */
    public static void mergeWithHeaderLogic(List<File> sourceFiles, File outputFile) {
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            return;
        }

        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).build()) {
            WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();

            // Takes the same path as merge: the first file contributes its header row as data,
            // each later file has its first row skipped, and all rows go to Sheet1 in list order.
            for (int i = 0; i < sourceFiles.size(); i++) {
                File sourceFile = sourceFiles.get(i);
                boolean isFirstFile = (i == 0);
                
                // 第一个文件第1行作为数据写出 (headRowNumber=0)
                // 后续文件跳过第1行表头 (headRowNumber=1)
                int headRowNumber = isFirstFile ? 0 : 1;

                EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
                    private List<List<String>> cachedDataList = new ArrayList<>(BATCH_COUNT);

                    @Override
                    public void invoke(Map<Integer, String> data, AnalysisContext context) {
                        cachedDataList.add(mapToList(data));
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
                })
                .headRowNumber(headRowNumber)
                .sheet()
                .doRead();
            }
        }
    }

    /**
     * 按行数拆分 Excel 文件
     * @param sourceFile 源文件
     * @param splitSize 每个文件的行数
     * @param outputDir 输出目录
     * @param baseName  基础文件名 (例如 "output" -> "output_1.xlsx", "output_2.xlsx")
     */
    public static void split(File sourceFile, int splitSize, File outputDir, String baseName) {
        // 首先读取表头 (第一行)
        final List<List<String>> header = new ArrayList<>();
        
        // The first pass reads every row with headRowNumber 0 but keeps only row index 0.
        // Afterwards header holds one row, or none if the sheet is empty, before the second pass
        // starts.
        EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                Integer rowIndex = context.readRowHolder().getRowIndex();
                if (rowIndex == 0) {
                    header.add(mapToList(data));
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
            }
        }).headRowNumber(0).sheet().doRead();

        // 开始拆分读取
        EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
            // 当前处理的数据缓存
            private List<List<String>> cachedDataList = new ArrayList<>(BATCH_COUNT);
            
            // 输出文件序号与当前文件的行计数 (不含表头)
            private int fileIndex = 1;
            // Counts data rows in the open file. It is checked against splitSize after each row,
            // so every file but possibly the last gets exactly splitSize rows.
            private int currentFileRowCount = 0;
            
            // 当前正在操作的 Writer
            private ExcelWriter currentExcelWriter = null;
            private WriteSheet currentWriteSheet = null;

            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                // 如果是表头行 (索引 0)，跳过，因为我们已经手动读过了
                if (context.readRowHolder().getRowIndex() == 0) {
                    // Row 0 was already captured by the first pass. Skipping it here keeps it from
                    // being written a second time as data.
                    return;
                }

                // A writer is opened only when the next data row arrives. A row count that is an
                // exact multiple of splitSize therefore leaves no empty trailing file: 2000 rows
                // at splitSize 1000 give just two files.
                if (currentExcelWriter == null) {
                    createNewWriter();
                }
                cachedDataList.add(mapToList(data));
                currentFileRowCount++;

                // 缓存满了写入一次
                if (cachedDataList.size() >= BATCH_COUNT) {
                    saveData();
                }

                // 如果当前文件达到拆分行数，关闭当前文件，准备下一个
                if (currentFileRowCount >= splitSize) {
                    // The flush must come before finishCurrentWriter, because saveData holds rows
                    // while the writer is null and they would spill into the next file. 2500 rows
                    // at splitSize 1000 give files of 1000, 1000 and 500 rows. A splitSize of 0 or
                    // less closes a file after every row.
                    saveData(); // 保存剩余缓存
                    finishCurrentWriter();
                    currentFileRowCount = 0;
                    // 此时 loop 会继续，直到再次有数据进来时才创建新文件
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
                // If no data rows arrived, no writer was ever opened and no file is created.
                saveData();
                finishCurrentWriter();
            }

            private void createNewWriter() {
                // The name is baseName_<fileIndex>.xlsx, starting at 1. fileIndex is incremented
                // after each file is created.
                File outputFile = FileUtil.resolveOutputFile(outputDir, baseName + "_" + fileIndex + ".xlsx");
                currentExcelWriter = EasyExcel.write(outputFile).build();
                currentWriteSheet = EasyExcel.writerSheet("Sheet1").build();
                
                // 写入表头
                if (!header.isEmpty()) {
                    // The captured header row is written first in every output file, as an
                    // ordinary row.
                    currentExcelWriter.write(header, currentWriteSheet);
                }
                fileIndex++;
            }

            private void finishCurrentWriter() {
                if (currentExcelWriter != null) {
                    currentExcelWriter.finish();
                    currentExcelWriter = null;
                }
            }

            private void saveData() {
                if (!cachedDataList.isEmpty() && currentExcelWriter != null) {
                    currentExcelWriter.write(cachedDataList, currentWriteSheet);
                    cachedDataList.clear();
                }
            }
        }).headRowNumber(0).sheet().doRead();
    }
    
    /**
     * 将 Map<Integer, String> 转换为 List<String>
     * 按照列索引顺序转换，缺失的列填充空字符串
     */
    private static List<String> mapToList(Map<Integer, String> map) {
        List<String> row = new ArrayList<>();
        // An empty map returns here because Collections.max throws on an empty key set.
        if (map.isEmpty()) return row;
        
        // Fills every column up to the highest index, with an empty string for absent keys, so
        // {0=a, 2=c} becomes [a, , c]. A key mapped to null stays null, since getOrDefault
        // substitutes only for missing keys.
        int maxKey = Collections.max(map.keySet());
        for (int i = 0; i <= maxKey; i++) {
            row.add(map.getOrDefault(i, ""));
        }
        return row;
    }
}
