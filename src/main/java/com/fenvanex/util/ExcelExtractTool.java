/*
 * Pulls values for a list of extraction rules out of one workbook and returns them by rule name,
 * plus a summary of rules that found nothing. extract gathers cell text for non-image rules
 * through extractText, trimming it with processPartialExtraction. When an image rule and an output
 * folder exist, extractImagesWithPOI scans every sheet's drawings and hands each picture to
 * processPicture. processPicture saves the picture when its top-left anchor sits on a rule's cell.
 * Both passes open the workbook separately and return maps keyed by the rule's cell text, which
 * extract reads with an empty default.
 */
package com.fenvanex.util;

import com.fenvanex.model.ExtractRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.poifs.filesystem.FileMagic;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelExtractTool {

    private static final Logger logger = LoggerFactory.getLogger(ExcelExtractTool.class);

    /**
     * Result keys keep insertion order: text rules first, then image rules, then the 错误信息 entry
     * when anything is missing; rules sharing a name keep the later value.
     */
    public static Map<String, Object> extract(File sourceFile, List<ExtractRule> rules, File imageOutputDir) {
        Map<String, Object> result = new LinkedHashMap<>();
        boolean hasImageRule = rules.stream().anyMatch(r -> "IMAGE".equalsIgnoreCase(r.getType()));

        // 1. 提取单元格文本
        Map<String, String> textData = extractText(sourceFile, rules);

        List<String> missing = new ArrayList<>();

        for (ExtractRule rule : rules) {
            if ("IMAGE".equalsIgnoreCase(rule.getType())) continue; // Handled separately

            if (rule.getCell() == null || rule.getCell().trim().isEmpty()) {
                missing.add(rule.getName() + "(缺少单元格坐标)");
                result.put(rule.getName(), "");
                continue;
            }

            // Text values are keyed by the cell string alone, so two rules naming the same cell
            // share one value even when their sheets differ.
            String val = textData.getOrDefault(rule.getCell(), "");
            val = processPartialExtraction(val, rule);
            if (val == null) val = "";

            // A blank value is still put into the result; it is only also listed as missing, for
            // example Total(B7).
            if (val.trim().isEmpty()) {
                missing.add(rule.getName() + "(" + rule.getCell() + ")");
            }
            result.put(rule.getName(), val);
        }

        // With a null imageOutputDir, image rules are left out of the result entirely and never
        // reported as missing.
        if (hasImageRule && imageOutputDir != null) {
            Map<String, String> imageData = extractImagesWithPOI(sourceFile, rules, imageOutputDir);

            for (ExtractRule rule : rules) {
                if (!"IMAGE".equalsIgnoreCase(rule.getType())) continue;

                if (rule.getCell() == null || rule.getCell().trim().isEmpty()) {
                    missing.add(rule.getName() + "(缺少单元格坐标)");
                    result.put(rule.getName(), "");
                    continue;
                }

                String v = imageData.getOrDefault(rule.getCell(), "");
                if (v == null) v = "";

                if (v.trim().isEmpty()) {
                    missing.add(rule.getName() + "(" + rule.getCell() + ")");
                }
                result.put(rule.getName(), v);
            }
        }

        if (!missing.isEmpty()) {
            result.put("错误信息", "未匹配到: " + String.join(", ", missing));
        }

        return result;
    }

    /**
     * 提取文本内容 (使用 Apache POI)
     */
    private static Map<String, String> extractText(File file, List<ExtractRule> rules) {
        // 先探测文件格式；无论结果如何均使用 POI 读取
        try (FileInputStream fs = new FileInputStream(file)) {
            // prepareToCheckMagic wraps the stream so its header can be peeked; this branch and
            // the fallback both end in extractTextWithPOI, so the detected type does not change
            // the output.
            InputStream is = FileMagic.prepareToCheckMagic(fs);
            FileMagic magic = FileMagic.valueOf(is);
            if (magic == FileMagic.OLE2) {
                return extractTextWithPOI(file, rules);
            }
        } catch (Exception e) {
            // 读取魔数失败时，直接尝试 POI
            logger.warn("Detect file magic failed, fallback to POI: {}", file.getName(), e);
        }
        return extractTextWithPOI(file, rules);
    }

    private static Map<String, String> extractTextWithPOI(File file, List<ExtractRule> rules) {
        Map<String, String> cellValueMap = new HashMap<>();
        try (FileInputStream fis = new FileInputStream(file);
             Workbook workbook = WorkbookFactory.create(fis)) {

            DataFormatter formatter = new DataFormatter();

            // A cell text that CellReference cannot parse throws out of this loop to the catch
            // below, so later rules get no entry and are then reported missing by extract.
            for (ExtractRule rule : rules) {
                if ("IMAGE".equalsIgnoreCase(rule.getType())) continue;
                if (rule.getCell() == null || rule.getCell().trim().isEmpty()) continue;

                // 提前解析坐标
                CellReference ref = new CellReference(rule.getCell());

                // A sheet named in the reference, as in Sheet2!C4, is used first; if absent or not
                // found the rule's sheetName is tried, and only an empty sheetName falls back to
                // the first sheet, while a sheetName matching no sheet yields an empty value.
                Sheet sheet = ref.getSheetName() != null ? workbook.getSheet(ref.getSheetName()) : null;
                if (sheet == null) {
                    if (rule.getSheetName() != null && !rule.getSheetName().isEmpty()) {
                        sheet = workbook.getSheet(rule.getSheetName());
                    } else {
                        sheet = workbook.getSheetAt(0);
                    }
                }

                if (sheet == null) {
                    cellValueMap.put(rule.getCell(), "");
                    continue;
                }

                Row row = sheet.getRow(ref.getRow());
                if (row == null) {
                    cellValueMap.put(rule.getCell(), "");
                    continue;
                }

                Cell cell = row.getCell(ref.getCol());
                if (cell == null) {
                    cellValueMap.put(rule.getCell(), "");
                    continue;
                }

                // DataFormatter returns the value as its number format displays it; with no
                // evaluator a formula cell yields its formula text.
                String value = formatter.formatCellValue(cell);
                cellValueMap.put(rule.getCell(), value != null ? value : "");
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable workbook, is logged and the partly filled map is
            // returned, so unfilled cells default to empty in extract.
            logger.error("POI 提取文本失败: {}", file.getName(), e);
        }
        return cellValueMap;
    }

    /**
     * 使用 Apache POI 提取图片 (支持 xlsx + 旧版 xls)
     */
    private static Map<String, String> extractImagesWithPOI(File file, List<ExtractRule> rules, File outputDir) {
        Map<String, String> imagePathMap = new HashMap<>();
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        try (FileInputStream fis = new FileInputStream(file);
             Workbook workbook = WorkbookFactory.create(fis)) {

            // Every sheet is scanned whatever the rules say; each picture found is then matched
            // against all image rules.
            int numberOfSheets = workbook.getNumberOfSheets();
            for (int i = 0; i < numberOfSheets; i++) {
                Sheet sheet = workbook.getSheetAt(i);
                Drawing<?> drawing = sheet.getDrawingPatriarch();
                if (drawing != null) {
                    // Only XSSF and HSSF drawings are handled, and only shapes listed directly by
                    // getShapes or getChildren are examined.
                    if (drawing instanceof XSSFDrawing) {
                        XSSFDrawing xssfDrawing = (XSSFDrawing) drawing;
                        for (XSSFShape shape : xssfDrawing.getShapes()) {
                            if (shape instanceof XSSFPicture) {
                                XSSFPicture pic = (XSSFPicture) shape;
                                XSSFClientAnchor anchor = (XSSFClientAnchor) pic.getAnchor();
                                processPicture(file, rules, outputDir, imagePathMap, sheet, anchor, pic.getPictureData());
                            }
                        }
                    } else if (drawing instanceof HSSFPatriarch) {
                        HSSFPatriarch hssfPatriarch = (HSSFPatriarch) drawing;
                        for (HSSFShape shape : hssfPatriarch.getChildren()) {
                            if (shape instanceof HSSFPicture) {
                                HSSFPicture pic = (HSSFPicture) shape;
                                HSSFClientAnchor anchor = (HSSFClientAnchor) pic.getAnchor();
                                processPicture(file, rules, outputDir, imagePathMap, sheet, anchor, pic.getPictureData());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("POI 提取图片失败: {}", file.getName(), e);
        }
        return imagePathMap;
    }

    private static void processPicture(File file, List<ExtractRule> rules, File outputDir, Map<String, String> imagePathMap,
                                       Sheet sheet, ClientAnchor anchor, PictureData picData) throws Exception {
        // Row1 and col1 are the zero-based top-left cell of the anchor, the same numbering
        // CellReference returns.
        int row = anchor.getRow1();
        short col = anchor.getCol1();

        for (ExtractRule rule : rules) {
            if (!"IMAGE".equalsIgnoreCase(rule.getType())) continue;

            // 规则中指定了 Sheet 时，图片所在 Sheet 名称必须一致
            if (rule.getSheetName() != null && !rule.getSheetName().isEmpty()) {
                if (!rule.getSheetName().equals(sheet.getSheetName())) {
                    continue;
                }
            }

            if (rule.getCell() == null || rule.getCell().trim().isEmpty()) continue;

            // The sheet prefix inside the rule's cell text is not consulted here; without a rule
            // sheetName, a picture at that cell on any sheet matches.
            CellReference ref = new CellReference(rule.getCell());

            // 图片左上角锚点须位于规则单元格
            if (ref.getRow() == row && ref.getCol() == col) {

                if (picData != null) {
                    String ext = picData.suggestFileExtension();
                    // Example: source report.xlsx, rule Logo and a png picture give
                    // report.xlsx_Logo.png; the replaceAll turns each of \ / : * ? " < > | into an
                    // underscore.
                    String fileName = file.getName() + "_" + rule.getName() + "." + ext;
                    // 防止文件名非法
                    fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");

                    File destFile = com.fenvanex.util.FileUtil.resolveOutputFile(outputDir, fileName);
                    try (FileOutputStream fos = new FileOutputStream(destFile)) {
                        fos.write(picData.getData());
                    }
                    // The recorded path uses fileName rather than destFile's name; when several
                    // pictures anchor at the rule cell, each is written and the last one's path
                    // stays in the map.
                    imagePathMap.put(rule.getCell(), "image/" + fileName);
                }
            }
        }
    }

    private static String processPartialExtraction(String content, ExtractRule rule) {
        // Null or empty content returns an empty string; a rule with no anchor, or with a type
        // other than the two partial ones, gets the text back unchanged.
        if (content == null || content.isEmpty()) return "";

        String anchor = rule.getAnchor();
        if (anchor == null || anchor.isEmpty()) return content;

        if ("PARTIAL_BEFORE".equalsIgnoreCase(rule.getType())) {
            // Only the first occurrence counts: with anchor ':' the text Name: Alice gives Name
            // here and Alice for PARTIAL_AFTER, while an anchor not found leaves the whole text.
            int beforeIndex = content.indexOf(anchor);
            if (beforeIndex != -1) {
                return content.substring(0, beforeIndex).trim();
            }
        } else if ("PARTIAL_AFTER".equalsIgnoreCase(rule.getType())) {
            int afterIndex = content.indexOf(anchor);
            if (afterIndex != -1) {
                return content.substring(afterIndex + anchor.length()).trim();
            }
        }
        return content;
    }
}
