/*
 * Reads an Excel workbook with EasyExcel and writes its rows to one JSON or CSV file named after
 * the source. extractContent first picks what to read: one named sheet, one sheet filtered by an
 * A1-style range, or every sheet. An anonymous listener then appends each row it receives to a
 * shared list, applying the range filter when one parsed. That list is serialized once reading
 * ends, and sheetList opens a separate reader only to look sheets up by name.
 */
package com.fenvanex.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.ss.util.CellRangeAddress;

public class DataExtractUtil {

    /**
     * outputDir is created when absent; format selects JSON only when it equals json ignoring
     * case, falls back to CSV for any other value, and also becomes the output file's extension.
     */
    public static void extractContent(File sourceFile, File outputDir, List<String> types, String format, String extractRange, String sheetName, String rangeAddress) {
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        String baseName = com.fenvanex.util.FileUtil.getFileNameWithoutExtension(sourceFile.getName());
        File outputFile = com.fenvanex.util.FileUtil.resolveOutputFile(outputDir, baseName + "." + format);

        // Filled by the listener below in read order, each entry maps zero-based column index to
        // cell text, with absent cells simply missing from the map.
        List<Map<Integer, String>> allData = new ArrayList<>();

        // Determine what to read
        List<ReadSheet> sheetsToRead = new ArrayList<>();

        // A sheet name that matches no sheet leaves the list empty, so nothing is read and the
        // output holds no rows.
        if ("sheet".equalsIgnoreCase(extractRange) && sheetName != null && !sheetName.isEmpty()) {
            // Read specific sheet
            for (ReadSheet sheet : sheetList(sourceFile)) {
                if (sheet.getSheetName().equals(sheetName)) {
                    sheetsToRead.add(sheet);
                    break;
                }
            }
        } else if ("specific".equalsIgnoreCase(extractRange) && rangeAddress != null) {
            // Read specific range: the sheet is read whole and rows/columns are filtered in the listener
            if (sheetName != null && !sheetName.isEmpty()) {
                // An unmatched name again yields an empty list; the first sheet, index 0, is read
                // only when no name is given.
                for (ReadSheet sheet : sheetList(sourceFile)) {
                    if (sheet.getSheetName().equals(sheetName)) {
                        sheetsToRead.add(sheet);
                        break;
                    }
                }
            } else {
                // If no sheet specified, read first sheet
                sheetsToRead.add(EasyExcel.readSheet(0).build());
            }
        } else {
            // Default: read all sheets
            sheetsToRead.add(EasyExcel.readSheet(0).build());
            // The entry added just above is discarded; null is the signal checked before reading
            // that switches to doReadAll over every sheet.
            sheetsToRead = null; // null means read all
        }

        // Parse range if provided
        CellRangeAddress range = null;
        if ("specific".equalsIgnoreCase(extractRange) && rangeAddress != null && !rangeAddress.isEmpty()) {
            try {
                // CellRangeAddress uses zero-based rows and columns, so B2:D5 gives rows 1 to 4
                // and columns 1 to 3; an unparsable address leaves range null and the chosen sheet
                // is read unfiltered.
                range = CellRangeAddress.valueOf(rangeAddress);
            } catch (Exception e) {
                // Invalid range, ignore
            }
        }

        final CellRangeAddress finalRange = range;
        AnalysisEventListener<Map<Integer, String>> listener = new AnalysisEventListener<>() {
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                // rowIndex is zero-based like the range, so with B2:D5 only rows 1 to 4 get past
                // this check.
                int rowIndex = context.readRowHolder().getRowIndex();
                if (finalRange != null) {
                    if (rowIndex < finalRange.getFirstRow() || rowIndex > finalRange.getLastRow()) return;
                    // Filter columns
                    Map<Integer, String> filteredData = new HashMap<>();
                    for (Map.Entry<Integer, String> entry : data.entrySet()) {
                        int colIndex = entry.getKey();
                        if (colIndex >= finalRange.getFirstColumn() && colIndex <= finalRange.getLastColumn()) {
                            filteredData.put(colIndex, entry.getValue());
                        }
                    }
                    // Rows with no cells inside the range columns are dropped instead of kept as
                    // empty maps.
                    if (!filteredData.isEmpty()) {
                        allData.add(filteredData);
                    }
                } else {
                    allData.add(data);
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
            }
        };

        if (sheetsToRead == null) {
            // headRowNumber(0) makes EasyExcel treat no row as a header, so the first row reaches
            // invoke like any other.
            EasyExcel.read(sourceFile, listener).headRowNumber(0).doReadAll();
        } else {
            for (ReadSheet sheet : sheetsToRead) {
                EasyExcel.read(sourceFile, listener).headRowNumber(0).sheet(sheet.getSheetNo()).doRead();
            }
        }

        // Write data
        if ("json".equalsIgnoreCase(format)) {
            try {
                // Jackson writes each row as an object whose keys are the column indexes as
                // strings; returning here keeps the CSV writer from running.
                new ObjectMapper().writeValue(outputFile, allData);
                return;
            } catch (IOException e) {
                throw new RuntimeException("JSON export failed", e);
            }
        }

        try (FileWriter out = new FileWriter(outputFile);
             CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
            for (Map<Integer, String> row : allData) {
                // An empty map becomes a blank line; with a range set this cannot happen because
                // such rows were already filtered out.
                if (row.isEmpty()) {
                    printer.println();
                    continue;
                }
                int max = row.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
                List<String> values = new ArrayList<>();
                // Example with B2:D5: the map {1=x, 3=z} prints x, an empty value and z, one value
                // per range column.
                if (finalRange != null) {
                    // Output the range's columns in order, filling gaps with empty strings
                    for (int i = finalRange.getFirstColumn(); i <= finalRange.getLastColumn(); i++) {
                        values.add(row.getOrDefault(i, ""));
                    }
                } else {
                    // Without a range each row is padded from column 0 to its own largest index,
                    // so printed rows may differ in length.
                    for (int i = 0; i <= max; i++) {
                        values.add(row.getOrDefault(i, ""));
                    }
                }
                printer.printRecord(values);
            }
        } catch (IOException e) {
            throw new RuntimeException("CSV export failed", e);
        }
    }

    /** Lists the workbook's sheets; the reader is finished so the file is released. */
    private static List<ReadSheet> sheetList(File sourceFile) {
        // extractContent calls this before the real read, so the workbook is opened once for
        // listing and again for reading.
        ExcelReader reader = EasyExcel.read(sourceFile).build();
        try {
            return reader.excelExecutor().sheetList();
        } finally {
            reader.finish();
        }
    }
}
