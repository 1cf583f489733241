/*
 * Copies an .xlsx workbook to a new file after setting selected core document properties from a
 * map. Only the keys author, title, subject, description and keywords are read. Each one present
 * replaces the matching property, and all other properties stay as in the source.
 */
package com.fenvanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePropertyUtil {
    private static final Logger logger = LoggerFactory.getLogger(FilePropertyUtil.class);
    
    public static void modifyProperties(File sourceFile, File outputFile, Map<String, String> properties) {
        try (FileInputStream fis = new FileInputStream(sourceFile);
             XSSFWorkbook workbook = new XSSFWorkbook(fis)) {
            
            POIXMLProperties.CoreProperties coreProperties = workbook.getProperties().getCoreProperties();
            
            // containsKey is used, so a key mapped to null still calls its setter with null.
            if (properties.containsKey("author")) {
                coreProperties.setCreator(properties.get("author"));
            }
            if (properties.containsKey("title")) {
                coreProperties.setTitle(properties.get("title"));
            }
            if (properties.containsKey("subject")) {
                coreProperties.setSubjectProperty(properties.get("subject"));
            }
            if (properties.containsKey("description")) {
                coreProperties.setDescription(properties.get("description"));
            }
            if (properties.containsKey("keywords")) {
                coreProperties.setKeywords(properties.get("keywords"));
            }
            
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                workbook.write(fos);
            }
        } catch (IOException e) {
            logger.error("修改文件属性失败", e);
            throw new RuntimeException("修改文件属性失败: " + e.getMessage());
        }
    }
}
