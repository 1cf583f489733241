/*
 * Copies chosen data out of a list of spreadsheet files into one new .xlsx summary file, in three
 * modes: fixed cell addresses (with optional picture copying and text trimming), whole columns
 * picked by letter, 1-based number or header name, and rows filtered by a keyword. Each public
 * method builds a fresh XSSF workbook, opens every source with WorkbookFactory, walks each of its
 * sheets, and appends output rows through a running row counter. Only after all sources are read
 * does it create missing parent directories and write the file. Any exception, including one from
 * a single unreadable source, is rethrown as a RuntimeException before anything is written.
 */
package com.fenvanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 内容提取工具：从 Excel 中批量提取指定单元格/列
 */
public class ContentExtractUtil {

    /**
     * Passes null partial types and texts, so no column is ever trimmed by extractPartialContent.
     */
    public static File extractCells(List<File> sourceFiles, File outputFile, List<String> cellAddresses, List<String> cellNames, boolean extractImages) {
        // With extractImages every column is an "image" column, so a cell holding a picture gets it
        // and the others their text; otherwise every column is "full".
        return extractCells(sourceFiles, outputFile, cellAddresses, cellNames, extractImages,
                extractImages ? Collections.nCopies(cellAddresses.size(), "image") : null, null, null);
    }

