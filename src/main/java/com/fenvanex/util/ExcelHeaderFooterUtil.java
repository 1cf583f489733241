/*
 * Sets or clears page headers and footers on every sheet of a workbook and writes the result to
 * another file. Both public methods load src, change each sheet's header and footer sections, and
 * hand the workbook to writeWorkbook. writeWorkbook writes into a temporary file next to dest and
 * moves it over dest only after the write completes. HeaderFooterConfig carries six optional
 * texts, and each one passes through processPlaceholders before it is set.
 */
package com.fenvanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelHeaderFooterUtil {
    private static final Logger logger = LoggerFactory.getLogger(ExcelHeaderFooterUtil.class);

    /**
     * A null field leaves that section of the existing header or footer as it is, while an empty
     * string overwrites it with nothing.
     */
    public static class HeaderFooterConfig {
        public String headerLeft;
        public String headerCenter;
        public String headerRight;
        public String footerLeft;
        public String footerCenter;
        public String footerRight;
    }

    /**
     * Only the sheet's standard header and footer are set here; the first-page and even-page
     * variants of XSSF sheets are left as they are, unlike in deleteHeaderFooter.
     */
    public static void setHeaderFooter(File src, File dest, HeaderFooterConfig config) {
        try (FileInputStream fis = new FileInputStream(src);
             Workbook workbook = WorkbookFactory.create(fis)) {

            // Apply the config to all sheets
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);

                // Header
                Header header = sheet.getHeader();
                if (config.headerLeft != null) header.setLeft(processPlaceholders(config.headerLeft));
                if (config.headerCenter != null) header.setCenter(processPlaceholders(config.headerCenter));
                if (config.headerRight != null) header.setRight(processPlaceholders(config.headerRight));

                // Footer
                Footer footer = sheet.getFooter();
                if (config.footerLeft != null) footer.setLeft(processPlaceholders(config.footerLeft));
                if (config.footerCenter != null) footer.setCenter(processPlaceholders(config.footerCenter));
                if (config.footerRight != null) footer.setRight(processPlaceholders(config.footerRight));
            }

            writeWorkbook(workbook, dest);

        } catch (Exception e) {
            logger.error("Set header/footer failed", e);
            throw new RuntimeException("设置页眉页脚失败: " + e.getMessage());
        }
    }

    /**
     * Each sheet keeps its header and footer objects; only the text of their left, center and
     * right sections is emptied.
     */
    public static void deleteHeaderFooter(File src, File dest) {
        try (FileInputStream fis = new FileInputStream(src);
             Workbook workbook = WorkbookFactory.create(fis)) {

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);

                // Reset Header/Footer by setting empty strings
                clearHeader(sheet.getHeader());
                clearFooter(sheet.getFooter());

                // Also first-page and even-page headers/footers (XLSX)
                if (sheet instanceof XSSFSheet) {
                    XSSFSheet xssfSheet = (XSSFSheet) sheet;
                    clearHeader(xssfSheet.getFirstHeader());
                    clearFooter(xssfSheet.getFirstFooter());
                    clearHeader(xssfSheet.getEvenHeader());
                    clearFooter(xssfSheet.getEvenFooter());
                }
            }

            writeWorkbook(workbook, dest);

        } catch (Exception e) {
            logger.error("Delete header/footer failed", e);
            throw new RuntimeException("删除页眉页脚失败: " + e.getMessage());
        }
    }

    private static String processPlaceholders(String text) {
        // Text is passed through unchanged; codes such as &P (page number) are kept as-is.
        return text;
    }

    private static void clearHeader(Header header) {
        if (header == null) return;
        header.setLeft("");
        header.setCenter("");
        header.setRight("");
    }

    private static void clearFooter(Footer footer) {
        if (footer == null) return;
        footer.setLeft("");
        footer.setCenter("");
        footer.setRight("");
    }

    /**
     * Missing parent directories are created first so the temp file and dest can both be placed.
     * The temp file goes into dest's directory, or into the current directory when dest has no
     * parent path, which is also where a relative dest resolves. dest is replaced only after the
     * workbook is fully written. On any failure the temp file is deleted and an existing dest
     * stays untouched.
     */
    private static void writeWorkbook(Workbook workbook, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        // Write to a temp file first, then move it over the destination
        File tempFile = File.createTempFile("header-footer-", ".tmp", parent != null ? parent : new File("."));
        boolean moved = false;
        try {
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                workbook.write(fos);
            }
            Files.move(tempFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            moved = true;
        } finally {
            if (!moved && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }
}
