/*
 * Splits one CSV file into several files, by row count, by estimated size, or by the value of one
 * column, and merges several CSV files into one. Every reader wraps the file in a BOMInputStream
 * so a leading BOM is dropped before decoding with the caller's charset. Every output goes through
 * createWriter, which writes a UTF-8 BOM followed by UTF-8 text. Split output names are built from
 * getCleanBaseName plus an index or a sanitized column value, and resolved through
 * FileUtil.resolveOutputFile. Row and size splitting parse with the comma-based Excel format,
 * while condition splitting and merging use getFormat with a caller delimiter, and merging retries
 * other delimiters when a parse error message matches shouldFallbackDelimiter.
 */
package com.fenvanex.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

/**
 * CSV文件批量合并与拆分工具
 */
public class CsvMergeSplitUtil {

    private static final char BOM_CHAR = '\uFEFF';

    /**
     * 创建写入器，并在文件开头写入 UTF-8 BOM (EF BB BF)，内容始终以 UTF-8 写入
     */
    private static BufferedWriter createWriter(File file, Charset charset) throws IOException {
        // The parent is created here so callers can pass a target inside a directory that does not
        // exist yet; a null parent means a bare relative name, which needs nothing.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // 先写入 BOM
        FileOutputStream fos = new FileOutputStream(file);
        // The three BOM bytes go straight to the raw stream before it is wrapped, so they never
        // pass through the encoder; the caller owns the returned writer, and closing it closes the
        // file stream.
        fos.write(0xEF);
        fos.write(0xBB);
        fos.write(0xBF);
        return new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
    }