    /**
     * Writes one output row per sheet of every source file. Output column i+2 holds the value at
     * cellAddresses.get(i). A picture is copied only when extractImages is true and that column's
     * type is "image". When extractTypes, partialTypes or partialTexts are shorter than
     * cellAddresses, the remaining columns use the defaults chosen below.
     */
    public static File extractCells(List<File> sourceFiles, File outputFile, List<String> cellAddresses, List<String> cellNames, boolean extractImages, List<String> extractTypes, List<String> partialTypes, List<String> partialTexts) {
        try (XSSFWorkbook outWb = new XSSFWorkbook()) {
            Sheet outSheet = outWb.createSheet("Summary");
            
            // The counter is shared by the header and data rows and is also the anchor row for
            // copied pictures. It may only advance after every column of a row is filled.
            int rowIndex = 0;
            Row header = outSheet.createRow(rowIndex++);
            header.createCell(0).setCellValue("FileName");
            header.createCell(1).setCellValue("SheetName");
            
            // 写表头
            for (int i = 0; i < cellAddresses.size(); i++) {
                String headerName = (cellNames != null && i < cellNames.size()) ? cellNames.get(i) : cellAddresses.get(i);
                header.createCell(i + 2).setCellValue(headerName);
            }

            DataFormatter formatter = new DataFormatter();
            // All copied pictures go into this single drawing of the output sheet.
            Drawing outDrawing = outSheet.createDrawingPatriarch();

            for (File f : sourceFiles) {
                try (FileInputStream fis = new FileInputStream(f);
                     Workbook wb = WorkbookFactory.create(fis)) {
                    
                    for (int si = 0; si < wb.getNumberOfSheets(); si++) {
                        Sheet sheet = wb.getSheetAt(si);
                        // rowIndex is not advanced here because the picture anchors below still
                        // need the current row number.
                        Row outRow = outSheet.createRow(rowIndex);
                        // A fixed height of 60 points, so a picture squeezed into one cell stays
                        // visible.
                        outRow.setHeightInPoints(60); // 给图片留出空间
                        
                        outRow.createCell(0).setCellValue(f.getName());
                        outRow.createCell(1).setCellValue(sheet.getSheetName());

                        for (int i = 0; i < cellAddresses.size(); i++) {
                            String addr = cellAddresses.get(i);
                            String extractType = (extractTypes != null && i < extractTypes.size()) ? extractTypes.get(i) : "full";
                            String partialType = (partialTypes != null && i < partialTypes.size()) ? partialTypes.get(i) : null;
                            String partialText = (partialTexts != null && i < partialTexts.size()) ? partialTexts.get(i) : "";
                            
                            // CellReference parses A1-style text into zero-based indices. For
                            // example, "B3" gives row 2 and column 1.
                            CellReference ref = new CellReference(addr);
                            int r = ref.getRow();
                            short c = ref.getCol();

                            boolean imageFound = false;
                            if ("image".equals(extractType) && extractImages) {
                                PictureData picData = getImageAt(sheet, r, c);
                                if (picData != null) {
                                    int outColIdx = i + 2;
                                    // The picture bytes and type are added to the output workbook,
                                    // and the returned index is what createPicture refers to.
                                    int pictureIdx = outWb.addPicture(picData.getData(), picData.getPictureType());
                                    ClientAnchor anchor = outWb.getCreationHelper().createClientAnchor();
                                    // The anchor spans exactly one output cell. For i=2 on the
                                    // first data row (rowIndex 1), it covers columns 4 to 5 and
                                    // rows 1 to 2, which is cell E2.
                                    anchor.setCol1(outColIdx);
                                    anchor.setRow1(rowIndex);
                                    anchor.setCol2(outColIdx + 1);
                                    anchor.setRow2(rowIndex + 1);
                                    // MOVE_AND_RESIZE makes the picture follow its cell when rows
                                    // or columns are resized.
                                    anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                                    outDrawing.createPicture(anchor, pictureIdx);
                                    imageFound = true;
                                }
                            }
                            
                            // When there is no picture, the text is used instead. A missing source
                            // row or cell leaves the output cell uncreated, so it shows blank.
                            if (!imageFound) {
                                Row srcRow = sheet.getRow(r);
                                if (srcRow != null) {
                                    Cell srcCell = srcRow.getCell(c);
                                    if (srcCell != null) {
                                        // DataFormatter returns the value as displayed with its
                                        // number format. Because no evaluator is passed, formula
                                        // cells come back as their formula text.
                                        String cellValue = formatter.formatCellValue(srcCell);
                                        String resultValue = cellValue;
                                        
                                        if ("partial".equals(extractType) && partialType != null && partialText != null) {
                                            resultValue = extractPartialContent(cellValue, partialType, partialText);
                                        }
                                        
                                        outRow.createCell(i + 2).setCellValue(resultValue);
                                    }
                                }
                            }
                        }
                        // The row counter advances once per source sheet, whether or not any value
                        // was found.
                        rowIndex++;
                    }
                }
            }

            // 设置列宽
            for (int i = 0; i < cellAddresses.size() + 2; i++) {
                // Column width is counted in 1/256 of a character, so 256 * 20 gives each column
                // about 20 characters.
                outSheet.setColumnWidth(i, 256 * 20);
            }

            File parent = outputFile.getParentFile();
            // A null parent means the output path has no directory part, so the file is written
            // relative to the working directory.
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                outWb.write(fos);
            }
            return outputFile;
        } catch (Exception e) {
            throw new RuntimeException("批量提取单元格失败", e);
        }
    }
    
    /**
     * 提取部分内容
     */
    private static String extractPartialContent(String fullContent, String partialType, String partialText) {
        // Every case returns the unchanged text when its marker or match is absent, as does an
        // unknown partialType.
        if (fullContent == null || partialText == null) return fullContent;
        
        switch (partialType) {
            // Uses the first occurrence. For example, "Name: Bob" with ":" gives "Name".
            case "before":
                // 提取指定文本之前的内容
                int beforeIdx = fullContent.indexOf(partialText);
                if (beforeIdx >= 0) {
                    return fullContent.substring(0, beforeIdx).trim();
                }
                break;
                
            // Cuts after the end of the first occurrence. For example, "Name: Bob" with ":" gives
            // "Bob".
            case "after":
                // 提取指定文本之后的内容
                int afterIdx = fullContent.indexOf(partialText);
                if (afterIdx >= 0) {
                    return fullContent.substring(afterIdx + partialText.length()).trim();
                }
                break;
                
            case "between":
                // 提取两个文本之间的内容，格式：开始文本|结束文本
                String[] bounds = partialText.split("\\|");
                if (bounds.length >= 2) {
                    int startIdx = fullContent.indexOf(bounds[0]);
                    // If the start text is missing, startIdx is -1 and the search starts near the
                    // beginning. The check on the next line still rejects that result because
                    // startIdx is negative.
                    int endIdx = fullContent.indexOf(bounds[1], startIdx + bounds[0].length());
                    if (startIdx >= 0 && endIdx >= 0) {
                        return fullContent.substring(startIdx + bounds[0].length(), endIdx).trim();
                    }
                }
                break;
                
            case "match":
                // 使用正则表达式匹配
                try {
                    // The whole first match is returned, not a capture group. For example, "\\d+"
                    // on "Room 42B" gives "42". A malformed pattern throws here and falls through
                    // to the original text.
                    Pattern pattern = Pattern.compile(partialText);
                    Matcher matcher = pattern.matcher(fullContent);
                    if (matcher.find()) {
                        return matcher.group().trim();
                    }
                } catch (Exception e) {
                    // 正则表达式错误，返回原内容
                }
                break;
        }
        
        return fullContent;
    }

    /**
     * 从 Sheet 中提取嵌入的图片
     */
    private static PictureData getImageAt(Sheet sheet, int row, int col) {
        // Only drawings from .xlsx sheets are searched. For sheets from .xls workbooks, or sheets
        // with no drawing, the method returns null and the caller uses the cell text.
        Drawing drawing = sheet.getDrawingPatriarch();
        if (drawing instanceof XSSFDrawing) {
            XSSFDrawing xssfDrawing = (XSSFDrawing) drawing;
            for (XSSFShape shape : xssfDrawing.getShapes()) {
                if (shape instanceof XSSFPicture) {
                    XSSFPicture pic = (XSSFPicture) shape;
                    XSSFClientAnchor anchor = (XSSFClientAnchor) pic.getAnchor();
                    // 简单判定：图片左上角落在目标单元格内
                    if (anchor.getRow1() == row && anchor.getCol1() == col) {
                        return pic.getPictureData();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 批量提取列：columnIdentifiers 支持 列字母（B、AA）、列下标（1、2）或表头列名
     */
    public static File extractColumns(List<File> sourceFiles, File outputFile, List<String> columnIdentifiers, List<String> columnNames) {
        // Writes one output row per existing row of every sheet, including each source header row.
        // Column 2 holds the 1-based source row number. Identifiers are resolved once per sheet
        // against that sheet's first row, so one header name can map to different positions in
        // different sheets.
        try (XSSFWorkbook outWb = new XSSFWorkbook()) {
            Sheet outSheet = outWb.createSheet("ExtractedColumns");
            int rowIndex = 0;

            // 写表头
            Row header = outSheet.createRow(rowIndex++);
            header.createCell(0).setCellValue("FileName");
            header.createCell(1).setCellValue("SheetName");
            header.createCell(2).setCellValue("RowIndex");
            
            for (int i = 0; i < columnIdentifiers.size(); i++) {
                // Without a given name, the header is "Column_" followed by the raw identifier,
                // for example "Column_B".
                String name = (columnNames != null && i < columnNames.size()) ? columnNames.get(i) : "Column_" + columnIdentifiers.get(i);
                header.createCell(i + 3).setCellValue(name);
            }

            DataFormatter formatter = new DataFormatter();
            for (File f : sourceFiles) {
                try (FileInputStream fis = new FileInputStream(f);
                     Workbook wb = WorkbookFactory.create(fis)) {
                    for (int si = 0; si < wb.getNumberOfSheets(); si++) {
                        Sheet sheet = wb.getSheetAt(si);
                        
                        // 预解析每个标识符对应的列下标
                        List<Integer> resolvedIndices = new ArrayList<>();
                        Row sheetHeader = sheet.getRow(0);
                        for (String identifier : columnIdentifiers) {
                            resolvedIndices.add(resolveColumnIndex(sheetHeader, identifier));
                        }

                        // The sheet iterator visits only rows that physically exist, so gaps in
                        // the source show up as jumps in the RowIndex column.
                        for (Row row : sheet) {
                            Row outRow = outSheet.createRow(rowIndex++);
                            outRow.createCell(0).setCellValue(f.getName());
                            outRow.createCell(1).setCellValue(sheet.getSheetName());
                            outRow.createCell(2).setCellValue(row.getRowNum() + 1);

                            for (int i = 0; i < resolvedIndices.size(); i++) {
                                Integer ci = resolvedIndices.get(i);
                                // An identifier that did not resolve leaves its output cell
                                // uncreated.
                                if (ci == null || ci < 0) continue;
                                Cell c = row.getCell(ci);
                                // DataFormatter gives an empty string for a missing cell, so
                                // absent cells are written as empty text.
                                String val = formatter.formatCellValue(c);
                                outRow.createCell(i + 3).setCellValue(val);
                            }
                        }
                    }
                }
            }

            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                outWb.write(fos);
            }
            return outputFile;
        } catch (Exception e) {
            throw new RuntimeException("批量提取列失败", e);
        }
    }

    private static Integer resolveColumnIndex(Row headerRow, String identifier) {
        // Blank identifiers resolve to -1, which the caller skips.
        if (identifier == null || identifier.trim().isEmpty()) return -1;
        String id = identifier.trim();
        // 列字母 A, B, AA
        if (id.matches("^[A-Za-z]+$")) {
            int col = 0;
            String upper = id.toUpperCase();
            for (int i = 0; i < upper.length(); i++) {
                col = col * 26 + (upper.charAt(i) - 'A' + 1);
            }
            return col - 1; // 返回 0-based
        }
        // 数字下标 1, 2
        try {
            int idx = Integer.parseInt(id);
            // Numbers are 1-based, so "3" gives index 2, while 0 or a negative number gives index
            // 0. A purely numeric header text is therefore never matched by name.
            return idx > 0 ? idx - 1 : 0;
        } catch (NumberFormatException ignored) {}
        
        // 列名匹配
        if (headerRow != null) {
            DataFormatter formatter = new DataFormatter();
            // The match ignores case and surrounding spaces, and the leftmost matching header cell
            // wins.
            for (Cell cell : headerRow) {
                String val = formatter.formatCellValue(cell);
                if (id.equalsIgnoreCase(val.trim())) {
                    return cell.getColumnIndex();
                }
            }
        }
        return -1;
    }

    /**
     * 提取所有文件的指定列单元格，若提供 keyword 则仅保留至少包含该 keyword 的行。
     * columnIndices: 若为空则使用所有列; matchAnyColumn 表示关键字只要在任一列中出现即可匹配。
     */
    public static File extractByKeywordOrColumns(List<File> sourceFiles, File outputFile, List<Integer> columnIndices, String keyword, boolean matchAnyColumn) {
        // Checks every existing row of every sheet and keeps the rows that contain the keyword.
        // Each kept row is written as the file name, the sheet name, the 1-based row number and
        // the collected values joined by "|" into a single data column.
        try (XSSFWorkbook outWb = new XSSFWorkbook()) {
            Sheet outSheet = outWb.createSheet("Extracted");
            int rowIndex = 0;

            // 写表头（fileName, sheetName, rowIndex, data）
            Row header = outSheet.createRow(rowIndex++);
            header.createCell(0).setCellValue("fileName");
            header.createCell(1).setCellValue("sheetName");
            header.createCell(2).setCellValue("rowIndex");
            header.createCell(3).setCellValue("data");

            DataFormatter formatter = new DataFormatter();
            for (File f : sourceFiles) {
                try (FileInputStream fis = new FileInputStream(f);
                     Workbook wb = WorkbookFactory.create(fis)) {
                    for (int si = 0; si < wb.getNumberOfSheets(); si++) {
                        Sheet sheet = wb.getSheetAt(si);
                        for (Row row : sheet) {
                            ArrayList<String> values = new ArrayList<>();

                            // 收集要检查的列值
                            if (columnIndices != null && !columnIndices.isEmpty()) {
                                for (Integer ci : columnIndices) {
                                    // Null or negative indices add no entry, so they leave no
                                    // empty slot in the joined text.
                                    if (ci == null || ci < 0) continue;
                                    Cell c = row.getCell(ci);
                                    values.add(formatter.formatCellValue(c));
                                }
                            } else {
                                // getLastCellNum is one past the last cell index, or -1 for a row
                                // with no cells. Clamping to 0 gives such rows an empty list,
                                // while gaps inside a row become empty strings.
                                int last = row.getLastCellNum();
                                if (last < 0) last = 0;
                                for (int ci = 0; ci < last; ci++) {
                                    Cell c = row.getCell(ci);
                                    values.add(formatter.formatCellValue(c));
                                }
                            }

                            boolean hit = false;
                            // With no keyword every row is kept, including each sheet's header
                            // row.
                            if (keyword == null || keyword.isEmpty()) {
                                // 没有 keyword 则全部视为命中
                                hit = true;
                            } else if (matchAnyColumn) {
                                // Plain case-sensitive substring search within each single value.
                                for (String v : values) {
                                    if (v != null && v.contains(keyword)) { hit = true; break; }
                                }
                            } else {
                                // 若不是 matchAnyColumn，则要求 keyword 存在于所有指定列的拼接内容（任意位置）
                                // 拼接并查找关键字
                                String joined = String.join("|", values);
                                // The search runs over the "|"-joined text, so a keyword can match
                                // across a column boundary. For example, values "ab" and "cd" with
                                // keyword "b|c" count as a hit.
                                hit = joined.contains(keyword);
                            }

                            if (hit) {
                                Row outRow = outSheet.createRow(rowIndex++);
                                outRow.createCell(0).setCellValue(f.getName());
                                outRow.createCell(1).setCellValue(sheet.getSheetName());
                                outRow.createCell(2).setCellValue(row.getRowNum() + 1);
                                // The same "|"-joined text used for matching is written, so a
                                // value that itself contains "|" cannot be told apart from a
                                // column boundary.
                                outRow.createCell(3).setCellValue(String.join("|", values));
                            }
                        }
                    }
                }
            }

            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                outWb.write(fos);
            }
            return outputFile;
        } catch (Exception e) {
            throw new RuntimeException("提取指定内容失败", e);
        }
    }
}
