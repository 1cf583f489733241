/*
 * Pulls content out of spreadsheet files in two ways. One uses Apache POI to write each embedded
 * picture to a folder as its own file. The other reads cell text into a list of rows through
 * EasyExcel's event listener. The image method opens the workbook once, walks the top-level shapes
 * of each sheet's drawing and returns how many files it wrote. The content method builds rows
 * inside the listener as EasyExcel streams them, so the returned list holds sheets in read order
 * with no marker between them.
 */
package com.fenvanex.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractUtil {
    private static final Logger logger = LoggerFactory.getLogger(ExtractUtil.class);
    
    public static int extractImagesFromWorkbook(File sourceFile, File outputDir) throws Exception {
        int count = 0;
        // WorkbookFactory opens both .xls and .xlsx, but only XSSFDrawing shapes are read below,
        // so an .xls file yields 0. outputDir is not created here; a missing folder makes the file
        // write throw, and every exception propagates to the caller.
        try (FileInputStream fis = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(fis)) {
            
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                String sheetName = sheet.getSheetName();
                
                // Only .xlsx drawings are handled
                Drawing<?> drawing = sheet.getDrawingPatriarch();
                if (drawing instanceof XSSFDrawing) {
                    XSSFDrawing xssfDrawing = (XSSFDrawing) drawing;
                    List<XSSFShape> shapes = xssfDrawing.getShapes();
                    
                    // Only direct children of the drawing are checked; a picture nested inside a
                    // shape group is not an XSSFPicture at this level and is skipped.
                    for (XSSFShape shape : shapes) {
                        if (shape instanceof XSSFPicture) {
                            XSSFPicture picture = (XSSFPicture) shape;
                            XSSFPictureData pictureData = picture.getPictureData();
                            
                            if (pictureData == null) {
                                continue;
                            }
                            
                            byte[] data = pictureData.getData();
                            String ext = pictureData.suggestFileExtension();
                            // The UUID keeps names distinct when one sheet holds several pictures.
                            // Path separators and drive colons in the sheet name are replaced with underscores.
                            String fileName = sheetName.replaceAll("[\\\\/:]", "_") + "_" + UUID.randomUUID().toString() + "." + ext;
                            
                            // Example: a PNG on sheet "Q1/Q2" is written as Q1_Q2_, then a random
                            // UUID, then ".png". count rises only after the bytes are fully
                            // written.
                            File imageFile = new File(outputDir, fileName);
                            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                                fos.write(data);
                            }
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }
    
    /**
     * With extractRange "sheet" and a non-empty sheetName, only that sheet is read. Any other rule
     * reads all sheets into one list. headRowNumber(0) makes the first row of each sheet arrive
     * as data too.
     */
    public static List<List<Object>> extractContentFromWorkbook(File sourceFile, Map<String, Object> rule) {
        List<List<Object>> extractedData = new ArrayList<>();
        
        // Both rule values are cast to String, so a non-string value throws ClassCastException; a
        // missing extractRange means "all".
        String extractRange = (String) rule.getOrDefault("extractRange", "all");
        String sheetName = (String) rule.get("sheetName");
        
        AnalysisEventListener<Map<Integer, String>> listener = new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                // Fill gaps between column indexes with empty strings
                List<Object> row = new ArrayList<>();
                // Example: {0:"a", 2:"c"} becomes ["a", "", "c"]. A row with no cells is still
                // added, as an empty list.
                if (!data.isEmpty()) {
                    int maxKey = Collections.max(data.keySet());
                    for (int i = 0; i <= maxKey; i++) {
                        row.add(data.getOrDefault(i, ""));
                    }
                }
                extractedData.add(row);
            }
            
            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
            }
        };
        
        // doRead and doReadAll return only after the listener has seen every row, so extractedData
        // is complete when it is returned.
        if ("sheet".equals(extractRange) && sheetName != null && !sheetName.isEmpty()) {
            EasyExcel.read(sourceFile, listener).headRowNumber(0).sheet(sheetName).doRead();
        } else {
            EasyExcel.read(sourceFile, listener).headRowNumber(0).doReadAll();
        }
        
        return extractedData;
    }
}
