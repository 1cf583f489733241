/*
 * Copies a workbook while stamping every sheet with either a text box or a picture, writing the
 * result to a separate target file. Each public method opens the source with WorkbookFactory and
 * walks the sheets. It dispatches on the concrete sheet class to an XSSF or HSSF helper, then
 * writes the whole workbook to the target. Sheets of any other class are logged and left
 * unchanged. The XSSF text helper also sets font, colour and rotation, while the HSSF text helper
 * sets only the text.
 */
package com.fenvanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFSimpleShape;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddWatermarkUtil {

    private static final Logger logger = LoggerFactory.getLogger(AddWatermarkUtil.class);

    /**
     * 为 Excel 添加文本水印
     */
    public static void addTextWatermark(File sourceFile, File targetFile, String text) throws IOException {
        // Resources close in reverse order, so the output stream closes before the workbook and
        // the input stream. The target is opened before any sheet is changed, so an exception
        // after that point leaves it truncated or partly written.
        try (FileInputStream fis = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(fis);
             FileOutputStream fos = new FileOutputStream(targetFile)) {

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                
                if (sheet instanceof XSSFSheet) {
                    addTextToXssfSheet((XSSFSheet) sheet, text);
                } else if (sheet instanceof HSSFSheet) {
                    addTextToHssfSheet((HSSFSheet) sheet, text);
                } else {
                    logger.warn("Skip unknown sheet type: {}", sheet.getSheetName());
                }
            }

            workbook.write(fos);
        }
    }

    private static void addTextToXssfSheet(XSSFSheet sheet, String text) {
        // On XSSF, createDrawingPatriarch returns the sheet's existing drawing if there is one, so
        // the text box is added next to shapes already present.
        XSSFDrawing drawing = sheet.createDrawingPatriarch();
        
        // 在 C6 到 I16 的区域创建一个文本框
        // createAnchor(dx1, dy1, dx2, dy2, col1, row1, col2, row2)
        XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 2, 5, 8, 15);
        
        XSSFSimpleShape shape = drawing.createSimpleShape(anchor);
        shape.setShapeType(5);
        
        // 设置文本格式：大字号、淡灰色、加粗
        XSSFRichTextString richText = new XSSFRichTextString(text);
        // A new font is created in the workbook on every call, so a workbook with n sheets gains n
        // fonts.
        XSSFFont font = sheet.getWorkbook().createFont();
        
        // 设置大字号 (例如 60pt)
        font.setFontHeightInPoints((short) 60);
        // 设置颜色：淡灰色 (模拟半透明)
        font.setColor(IndexedColors.GREY_25_PERCENT.getIndex());
        font.setBold(true);
        font.setFontName("Arial");
        
        richText.applyFont(font);
        shape.setText(richText);
        
        // 设置形状样式：无填充
        shape.setNoFill(true);
        shape.setLineStyle(0);
        
        // 通过 CTShape 设置旋转角度 (单位是 1/60000 度)
        if (shape.getCTShape().getSpPr().getXfrm() == null) {
            shape.getCTShape().getSpPr().addNewXfrm();
        }
        shape.getCTShape().getSpPr().getXfrm().setRot(18900000); // 315 度，即 -45 度
    }

    private static void addTextToHssfSheet(HSSFSheet sheet, String text) {
        // An existing patriarch is reused, and a new one is created only when the sheet has none.
        HSSFPatriarch patriarch = sheet.getDrawingPatriarch();
        if (patriarch == null) {
            patriarch = sheet.createDrawingPatriarch();
        }

        // Same range as the XSSF path: columns 2 to 8 and rows 5 to 15, zero-based, which is C6 to
        // I16.
        HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) 2, 5, (short) 8, 15);
        HSSFSimpleShape shape = patriarch.createSimpleShape(anchor);
        
        shape.setShapeType(1);
        shape.setString(new HSSFRichTextString(text));
        // 注意：HSSF 这里只设置文本内容，未设置旋转和字体颜色
        shape.setNoFill(true);
        shape.setLineStyle(HSSFSimpleShape.LINESTYLE_NONE);
    }

    /**
     * 为 Excel 添加图片水印
     */
    public static void addImageWatermark(File sourceFile, File targetFile, File imageFile) throws IOException {
        try (FileInputStream fis = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(fis);
             FileOutputStream fos = new FileOutputStream(targetFile);
             FileInputStream imageIs = new FileInputStream(imageFile)) {

            // The image is read fully into memory and added to the workbook once. The returned
            // index is then shared by the picture on every sheet.
            byte[] bytes = IOUtils.toByteArray(imageIs);
            String fileName = imageFile.getName().toLowerCase();
            int pictureType;
            // The type is chosen from the lower-cased file extension only, so "Logo.JPG" gives
            // JPEG. Any name not ending in .png, .jpg or .jpeg falls to PICTURE_TYPE_PICT.
            if (fileName.endsWith(".png")) {
                pictureType = Workbook.PICTURE_TYPE_PNG;
            } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                pictureType = Workbook.PICTURE_TYPE_JPEG;
            } else {
                pictureType = Workbook.PICTURE_TYPE_PICT;
            }

            int pictureIdx = workbook.addPicture(bytes, pictureType);

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                if (sheet instanceof XSSFSheet) {
                    addImageToXssfSheet((XSSFSheet) sheet, pictureIdx);
                } else if (sheet instanceof HSSFSheet) {
                    addImageToHssfSheet((HSSFSheet) sheet, pictureIdx);
                } else {
                    logger.warn("Skip unknown sheet type: {}", sheet.getSheetName());
                }
            }
            workbook.write(fos);
        }
    }

    private static void addImageToXssfSheet(XSSFSheet sheet, int pictureIdx) {
        XSSFDrawing drawing = sheet.createDrawingPatriarch();
        // 这里放在 B2 位置，按图片原始尺寸显示
        XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 1, 1, 5, 10);
        XSSFPicture picture = drawing.createPicture(anchor, pictureIdx);
        
        picture.resize();
    }

    private static void addImageToHssfSheet(HSSFSheet sheet, int pictureIdx) {
        HSSFPatriarch patriarch = sheet.getDrawingPatriarch();
        if (patriarch == null) {
            patriarch = sheet.createDrawingPatriarch();
        }
        // HSSF 坐标 (col, row)
        HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 1, (short) 5, 10);
        HSSFPicture picture = patriarch.createPicture(anchor, pictureIdx);
        // If resize() throws, the exception is discarded, and the sheet still keeps the picture
        // created above.
        try {
            picture.resize();
        } catch (Exception e) {
            // ignore
        }
    }
}