    /**
     * 获取清洗后的基础文件名
     * 模式：UUID_partX -> partX
     */
    private static String getCleanBaseName(String fileName) {
        String baseName = FileUtil.getFileNameWithoutExtension(fileName);
        // 如果已经是 UUID_ 开头，去掉前缀 (UUID长度36 + 下划线1 = 37)
        if (baseName.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}_.*")) {
            // Example: "123e4567-e89b-12d3-a456-426614174000_part1" matches the pattern and drops
            // its first 37 characters, leaving "part1".
            baseName = baseName.substring(37);
        }
        // 长度超过50，截断
        if (baseName.length() > 50) {
            // Truncation runs before the character replacement below, which swaps one character
            // for one underscore, so the 50-character limit still holds afterwards.
            baseName = baseName.substring(0, 50);
        }
        // 特殊字符替换
        baseName = baseName.replaceAll("[\\\\/:*?\"<>|]", "_");
        // A name that was only a UUID prefix plus underscore ends up empty after the strip, so it
        // falls back to this fixed name.
        if (baseName.isEmpty()) {
            baseName = "split_file";
        }
        return baseName;
    }

    /**
     * 拆分：按行数拆分
     * @param sourceCsv 源CSV文件
     * @param outputDir 输出目录
     * @param rowsPerFile 每个文件包含的数据行数（不含表头）
     * @param includeHeader 是否包含表头
     * @param charset 文件编码
     * @return 拆分后的文件列表
     */
    public static List<File> splitByRows(File sourceCsv, File outputDir, int rowsPerFile, boolean includeHeader, Charset charset) {
        // Zero or negative counts are rejected before any file or directory is touched.
        if (rowsPerFile <= 0) {
            throw new IllegalArgumentException("rowsPerFile must be > 0");
        }
        if (!outputDir.exists()) outputDir.mkdirs();
        
        String baseName = getCleanBaseName(sourceCsv.getName());
        List<File> result = new ArrayList<>();
        
        // This parser uses plain CSVFormat.EXCEL, so the source is always split on commas whatever
        // its real delimiter is.
        try (InputStreamReader isr = new InputStreamReader(new BOMInputStream(new FileInputStream(sourceCsv)), charset);
             CSVParser parser = new CSVParser(isr, CSVFormat.EXCEL)) {
            
            Iterator<CSVRecord> iterator = parser.iterator();
            List<String> header = null;
            CSVRecord firstDataRow = null;
            
            // The first record becomes the header when includeHeader is set, otherwise it is kept
            // as the first data row; an empty source skips both and the method returns an empty
            // list.
            if (iterator.hasNext()) {
                CSVRecord first = iterator.next();
                if (includeHeader) {
                    header = new ArrayList<>();
                    for (String col : first) header.add(col);
                } else {
                    firstDataRow = first;
                }
            }
            
            int fileIndex = 1;
            int currentCount = 0;
            CSVPrinter currentPrinter = null;
            File currentFile = null;
            
            // 处理只有表头且启用includeHeader的情况，确保生成至少一个文件
            if (result.isEmpty() && header != null && !iterator.hasNext() && firstDataRow == null) {
                currentFile = FileUtil.resolveOutputFile(outputDir, baseName + "_" + fileIndex + ".csv");
                currentPrinter = new CSVPrinter(createWriter(currentFile, charset), CSVFormat.EXCEL);
                result.add(currentFile);
                currentPrinter.printRecord(header);
                currentPrinter.flush();
                currentPrinter.close();
                return result;
            }

            // 处理第一行数据（如果有）
            if (firstDataRow != null) {
                currentFile = FileUtil.resolveOutputFile(outputDir, baseName + "_" + fileIndex + ".csv");
                currentPrinter = new CSVPrinter(createWriter(currentFile, charset), CSVFormat.EXCEL);
                result.add(currentFile);
                printRecord(currentPrinter, firstDataRow);
                currentCount++;
            }
            
            while (iterator.hasNext()) {
                CSVRecord record = iterator.next();
                
                // Files are opened lazily when a record arrives, so a row total that divides
                // evenly leaves no empty trailing file. Example: 5 rows with rowsPerFile 2 give _1
                // and _2 with two rows each and _3 with one.
                if (currentPrinter == null) {
                    currentFile = FileUtil.resolveOutputFile(outputDir, baseName + "_" + fileIndex + ".csv");
                    currentPrinter = new CSVPrinter(createWriter(currentFile, charset), CSVFormat.EXCEL);
                    result.add(currentFile);
                    if (header != null) {
                        currentPrinter.printRecord(header);
                    }
                }
                
                printRecord(currentPrinter, record);
                currentCount++;
                
                // Reaching the limit closes the file and clears the printer, which makes the next
                // record open file fileIndex + 1 with the header repeated.
                if (currentCount >= rowsPerFile) {
                    currentPrinter.flush();
                    currentPrinter.close();
                    currentPrinter = null;
                    currentCount = 0;
                    fileIndex++;
                }
            }
            
            // Closes the last, partly filled file; a full file was already closed inside the loop.
            if (currentPrinter != null) {
                currentPrinter.flush();
                currentPrinter.close();
            }
            
        } catch (IOException e) {
            throw new RuntimeException("CSV split by rows failed", e);
        }
        
        return result;
    }
    
    /**
     * The record is written field by field through the printer's format, so quoting in the output
     * can differ from the source text.
     */
    private static void printRecord(CSVPrinter printer, CSVRecord record) throws IOException {
        printer.printRecord(record);
    }

    /**
     * Only the first character of the delimiter string counts: "\t" gives a tab, "||" gives '|',
     * and null or empty gives a comma.
     */
    private static CSVFormat getFormat(String delimiter) {
        char delim = ',';
        if (delimiter != null && !delimiter.isEmpty()) {
            delim = delimiter.charAt(0);
        }

        // Lenient profile: ignore empty lines and surrounding spaces, keep backslashes as plain text.
        return CSVFormat.EXCEL.builder()
                .setDelimiter(delim)
                .setIgnoreEmptyLines(true)
                .setIgnoreSurroundingSpaces(true)
                .setTrim(false)
                .setQuote('"')
                .setEscape(null)
                .build();
    }

    /**
     * Only the top-level exception's message is checked, in lowercase; the shorter "invalid char"
     * and "encapsulated token" checks also cover the longer first phrase. A null exception or
     * message never triggers a fallback.
     */
    private static boolean shouldFallbackDelimiter(Exception e) {
        if (e == null) return false;
        String msg = e.getMessage();
        if (msg == null) return false;
        msg = msg.toLowerCase(Locale.ROOT);
        return msg.contains("invalid char between encapsulated token and delimiter")
                || msg.contains("ioexception reading next record")
                || msg.contains("invalid char")
                || msg.contains("encapsulated token");
    }

    private static Integer extractLineNumber(Exception e) {
        if (e == null) return null;
        String msg = e.getMessage();
        if (msg == null) return null;
        // Parses the "(line 123)" part of the parser's message
        int idx = msg.toLowerCase(Locale.ROOT).indexOf("(line ");
        if (idx < 0) return null;
        int start = idx + "(line ".length();
        int end = msg.indexOf(')', start);
        if (end < 0) return null;
        String num = msg.substring(start, end).trim();
        try {
            return Integer.parseInt(num);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static RuntimeException buildFriendlyMergeException(Exception original) {
        Integer line = extractLineNumber(original);
        String base = original.getMessage() == null ? String.valueOf(original) : original.getMessage();
        StringBuilder sb = new StringBuilder();
        sb.append("CSV合并失败");
        if (line != null) {
            sb.append("（第 ").append(line).append(" 行附近）");
        }
        sb.append("：").append(base);
        sb.append("。建议检查：分隔符是否选择正确（逗号/分号/Tab），以及引号是否成对，字段中若包含分隔符需用双引号包裹。");
        return new RuntimeException(sb.toString(), original);
    }
    
    /**
     * 按大小拆分
     * @param sourceCsv 源CSV文件
     * @param outputDir 输出目录
     * @param sizePerFileKB 期望的每个文件大小 (KB)
     * @param includeHeader 是否包含表头
     * @param charset 文件编码
     * @return 拆分后的文件列表
     */
    public static List<File> splitBySize(File sourceCsv, File outputDir, long sizePerFileKB, boolean includeHeader, Charset charset) {
        // The byte limit is checked after scaling, so a KB value of zero or less is rejected here.
        long sizePerFileBytes = sizePerFileKB * 1024L;
        if (sizePerFileBytes <= 0) {
            throw new IllegalArgumentException("sizePerFileKB must be > 0");
        }
        if (!outputDir.exists()) outputDir.mkdirs();
        
        String baseName = getCleanBaseName(sourceCsv.getName());
        List<File> result = new ArrayList<>();
        
        try (InputStreamReader isr = new InputStreamReader(new BOMInputStream(new FileInputStream(sourceCsv)), charset);
             CSVParser parser = new CSVParser(isr, CSVFormat.EXCEL)) {
             
            Iterator<CSVRecord> iterator = parser.iterator();
            List<String> header = null;
            long headerSize = 0L;
            CSVRecord firstDataRow = null;
            
            if (iterator.hasNext()) {
                CSVRecord first = iterator.next();
                if (includeHeader) {
                    header = new ArrayList<>();
                    StringBuilder sb = new StringBuilder();
                    for (String col : first) {
                        header.add(col);
                        sb.append(col).append(",");
                    }
                    // The header estimate counts characters plus one per column, not encoded
                    // bytes. For example, a header a,bb gives "a,bb," and so a size of 5.
                    headerSize = sb.length(); // 简单估算
                } else {
                    firstDataRow = first;
                }
            }

            int fileIndex = 1;
            long currentSize = 0L;
            CSVPrinter currentPrinter = null;
            
            // 处理第一行数据
            if (firstDataRow != null) {
                // Without a header, the first row opens file _1 here; later files are only opened
                // by the rollover check below.
                File currentFile = FileUtil.resolveOutputFile(outputDir, baseName + "_" + fileIndex + ".csv");
                currentPrinter = new CSVPrinter(createWriter(currentFile, charset), CSVFormat.EXCEL);
                result.add(currentFile);
                printRecord(currentPrinter, firstDataRow);
                
                // 粗略估算大小
                currentSize += calculateRecordSize(firstDataRow);
            }
            
            while (iterator.hasNext()) {
                CSVRecord record = iterator.next();
                // The size is estimated before writing so it can decide whether this row still
                // fits in the current file.
                long recordSize = calculateRecordSize(record);
                
                // This branch runs only for the first data row after a header. A source holding
                // only a header never enters the loop and returns an empty list, unlike
                // splitByRows.
                if (currentPrinter == null) {
                    File currentFile = FileUtil.resolveOutputFile(outputDir, baseName + "_" + fileIndex + ".csv");
                    currentPrinter = new CSVPrinter(createWriter(currentFile, charset), CSVFormat.EXCEL);
                    result.add(currentFile);
                    currentSize = 0L;
                    if (header != null) {
                        currentPrinter.printRecord(header);
                        currentSize += headerSize;
                    }
                }
                
                // Check size limit
                // 如果单行数据本身就超过限制，也必须写入，不能死循环。只要写入后超过就不再写下一条。
                // 简单逻辑：如果当前大小 > 表头大小 且 (当前大小 + 新行大小) > 期望大小，则开启新文件
                if (currentSize > headerSize && (currentSize + recordSize) > sizePerFileBytes) {
                    // New file
                    currentPrinter.flush();
                    currentPrinter.close();
                    
                    // Requiring currentSize > headerSize means every file holds at least one data
                    // row, so a single row larger than the limit still gets written. Example:
                    // limit 1024, header 20, rows of 400: the file reaches 420 and then 820, and
                    // 820 + 400 > 1024 starts a new file with two rows in each.
                    fileIndex++;
                    File currentFile = FileUtil.resolveOutputFile(outputDir, baseName + "_" + fileIndex + ".csv");
                    currentPrinter = new CSVPrinter(createWriter(currentFile, charset), CSVFormat.EXCEL);
                    result.add(currentFile);
                    currentSize = 0L;
                    if (header != null) {
                        currentPrinter.printRecord(header);
                        currentSize += headerSize;
                    }
                }
                
                printRecord(currentPrinter, record);
                currentSize += recordSize;
            }
            
            if (currentPrinter != null) {
                currentPrinter.flush();
                currentPrinter.close();
            }
            
        } catch (IOException e) {
            throw new RuntimeException("CSV split by size failed", e);
        }
        
        return result;
    }
    
    /**
     * Counts UTF-16 characters, not bytes in the output charset, and ignores quoting. Example:
     * fields "ab" and "c" give 3 + 2 + 2 = 7.
     */
    private static long calculateRecordSize(CSVRecord record) {
        long size = 0;
        for (String col : record) {
            size += col.length() + 1; // +1 for delimiter
        }
        return size + 2; // +2 for loose EOL estimation
    }
    
    /**
     * 按列条件拆分
     * @param sourceCsv 源CSV文件
     * @param outputDir 输出目录
     * @param conditionColumnIndex 条件列索引 (0-based)
     * @param includeHeader 是否包含表头
     * @param charset 文件编码
     * @param delimiter 分隔符
     * @return 拆分后的文件列表
     */
    public static List<File> splitByCondition(File sourceCsv, File outputDir, int conditionColumnIndex, boolean includeHeader, Charset charset, String delimiter) {
        // A negative index is rejected up front; an index past a row's width is handled per row in
        // processConditionRow.
        if (conditionColumnIndex < 0) {
            throw new IllegalArgumentException("conditionColumnIndex must be >= 0");
        }
        if (!outputDir.exists()) outputDir.mkdirs();
        
        String baseName = getCleanBaseName(sourceCsv.getName());
        List<File> result = new ArrayList<>();
        
        // PrinterMap: value -> CSVPrinter
        Map<String, CSVPrinter> printerMap = new HashMap<>();
        // 预先获取 CSVFormat
        CSVFormat format = getFormat(delimiter);
        
        // The same delimiter format parses the source and is later passed to every output printer,
        // so split files keep the caller's delimiter.
        try (InputStreamReader isr = new InputStreamReader(new BOMInputStream(new FileInputStream(sourceCsv)), charset);
             CSVParser parser = new CSVParser(isr, format)) {
             
            Iterator<CSVRecord> iterator = parser.iterator();
            List<String> header = null;
            CSVRecord firstDataRow = null;
            
            if (iterator.hasNext()) {
                CSVRecord first = iterator.next();
                if (includeHeader) {
                    header = new ArrayList<>();
                    for (String col : first) header.add(col);
                } else {
                    firstDataRow = first;
                }
            }

            // 处理第一行
            if (firstDataRow != null) {
                processConditionRow(firstDataRow, conditionColumnIndex, outputDir, baseName, charset, header, printerMap, result, format);
            }
            
            while (iterator.hasNext()) {
                CSVRecord record = iterator.next();
                processConditionRow(record, conditionColumnIndex, outputDir, baseName, charset, header, printerMap, result, format);
            }
            
        } catch (IOException e) {
            throw new RuntimeException("CSV split by condition failed", e);
        } finally {
            // Close all printers
            for (CSVPrinter p : printerMap.values()) {
                // Printers stay open until the end because rows with the same key can appear
                // anywhere in the source. Each one is flushed and closed even if parsing failed,
                // and close errors are ignored so the remaining printers still get closed.
                try {
                    p.flush();
                    p.close();
                } catch (IOException ignored) {}
            }
        }
        
        return result;
    }
    
    private static void processConditionRow(CSVRecord record, int colIndex, File outputDir, String baseName, Charset charset, List<String> header, Map<String, CSVPrinter> printerMap, List<File> result, CSVFormat format) throws IOException {
        // Rows too short to have the condition column are dropped without any output.
        if (record.size() <= colIndex) return; // 空行或列不足
        
        String key = record.get(colIndex);
        // Blank or whitespace-only values are grouped under "blank", so they share a file with
        // rows whose value is literally "blank".
        if (StringUtils.isBlank(key)) key = "blank";
        
        // The map is keyed by the raw value, so "a/b" and "a:b" get separate printers but both
        // sanitize to "a_b" and ask FileUtil.resolveOutputFile for the same name.
        CSVPrinter printer = printerMap.get(key);
        if (printer == null) {
            // Sanitize key for filename (replace invalid char)
            String safeKey = key.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
            // 避免文件名过长
            if (safeKey.length() > 50) {
                // Cut to 50 characters after sanitizing, so two long values that share a
                // 50-character prefix also ask for the same file name.
                safeKey = safeKey.substring(0, 50);
            }
            File currentFile = FileUtil.resolveOutputFile(outputDir, baseName + "_" + safeKey + ".csv");
            printer = new CSVPrinter(createWriter(currentFile, charset), format);
            printerMap.put(key, printer);
            result.add(currentFile);
            if (header != null) {
                printer.printRecord(header);
            }
        }
        // The header goes in only when the file is created, so it is written at most once per
        // output file.
        printRecord(printer, record);
    }

    /**
     * 合并：将多个CSV文件合并为一个文件
     * @param sourceCsvFiles 源CSV文件列表（按添加顺序合并）
     * @param targetCsv 目标合并文件
     * @param includeHeader 是否包含表头（只取第一个文件表头）
     * @param dedupeHeader 是否去重表头（跳过相同的表头）
     * @param charset 文件编码
     * @param delimiter 分隔符
     * @return 结果信息（包含 mergedRowCount 不含表头的数据行数，totalRows 若包含表头则+1）
     */
    public static Map<String, Object> merge(List<File> sourceCsvFiles, File targetCsv, boolean includeHeader, boolean dedupeHeader, Charset charset, String delimiter) {
        // Null or empty input is rejected before the target is created.
        if (sourceCsvFiles == null || sourceCsvFiles.isEmpty()) {
            throw new IllegalArgumentException("sourceCsvFiles is empty");
        }
        // 确保目标目录存在
        File parent = targetCsv.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        // Try the preferred delimiter first; on a known parse error, fall back to
        // the other delimiters (comma/semicolon/tab).
        ArrayList<String> delimiterCandidates = new ArrayList<>();
        // Candidates keep the caller's choice first and then add whichever of comma, semicolon and
        // tab are missing. Example: ";" gives [";", ",", "\t"], and null gives [",", ";", "\t"].
        if (delimiter != null && !delimiter.isEmpty()) {
            delimiterCandidates.add(delimiter);
        }
        if (!delimiterCandidates.contains(",")) delimiterCandidates.add(",");
        if (!delimiterCandidates.contains(";")) delimiterCandidates.add(";");
        if (!delimiterCandidates.contains("\t")) delimiterCandidates.add("\t");

        Exception lastErr = null;
        // Each attempt reopens the target through createWriter, which rewrites it from the start,
        // so output from a failed attempt does not survive.
        for (int attempt = 0; attempt < delimiterCandidates.size(); attempt++) {
            String dlm = delimiterCandidates.get(attempt);
            CSVFormat format = getFormat(dlm);
            try (BufferedWriter writer = createWriter(targetCsv, charset)) {
                try (CSVPrinter printer = new CSVPrinter(writer, format)) {
                    int mergedRows = 0;
                    List<String> firstHeader = null;
                    boolean headerWritten = false;

                    for (int i = 0; i < sourceCsvFiles.size(); i++) {
                        File f = sourceCsvFiles.get(i);
                        CSVFormat fmt = getFormat(dlm);
                        try (InputStreamReader isr = new InputStreamReader(new BOMInputStream(new FileInputStream(f)), charset);
                             CSVParser parser = new CSVParser(isr, fmt)) {
                            Iterator<CSVRecord> iterator = parser.iterator();

                            // Empty sources are skipped. If the first file is empty, no header is
                            // written and firstHeader stays null, so a later file's first row
                            // never equals it and is written as data.
                            if (!iterator.hasNext()) {
                                continue;
                            }

                            // 判断当前文件是否有表头
                            CSVRecord firstRecord = iterator.next();
                            List<String> currentHeader = new ArrayList<>();
                            for (String col : firstRecord) currentHeader.add(col);

                            // Only the first file supplies the written header. With includeHeader
                            // set and dedupeHeader false, the first rows of later files fall to
                            // the last branch and are copied as data.
                            if (i == 0 && includeHeader) {
                                // 第一个文件的表头总是写入
                                firstHeader = currentHeader;
                                printer.printRecord(firstHeader);
                                headerWritten = true;
                            } else if (includeHeader && dedupeHeader) {
                                // 后续文件，如果启用表头且去重开启
                                if (!currentHeader.equals(firstHeader)) {
                                    // 与第一个表头不同，作为数据行写入
                                    printRecord(printer, firstRecord);
                                    // A differing first row is counted as data; a matching one is
                                    // dropped and not counted.
                                    mergedRows++;
                                }
                                // 表头相同，不写入（跳过）
                            } else {
                                // 没有启用表头，或者没有去重需求（dedupeHeader=false），或者第一个文件但不包括表头（includeHeader=false）
                                // 此时第一行视为普通数据行
                                printRecord(printer, firstRecord);
                                mergedRows++;
                            }

                            // 复制剩余行
                            while (iterator.hasNext()) {
                                CSVRecord record = iterator.next();
                                printRecord(printer, record);
                                mergedRows++;
                            }
                        }
                    }
                    // Closing order comes from the nested try blocks: the printer closes first,
                    // then the writer.
                    printer.flush();
                    Map<String, Object> out = new HashMap<>();
                    out.put("file", targetCsv);
                    // Example: two files, each with the same header and 3 rows, merged with
                    // includeHeader and dedupeHeader give mergedRowCount 6 and totalRows 7.
                    // "delimiter" holds the candidate that succeeded.
                    out.put("mergedRowCount", Math.max(0, mergedRows));
                    out.put("totalRows", Math.max(0, mergedRows + (includeHeader && headerWritten ? 1 : 0)));
                    out.put("delimiter", dlm);
                    return out;
                }
            } catch (Exception e) {
                // Any exception, including runtime ones raised while iterating records, ends this
                // attempt; it moves to the next delimiter only when candidates remain and the
                // message matches a known parse error.
                lastErr = e;
                // try next delimiter if available
                if (attempt < delimiterCandidates.size() - 1 && shouldFallbackDelimiter(e instanceof Exception ? e : null)) {
                    continue;
                }
                // The last candidate, or a non-matching error, is rethrown with the line hint and
                // advice message from buildFriendlyMergeException.
                throw buildFriendlyMergeException(e instanceof Exception ? e : new Exception(String.valueOf(e)));
            }
        }

        if (lastErr != null) {
            throw buildFriendlyMergeException(lastErr);
        }
        throw new RuntimeException("CSV合并失败：未知错误");
    }
}
