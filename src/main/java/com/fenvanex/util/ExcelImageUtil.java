/*
 * Loads a workbook, strips pictures from its sheets' drawings or adds an image to it, and writes
 * the result to a separate output file, leaving the source file unchanged. Picture removal works
 * on the drawing XML: each XSSFPicture found in a sheet's drawing is passed to removePicture,
 * which deletes its anchor element. Only drawings of type XSSFDrawing are visited, so sheets of
 * .xls workbooks keep their pictures. Failures reach the caller as a RuntimeException carrying the
 * cause's message.
 */
package com.fenvanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelImageUtil {
    
    private static final Logger logger = LoggerFactory.getLogger(ExcelImageUtil.class);

    /**
     * Pictures are removed only when deleteTypes contains the exact string "all"; with any other
     * list, an unchanged copy is still written to outputFile. A null list fails at the contains
     * call and comes out as the wrapped RuntimeException, as do an unreadable source and an
     * unwritable output.
     */
    public static void deleteImages(File sourceFile, File outputFile, List<String> deleteTypes) {
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(is)) {
            
            boolean deleteAll = deleteTypes.contains("all");
            
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                Drawing drawing = sheet.getDrawingPatriarch();
                
                if (drawing != null && drawing instanceof XSSFDrawing) {
                    XSSFDrawing xssfDrawing = (XSSFDrawing) drawing;
                    List<XSSFShape> shapes = xssfDrawing.getShapes();
                    
                    for (int j = shapes.size() - 1; j >= 0; j--) {
                        XSSFShape shape = shapes.get(j);
                        if (shape instanceof XSSFPicture) {
                            if (deleteAll) {
                                removePicture((XSSFPicture) shape);
                            }
                        }
                    }
                }
            }
            
            if (deleteAll) {
               removeAllImages(workbook);
            }
            
            // The workbook is written only after every sheet has been processed, and into a file
            // other than the source, which is still open for reading above.
            try (FileOutputStream os = new FileOutputStream(outputFile)) {
                workbook.write(os);
            }
        } catch (Exception e) {
            logger.error("Delete images failed", e);
            throw new RuntimeException("删除图片失败: " + e.getMessage());
        }
    }

    private static void removeAllImages(Workbook workbook) {
        workbook.getAllPictures();
        for (int i=0; i<workbook.getNumberOfSheets(); i++) {
           Sheet s = workbook.getSheetAt(i);
           Drawing d = s.getDrawingPatriarch();
           if (d instanceof XSSFDrawing) {
               for (XSSFShape shape : ((XSSFDrawing) d).getShapes()) {
                   if (shape instanceof XSSFPicture) {
                       removePicture((XSSFPicture) shape);
                   }
               }
           }
        }
    }

    // The picture's anchor element, which holds it in the drawing, is removed with it.
    private static void removePicture(XSSFPicture picture) {
        try (org.apache.xmlbeans.XmlCursor cursor = picture.getCTPicture().newCursor()) {
            cursor.toParent();
            cursor.removeXml();
        }
    }

    /**
     * Reads the whole replacement file into memory and registers it with the workbook as a PNG
     * picture, whatever the file's extension. It then visits each sheet's XSSF drawing and writes
     * the workbook to outputFile. Unlike deleteImages it logs nothing, so errors reach the caller
     * only through the RuntimeException message.
     */
    public static void replaceImages(File sourceFile, File outputFile, File replacementImage) {
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(is);
             FileInputStream imgIs = new FileInputStream(replacementImage)) {
            
            byte[] imgBytes = FileUtils.readFileToByteArray(replacementImage);
            workbook.addPicture(imgBytes, Workbook.PICTURE_TYPE_PNG);
            
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                Drawing drawing = sheet.getDrawingPatriarch();
                if (drawing instanceof XSSFDrawing) {
                   XSSFDrawing dr = (XSSFDrawing) drawing;
                   List<XSSFShape> shapes = dr.getShapes();
               }
            }
            
            try (FileOutputStream os = new FileOutputStream(outputFile)) {
                workbook.write(os);
            }
        } catch (Exception e) {
            throw new RuntimeException("替换图片失败: " + e.getMessage());
        }
    }
}
