package com.fenvanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

public class CsvProcessUtil {

    private static final char DEFAULT_DELIMITER = ',';

    public static void modifyContent(File sourceFile, File outputFile, List<ContentProcessUtil.ModificationRule> rules) {
        if (rules == null) rules = Collections.emptyList();
        try (InputStreamReader reader = new InputStreamReader(new org.apache.commons.io.input.BOMInputStream(new FileInputStream(sourceFile)), StandardCharsets.UTF_8);
             OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8)) {
            writer.write('\uFEFF');
            CSVFormat format = CSVFormat.DEFAULT.builder()
                    .setDelimiter(DEFAULT_DELIMITER)
                    .setIgnoreEmptyLines(false)
                    .build();
            try (CSVParser parser = new CSVParser(reader, format);
                 CSVPrinter printer = new CSVPrinter(writer, format)) {
                for (CSVRecord record : parser) {
                    int size = record.size();
                    ArrayList<String> out = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        String val = record.get(i);
                        String newVal = applyRules(val, rules);
                        out.add(newVal);
                    }
                    printer.printRecord(out);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("CSV 修改内容失败", e);
        }
    }

    public static void deleteDuplicateRows(File sourceFile, File outputFile) {
        try (InputStreamReader reader = new InputStreamReader(new org.apache.commons.io.input.BOMInputStream(new FileInputStream(sourceFile)), StandardCharsets.UTF_8);
             OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8)) {
            writer.write('\uFEFF');
            CSVFormat format = CSVFormat.DEFAULT.builder()
                    .setDelimiter(DEFAULT_DELIMITER)
                    .setIgnoreEmptyLines(false)
                    .build();
            HashSet<String> seen = new HashSet<>();
            try (CSVParser parser = new CSVParser(reader, format);
                 CSVPrinter printer = new CSVPrinter(writer, format)) {
                for (CSVRecord record : parser) {
                    String key = String.join("\u0001", (Iterable<String>) record);
                    if (!seen.add(key)) {
                        continue;
                    }
                    printer.printRecord(record);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("CSV 删除重复行失败", e);
        }
    }

    public static void cleanContent(File sourceFile, File outputFile, List<String> deleteTypes, boolean retainHeader) {
        boolean deleteRows = deleteTypes != null && deleteTypes.contains("blankRows");
        boolean deleteCols = deleteTypes != null && deleteTypes.contains("blankColumns");
        try (InputStreamReader reader = new InputStreamReader(new org.apache.commons.io.input.BOMInputStream(new FileInputStream(sourceFile)), StandardCharsets.UTF_8);
             OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8)) {
            writer.write('\uFEFF');
            CSVFormat format = CSVFormat.DEFAULT.builder()
                    .setDelimiter(DEFAULT_DELIMITER)
                    .setIgnoreEmptyLines(false)
                    .build();
            // 读取全部数据到内存
            ArrayList<List<String>> rows = new ArrayList<>();
            try (CSVParser parser = new CSVParser(reader, format)) {
                for (CSVRecord record : parser) {
                    ArrayList<String> cells = new ArrayList<>(record.size());
                    for (String v : record) cells.add(v);
                    rows.add(cells);
                }
            }
            if (rows.isEmpty()) return;

            int headerRowIndex = 0;

            // 计算最大列数
            int maxCols = 0;
            for (List<String> list : rows) {
                if (list == null) continue;
                maxCols = Math.max(maxCols, list.size());
            }

            LinkedHashSet<Integer> keepCols = null;
            if (deleteCols) {
                keepCols = new LinkedHashSet<>();
                for (int colIndex = 0; colIndex < maxCols; colIndex++) {
                    boolean hasData = false;
                    for (int r = 0; r < rows.size(); r++) {
                        if (retainHeader && r == headerRowIndex) continue;
                        List<String> row = rows.get(r);
                        String v = (row != null && colIndex < row.size()) ? row.get(colIndex) : null;
                        if (StringUtils.isNotBlank(v)) {
                            hasData = true;
                            break;
                        }
                    }
                    if (hasData) keepCols.add(colIndex);
                }
            }

            // 写出结果
            try (CSVPrinter csvPrinter = new CSVPrinter(writer, format)) {
                for (int r = 0; r < rows.size(); r++) {
                    List<String> row = rows.get(r);
                    boolean isHeader = retainHeader && r == headerRowIndex;
                    if (!isHeader && deleteRows) {
                        if (isBlankRow(row)) continue;
                    }
                    ArrayList<String> out = new ArrayList<>();
                    if (deleteCols && keepCols != null) {
                        for (Integer c : keepCols) {
                            out.add(row != null && c < row.size() ? row.get(c) : "");
                        }
                    } else {
                        if (row != null) out.addAll(row);
                    }
                    csvPrinter.printRecord(out);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("CSV 清理失败", e);
        }
    }

    private static boolean isBlankRow(List<String> row) {
        if (row == null || row.isEmpty()) return true;
        for (String v : row) {
            if (StringUtils.isNotBlank(v)) return false;
        }
        return true;
    }

    private static String applyRules(String val, List<ContentProcessUtil.ModificationRule> rules) {
        if (val == null) return null;
        String out = val;
        for (ContentProcessUtil.ModificationRule rule : rules) {
            if (rule == null) continue;
            String type = rule.getType();
            String target = rule.getTarget();
            String replacement = rule.getReplacement() == null ? "" : rule.getReplacement();
            boolean ignoreCase = rule.isIgnoreCase();
            boolean matchWholeCell = rule.isMatchWholeCell();
            if (StringUtils.isEmpty(target)) continue;
            if (matchWholeCell) {
                if ("regex".equalsIgnoreCase(type)) {
                    try {
                        Matcher m = Pattern.compile(target, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(out);
                        if (m.matches()) out = m.replaceAll(replacement);
                    } catch (Exception e) {
                        // ignore invalid regex
                    }
                } else if (ignoreCase) {
                    if (out.equalsIgnoreCase(target)) out = replacement;
                } else {
                    if (out.equals(target)) out = replacement;
                }
                continue;
            }
            if ("regex".equalsIgnoreCase(type)) {
                try {
                    int flags = 0;
                    if (ignoreCase) flags |= Pattern.CASE_INSENSITIVE;
                    Pattern p = Pattern.compile(target, flags);
                    out = p.matcher(out).replaceAll(replacement);
                } catch (Exception e) {
                    // ignore invalid regex
                }
            } else {
                if (ignoreCase) {
                    String regex = "(?i)" + Pattern.quote(target);
                    out = out.replaceAll(regex, Matcher.quoteReplacement(replacement));
                } else {
                    out = out.replace(target, replacement);
                }
            }
        }
        return out;
    }
}
