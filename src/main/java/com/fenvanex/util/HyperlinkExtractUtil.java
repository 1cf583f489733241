/*
 * Reads each given spreadsheet and collects every cell that carries a hyperlink into one new
 * workbook, one row per link, written to outputFile. Source files are opened one at a time and
 * closed before the next. The output workbook stays in memory until all sources are read and is
 * only then saved. Any failure, including an unreadable source, aborts the whole run before
 * outputFile is written.
 */
package com.fenvanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 超链接提取工具类
 *
 * 用于从 Excel 文件中提取所有超链接信息
 */
public class HyperlinkExtractUtil {

    /**
     * 从 Excel 文件列表中提取所有超链接到新 Excel
     *
     * - 遍历所有工作表和单元格
     * - 检测单元格是否包含超链接（通过 cell.getHyperlink()）
     * - 获取超链接地址和显示文本
     * - 生成包含超链接信息的新 Excel 文件
     *
     * @param sourceFiles 源 Excel 文件列表
     * @param outputFile 输出文件路径
     * @return 返回输出文件
     */
    public static File extractHyperlinksToExcel(List<File> sourceFiles, File outputFile) throws IOException {
        // XSSFWorkbook makes the output an .xlsx file whatever the input formats are.
        try (XSSFWorkbook outWb = new XSSFWorkbook()) {
            Sheet outSheet = outWb.createSheet("Hyperlinks");
            // rowIndex is the next free output row; the header takes row 0, so the first link
            // lands on row 1.
            int rowIndex = 0;

            // 写入表头
            Row header = outSheet.createRow(rowIndex++);
            header.createCell(0).setCellValue("fileName");      // 原文件名
            header.createCell(1).setCellValue("sheetName");     // 工作表名称
            header.createCell(2).setCellValue("cell");          // 单元格位置（如 A1, B2）
            header.createCell(3).setCellValue("linkAddress");   // 超链接地址
            header.createCell(4).setCellValue("displayText");   // 显示文本

            // DataFormatter renders the cell with its number and date formats applied, so the
            // display text matches what the sheet shows rather than the raw stored value.
            DataFormatter fmt = new DataFormatter();

            // 遍历所有源文件
            for (File f : sourceFiles) {
                // WorkbookFactory detects the format from the stream, so both the older binary and
                // the XML-based spreadsheet files are accepted.
                try (FileInputStream fis = new FileInputStream(f);
                     Workbook wb = WorkbookFactory.create(fis)) {
                    
                    // 遍历所有工作表
                    for (int si = 0; si < wb.getNumberOfSheets(); si++) {
                        Sheet sheet = wb.getSheetAt(si);
                        
                        // 遍历所有行
                        for (Row row : sheet) {
                            // 遍历所有单元格
                            for (Cell cell : row) {
                                // 检查单元格是否有超链接
                                Hyperlink link = cell.getHyperlink();
                                // Cells without a link are skipped, and a link whose address is
                                // null is written with an empty address.
                                if (link != null) {
                                    // 获取超链接地址
                                    String addr = link.getAddress();
                                    // 获取显示文本
                                    String text = fmt.formatCellValue(cell);

                                    // 写入输出文件
                                    Row outRow = outSheet.createRow(rowIndex++);
                                    outRow.createCell(0).setCellValue(f.getName());                                              // 文件名
                                    outRow.createCell(1).setCellValue(sheet.getSheetName());                                     // 工作表名
                                    // CellReference turns the zero-based row 0, column 1 into
                                    // "B1"; the sheet name is left out because it has its own
                                    // column.
                                    outRow.createCell(2).setCellValue(new CellReference(row.getRowNum(), cell.getColumnIndex()).formatAsString()); // 单元格位置
                                    outRow.createCell(3).setCellValue(addr != null ? addr : "");                                 // 超链接地址
                                    outRow.createCell(4).setCellValue(text);                                                     // 显示文本
                                }
                            }
                        }
                    }
                }
            }

            // 确保输出目录存在
            File parent = outputFile.getParentFile();
            // Parent directories are created only after all sources are read, so a failure while
            // reading creates no new directories.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            // 写入输出文件
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                outWb.write(fos);
            }
            return outputFile;
        } catch (Exception e) {
            // Every failure, IOException included, reaches the caller as a RuntimeException with
            // the cause attached.
            throw new RuntimeException("提取超链接失败", e);
        }
    }
}
