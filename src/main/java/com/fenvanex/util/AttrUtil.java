/*
 * Reads Excel workbooks from disk and writes changed copies: it clears or sets document
 * properties, applies sheet, structure and open-password protection, and shrinks files. For OOXML
 * packages, shrinking first trims trailing empty rows and cells through POI. A first pass over the
 * ZIP then hashes media to find duplicate and unreferenced images, prunes or dedupes shared
 * strings, and recompresses images in memory. A second pass writes a new ZIP that drops, renames
 * or patches entries so relationships, content types and cell string indexes still agree. Legacy
 * .xls input is first copied into a new XSSF workbook, with values, merges, widths and pictures,
 * then goes through the same pipeline and always ends as .xlsx. Small private holder classes carry
 * the maps and counters between these stages.
 */
package com.fenvanex.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFAnchor;
import org.apache.poi.hssf.usermodel.HSSFChildAnchor;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Excel属性工具类
 */
public class AttrUtil {

    private static final Logger logger = LoggerFactory.getLogger(AttrUtil.class);

    /**
     * Matches one whole `<c ...>...</c>` element whose opening tag carries t="s", the
     * shared-string cell type. The lookahead checks only the attributes before the first '>', and
     * the lazy body ends at the nearest `</c>`. The (?is) flags make the match case-insensitive
     * and let '.' span line breaks, so indented worksheet XML still matches.
     */
    private static final Pattern SHARED_STRING_CELL_PATTERN = Pattern.compile(
            "(?is)<c\\b(?=[^>]*\\bt=\"s\")[^>]*>.*?</c>");
    /**
     * Captures the digits of the first `<v>` inside a cell and allows surrounding whitespace. For
     * a shared-string cell this is the zero-based position in the shared string table, so `<v> 12
     * </v>` yields "12".
     */
    private static final Pattern CELL_VALUE_PATTERN = Pattern.compile("(?is)<v>\\s*(\\d+)\\s*</v>");
    /**
     * Group 1 records the opening quote and the backreference \1 requires the same quote to close,
     * so group 2 holds the Target value. For example, Target='../media/image1.png' gives
     * "../media/image1.png".
     */
    private static final Pattern RELATIONSHIP_TARGET_PATTERN = Pattern.compile(
            "(?is)<Relationship\\b[^>]*\\bTarget=(['\"])(.*?)\\1[^>]*/?>");

    /**
     * 清除元数据
     */
    public static void clearMetadata(File sourceFile, File outputFile, Map<String, Object> params) throws Exception {
        // WorkbookFactory picks HSSF or XSSF from the file content. All edits happen on the
        // in-memory workbook, and nothing is written until every selected field is cleared. The
        // try-with-resources closes both the input stream and the workbook after the output is
        // written.
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(is)) {

            // A flag is set only when the map holds Boolean.TRUE itself. A missing key, a null
            // value or the string "true" all leave that field untouched, so callers must put real
            // Boolean values. The params map itself must not be null.
            boolean clearAuthor = Boolean.TRUE.equals(params.get("clearAuthor"));
            boolean clearCompany = Boolean.TRUE.equals(params.get("clearCompany"));
            boolean clearTitleSubject = Boolean.TRUE.equals(params.get("clearTitleSubject"));
            boolean clearKeywords = Boolean.TRUE.equals(params.get("clearKeywords"));
            boolean clearComments = Boolean.TRUE.equals(params.get("clearComments"));
            boolean clearCreationTime = Boolean.TRUE.equals(params.get("clearCreationTime"));
            boolean clearModificationTime = Boolean.TRUE.equals(params.get("clearModificationTime"));
            boolean clearCustomProperties = Boolean.TRUE.equals(params.get("clearCustomProperties"));

            // Pattern-matching instanceof binds the typed workbook. A Workbook of any other class
            // falls through both branches and is written back with its properties unchanged.
            if (workbook instanceof XSSFWorkbook xssfWorkbook) {
                POIXMLProperties props = xssfWorkbook.getProperties();
                POIXMLProperties.CoreProperties core = props.getCoreProperties();
                // The extended part holds the company name and is null-checked before use. Core
                // properties are used without a check.
                POIXMLProperties.ExtendedProperties ext = props.getExtendedProperties();

                if (clearAuthor) {
                    // Clearing the author also clears last-modified-by, so neither the creator
                    // name nor the last editor name is kept.
                    core.setCreator(null);
                    core.setLastModifiedByUser(null);
                }
                if (clearCompany) {
                    if (ext != null) {
                        ext.getUnderlyingProperties().setCompany(null);
                    }
                }
                if (clearTitleSubject) {
                    core.setTitle(null);
                    core.setSubjectProperty(null);
                }
                if (clearKeywords) {
                    core.setKeywords(null);
                    // Category is cleared together with keywords here. The HSSF branch has no
                    // category removal, so this flag covers one field fewer for .xls files.
                    core.setCategory(null);
                }
                if (clearComments) {
                    core.setDescription(null);
                }
                if (clearCreationTime) {
                    // The cast to String selects the String overload of setCreated, so null goes
                    // to that overload rather than the Optional one. The same cast is used for the
                    // modified time below.
                    core.setCreated((String) null);
                }
                if (clearModificationTime) {
                    core.setModified((String) null);
                }
                if (clearCustomProperties) {
                    if (props.getCustomProperties() != null) {
                        CTProperties underlying = props.getCustomProperties().getUnderlyingProperties();
                        // Removing index 0 until the count reaches zero empties the property array
                        // without iterating over a collection that shrinks during removal. With no
                        // custom properties the loop body never runs.
                        while (underlying.sizeOfPropertyArray() > 0) {
                            underlying.removeProperty(0);
                        }
                    }
                }
            } else if (workbook instanceof HSSFWorkbook hssfWorkbook) {
                // HSSFWorkbook 需要先创建信息属性才能获取
                hssfWorkbook.createInformationProperties();
                // Each remove call below drops only that one property from the summary stream.
                // Properties whose flag is false keep their stored values.
                SummaryInformation si = hssfWorkbook.getSummaryInformation();

                if (clearAuthor) {
                    si.removeAuthor();
                    si.removeLastAuthor();
                }
                if (clearTitleSubject) {
                    si.removeTitle();
                    si.removeSubject();
                }
                if (clearKeywords) {
                    si.removeKeywords();
                }
                if (clearComments) {
                    si.removeComments();
                }
                if (clearCreationTime) {
                    si.removeCreateDateTime();
                }
                if (clearModificationTime) {
                    si.removeLastSaveDateTime();
                }

                // 处理公司信息和自定义属性等归属于 DocumentSummaryInformation 的情况
                if (clearCompany || clearCustomProperties) {
                    // Company and custom properties live in the document summary stream rather
                    // than the summary stream. When that stream is null, both requests are skipped
                    // without an error.
                    DocumentSummaryInformation dsi = hssfWorkbook.getDocumentSummaryInformation();
                    if (dsi != null) {
                        if (clearCompany) {
                            dsi.removeCompany();
                        }
                        if (clearCustomProperties) {
                            // A failure here is only logged, so every other cleared field is still
                            // written to outputFile.
                            try {
                                dsi.removeCustomProperties();
                            } catch (Exception e) {
                                logger.warn("Failed to remove custom properties from HSSF DocumentSummaryInformation", e);
                            }
                        }
                    }
                }
            }

            // Writing happens only after all edits for either format. If the write throws, the
            // exception propagates to the caller and outputFile may be left partly written.
            try (FileOutputStream os = new FileOutputStream(outputFile)) {
                workbook.write(os);
            }
        }
    }

    /**
     * 修改元数据
     */
    public static void modifyMetadata(File sourceFile, File outputFile, Map<String, String> metadata) throws Exception {
        // Only keys present in metadata are applied. A key present with a null value passes null
        // on to the matching setter. Recognised keys are author, title, subject, keywords,
        // category (XSSF only), comments, lastSavedBy and company; any other key is ignored.
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(is)) {

            if (workbook instanceof XSSFWorkbook xssfWorkbook) {
                POIXMLProperties props = xssfWorkbook.getProperties();
                POIXMLProperties.CoreProperties core = props.getCoreProperties();
                POIXMLProperties.ExtendedProperties ext = props.getExtendedProperties();

                // Each containsKey check makes absence, not emptiness, the signal to leave a field
                // alone, so an empty string is written as an empty value.
                if (metadata.containsKey("author")) core.setCreator(metadata.get("author"));
                if (metadata.containsKey("title")) core.setTitle(metadata.get("title"));
                if (metadata.containsKey("subject")) core.setSubjectProperty(metadata.get("subject"));
                if (metadata.containsKey("keywords")) core.setKeywords(metadata.get("keywords"));
                if (metadata.containsKey("category")) core.setCategory(metadata.get("category"));
                if (metadata.containsKey("comments")) core.setDescription(metadata.get("comments"));
                if (metadata.containsKey("lastSavedBy")) core.setLastModifiedByUser(metadata.get("lastSavedBy"));
                if (metadata.containsKey("company")) {
                    if (ext != null) {
                        ext.getUnderlyingProperties().setCompany(metadata.get("company"));
                    }
                }
                // The modified timestamp is set to the current time on every call, even when
                // metadata is empty, so the output always differs from the input in this field.
                core.setModified(Optional.of(new Date()));
            } else if (workbook instanceof HSSFWorkbook hssfWorkbook) {
                // HSSFWorkbook 需要先创建信息属性才能获取
                hssfWorkbook.createInformationProperties();
                SummaryInformation si = hssfWorkbook.getSummaryInformation();

                if (metadata.containsKey("author")) si.setAuthor(metadata.get("author"));
                if (metadata.containsKey("title")) si.setTitle(metadata.get("title"));
                if (metadata.containsKey("subject")) si.setSubject(metadata.get("subject"));
                if (metadata.containsKey("keywords")) si.setKeywords(metadata.get("keywords"));
                if (metadata.containsKey("comments")) si.setComments(metadata.get("comments"));
                if (metadata.containsKey("lastSavedBy")) si.setLastAuthor(metadata.get("lastSavedBy"));

                // HSSF 支持 DocumentSummaryInformation 中的公司信息
                if (metadata.containsKey("company")) {
                    // For .xls the company name is stored in the document summary stream. If that
                    // stream is null, the company key is skipped.
                    DocumentSummaryInformation dsi = hssfWorkbook.getDocumentSummaryInformation();
                    if (dsi != null) {
                        dsi.setCompany(metadata.get("company"));
                    }
                }
                // The HSSF counterpart of the XSSF modified time is the last-save time, and it is
                // likewise always set to the current time.
                si.setLastSaveDateTime(new Date());
            }

            try (FileOutputStream os = new FileOutputStream(outputFile)) {
                workbook.write(os);
            }
        }
    }

    /**
     * 添加密码保护
     */
    public static void addProtection(File sourceFile, File outputFile, String openPwd, String editPwd) throws Exception {
        // Applies two independent protections. editPwd locks every sheet and the workbook
        // structure, and openPwd encrypts the bytes that are written. Either may be null or empty
        // to skip it; when both are empty the workbook is simply rewritten to outputFile.
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(is)) {

            if (editPwd != null && !editPwd.isEmpty()) {
                // 对所有工作表应用编辑保护
                for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                    // Sheets are fetched by index from 0 to getNumberOfSheets()-1, so hidden
                    // sheets are protected as well.
                    Sheet sheet = workbook.getSheetAt(i);
                    sheet.protectSheet(editPwd);
                }

                // 保护工作簿结构
                if (workbook instanceof HSSFWorkbook) {
                    ((HSSFWorkbook) workbook).writeProtectWorkbook(editPwd, "");
                } else if (workbook instanceof XSSFWorkbook) {
                    ((XSSFWorkbook) workbook).lockStructure();
                    // 设置工作簿保护密码（必须在 workbook.write 之前调用）
                    ((XSSFWorkbook) workbook).setWorkbookPassword(editPwd, HashAlgorithm.sha256);
                }
            }

            // 如果需要打开密码，进行加密
            try (FileOutputStream os = new FileOutputStream(outputFile)) {
                // Encryption is decided per format at write time. The sheet and structure
                // protection set above is already part of the workbook, so it is included inside
                // the encrypted output.
                if (openPwd != null && !openPwd.isEmpty()) {
                    if (workbook instanceof XSSFWorkbook) {
                        // XSSF (xlsx) 使用 POIFSFileSystem 加密
                        POIFSFileSystem fs = new POIFSFileSystem();
                        // Agile mode is used for OOXML. The password is set with confirmPassword
                        // before the data stream is opened, and the workbook is then written
                        // through that stream into the in-memory POIFS container.
                        EncryptionInfo info = new EncryptionInfo(EncryptionMode.agile);
                        Encryptor enc = info.getEncryptor();
                        enc.confirmPassword(openPwd);

                        // The inner try closes the encrypting stream before the container is
                        // written out, which POI needs in order to finish the encrypted package
                        // data.
                        try (OutputStream encOs = enc.getDataStream(fs)) {
                            workbook.write(encOs);
                        }
                        // Only the POIFS container reaches the output file, so the .xlsx is stored
                        // inside an OLE2 wrapper rather than as a plain ZIP.
                        fs.writeFilesystem(os);
                    } else {
                        // HSSF (xls) 通过 Biff8EncryptionKey 设置打开密码后写出
                        Biff8EncryptionKey.setCurrentUserPassword(openPwd);
                        try {
                            workbook.write(os);
                        } finally {
                            // Resetting to null in finally keeps later .xls writes on this thread
                            // from picking up the same password, even if this write throws.
                            Biff8EncryptionKey.setCurrentUserPassword(null);
                        }
                    }
                } else {
                    workbook.write(os);
                }
            }
        }
    }

    /**
     * 移除密码保护
     */
    public static void removeProtection(File sourceFile, File outputFile, String openPwd) throws Exception {
        // Forwards all three arguments unchanged and adds no handling of its own.
        ExcelFileAttrUtil.removeProtection(sourceFile, outputFile, openPwd);
    }

    /**
     * 压缩文件
     */
    public static void compress(File sourceFile, File outputFile, float quality) throws Exception {
        // Convenience overload that always recompresses images.
        compress(sourceFile, outputFile, quality, true);
    }

    /**
     * The format is chosen from the lowercase file name, not from the content. .xlsx, .xlsm, .xltx
     * and .xltm are repacked in place. .xls is converted and written as a sibling .xlsx. Any other
     * name is copied byte for byte. Only the OOXML branch retries with stronger image settings.
     */
    public static void compress(File sourceFile, File outputFile, float quality, boolean compressImages) throws Exception {
        // The source size is captured before any work, so the ratios logged below compare against
        // the untouched input.
        long originalSize = sourceFile.length();
        String lowerName = sourceFile.getName().toLowerCase(Locale.ROOT);

        if (lowerName.endsWith(".xlsx") || lowerName.endsWith(".xlsm") || lowerName.endsWith(".xltx") || lowerName.endsWith(".xltm")) {
            File contentOptimizedFile = null;
            File repackSource = sourceFile;
            ContentOptimizeResult contentResult = new ContentOptimizeResult();
            try {
                // createTempFile creates an empty file in the output's directory, or in the system
                // temp directory when outputFile has no parent. Keeping it beside the output puts
                // the later retry move in the same directory.
                contentOptimizedFile = File.createTempFile("xlsx-content-opt-", ".xlsx",
                        outputFile.getParentFile() != null ? outputFile.getParentFile() : new File(System.getProperty("java.io.tmpdir")));
                contentResult = optimizeWorkbookContent(sourceFile, contentOptimizedFile);
                // optimizeWorkbookContent writes this file only when trimming changed something.
                // Otherwise it stays zero bytes, so both checks fall back to repacking the
                // original source.
                if (contentResult.hasChanges() && contentOptimizedFile.exists() && contentOptimizedFile.length() > 0) {
                    repackSource = contentOptimizedFile;
                }
            } catch (Exception e) {
                // A content-trimming failure is not fatal. The partial temp file is deleted and
                // the untouched source feeds image and ZIP compression.
                logger.warn("Excel内容优化失败，继续执行图片和ZIP压缩: {}", sourceFile.getName(), e);
                if (contentOptimizedFile != null && contentOptimizedFile.exists()) {
                    contentOptimizedFile.delete();
                }
                contentOptimizedFile = null;
                repackSource = sourceFile;
            }

            CompressResult result;
            try {
                result = compressXlsxByRepackingMedia(repackSource, outputFile, quality, compressImages);
                // A second pass at quality 0.25 runs only when images were attempted and the first
                // result is not smaller than the input. For example, a 2.0 MB file that came out
                // at 2.1 MB with quality 0.8 is retried. With quality at or below 0.25 the retry
                // would repeat the same setting, so it is skipped.
                if (compressImages && result.imageCount > 0 && outputFile.length() >= originalSize && quality > 0.25f) {
                    File retryFile = File.createTempFile("xlsx-compress-retry-", ".xlsx",
                            outputFile.getParentFile() != null ? outputFile.getParentFile() : new File(System.getProperty("java.io.tmpdir")));
                    try {
                        CompressResult retryResult = compressXlsxByRepackingMedia(repackSource, retryFile, 0.25f, true);
                        // The retry output replaces the first result only when it is strictly
                        // smaller. The reported counters switch to the retry's result only in that
                        // case.
                        if (retryFile.length() < outputFile.length()) {
                            Files.move(retryFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            result = retryResult;
                        }
                    } finally {
                        // After a successful move the retry file no longer exists, so this delete
                        // only removes a retry that was not kept.
                        if (retryFile.exists()) {
                            retryFile.delete();
                        }
                    }
                }
            } finally {
                // The trimmed temp copy is always removed here, whether repacking succeeded or
                // threw.
                if (contentOptimizedFile != null && contentOptimizedFile.exists()) {
                    contentOptimizedFile.delete();
                }
            }
            // Percentage saved relative to the input. For example, 1000 bytes in and 600 out gives
            // 40.00, and a larger output gives a negative value. A zero-length source reports 0 to
            // avoid dividing by zero.
            double ratio = originalSize > 0 ? (1 - (double) outputFile.length() / originalSize) * 100 : 0;
            logger.info("Excel压缩完成（xlsx重打包）：{} -> {}，原始：{}，压缩后：{}，压缩率：{}%，压缩图片：{}，图片数：{}，图片节省：{}，内容优化：{}",
                    sourceFile.getName(), outputFile.getName(),
                    formatFileSize(originalSize), formatFileSize(outputFile.length()),
                    String.format(Locale.ROOT, "%.2f", ratio),
                    compressImages, result.imageCount, formatFileSize(result.imageBytesSaved),
                    contentResult);
        } else if (lowerName.endsWith(".xls")) {
            // The output name always gets a .xlsx extension. For example, report.xls becomes
            // report.xlsx and a name with no extension, such as data, becomes data.xlsx. The
            // caller's outputFile path itself may therefore not be the file written.
            File xlsxOut = forceXlsxOutputFile(outputFile);
            File tempXlsx = File.createTempFile("xls-to-xlsx-", ".xlsx",
                    xlsxOut.getParentFile() != null ? xlsxOut.getParentFile() : new File(System.getProperty("java.io.tmpdir")));
            File tempOptimizedXlsx = null;
            try {
                // Conversion produces a full XSSF package first, so all later steps work on the
                // same ZIP layout as native .xlsx input.
                convertXlsToXlsx(sourceFile, tempXlsx);

                File repackSource = tempXlsx;
                ContentOptimizeResult contentResult = new ContentOptimizeResult();
                try {
                    tempOptimizedXlsx = File.createTempFile("xls-content-opt-", ".xlsx",
                            xlsxOut.getParentFile() != null ? xlsxOut.getParentFile() : new File(System.getProperty("java.io.tmpdir")));
                    contentResult = optimizeWorkbookContent(tempXlsx, tempOptimizedXlsx);
                    if (contentResult.hasChanges() && tempOptimizedXlsx.exists() && tempOptimizedXlsx.length() > 0) {
                        repackSource = tempOptimizedXlsx;
                    }
                } catch (Exception e) {
                    // A failure here is only logged. repackSource stays on the converted file, and
                    // the half-written optimized copy is removed in the finally block.
                    logger.warn("Excel内容优化失败，继续执行XLS转换后的图片和ZIP压缩: {}", sourceFile.getName(), e);
                }

                // Unlike the OOXML branch, this branch runs a single repacking pass with no
                // low-quality retry.
                CompressResult result = compressXlsxByRepackingMedia(repackSource, xlsxOut, quality, compressImages);

                double ratio = originalSize > 0 ? (1 - (double) xlsxOut.length() / originalSize) * 100 : 0;
                logger.info("Excel压缩完成（xls->xlsx重打包）：{} -> {}，原始：{}，压缩后：{}，压缩率：{}%，压缩图片：{}，图片数：{}，图片节省：{}，内容优化：{}",
                        sourceFile.getName(), xlsxOut.getName(),
                        formatFileSize(originalSize), formatFileSize(xlsxOut.length()),
                        String.format(Locale.ROOT, "%.2f", ratio),
                        compressImages, result.imageCount, formatFileSize(result.imageBytesSaved),
                        contentResult);
            } finally {
                // Both temp files are removed even when conversion or repacking throws.
                // tempOptimizedXlsx is null when its creation never ran.
                if (tempXlsx.exists()) tempXlsx.delete();
                if (tempOptimizedXlsx != null && tempOptimizedXlsx.exists()) tempOptimizedXlsx.delete();
            }
        } else {
            // For names that are not recognised, the bytes are streamed unchanged, so the logged
            // ratio is normally 0.
            try (FileInputStream is = new FileInputStream(sourceFile);
                 FileOutputStream os = new FileOutputStream(outputFile)) {
                is.transferTo(os);
            }

            double ratio = originalSize > 0 ? (1 - (double) outputFile.length() / originalSize) * 100 : 0;
            logger.info("Excel压缩完成（仅复制）：{} -> {}，原始：{}，压缩后：{}，压缩率：{}%",
                    sourceFile.getName(), outputFile.getName(), formatFileSize(originalSize), formatFileSize(outputFile.length()),
                    String.format(Locale.ROOT, "%.2f", ratio));
        }
    }

    /**
     * Opens the workbook through POI, trims it and writes outputFile only when something was
     * removed. When the result reports no changes, outputFile is left as it was and the caller
     * keeps using the source.
     */
    private static ContentOptimizeResult optimizeWorkbookContent(File sourceFile, File outputFile) throws Exception {
        try (FileInputStream is = new FileInputStream(sourceFile)) {
            try (Workbook workbook = WorkbookFactory.create(is)) {
                ContentOptimizeResult result = optimizeWorkbookContent(workbook);
                if (!result.hasChanges()) {
                    return result;
                }
                try (FileOutputStream os = new FileOutputStream(outputFile)) {
                    workbook.write(os);
                }
                return result;
            }
        }
    }

    /**
     * Trims every sheet in index order and adds their removal counts into one result. A null
     * workbook returns zero counts.
     */
    private static ContentOptimizeResult optimizeWorkbookContent(Workbook workbook) {
        ContentOptimizeResult result = new ContentOptimizeResult();
        if (workbook == null) {
            return result;
        }

        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet sheet = workbook.getSheetAt(i);
            trimSheetContent(sheet, result);
        }

        return result;
    }

    /**
     * Finds the last row with any meaningful cell by scanning upward, removes every row below it,
     * then removes trailing non-meaningful cells to the right of the last meaningful column in
     * each kept row. For example, if rows 0 to 9 exist but only rows 0 to 6 hold data and rows 7
     * to 9 hold only styled blanks, three rows are removed.
     */
    private static void trimSheetContent(Sheet sheet, ContentOptimizeResult result) {
        // A sheet with no physical rows has nothing to trim, and returning here also avoids
        // scanning with the first and last row numbers of an empty sheet.
        if (sheet == null || sheet.getPhysicalNumberOfRows() == 0) {
            return;
        }

        int firstRow = sheet.getFirstRowNum();
        int lastRow = sheet.getLastRowNum();
        // A value of -1 means no meaningful row was found. In that case the removal loop below
        // deletes every existing row down to index 0.
        int lastMeaningfulRow = -1;

        for (int r = lastRow; r >= firstRow; r--) {
            Row row = sheet.getRow(r);
            if (row != null && hasMeaningfulRow(row)) {
                lastMeaningfulRow = r;
                break;
            }
        }

        // Rows are removed by index from the bottom up rather than through the sheet's row
        // iterator, so the sheet's row collection is not changed while it is being iterated.
        for (int r = lastRow; r > lastMeaningfulRow; r--) {
            Row row = sheet.getRow(r);
            if (row != null) {
                sheet.removeRow(row);
                result.trailingRowsRemoved++;
            }
        }

        for (int r = firstRow; r <= lastMeaningfulRow; r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }

            // A row whose cells are all non-meaningful is skipped rather than emptied. Trailing
            // cells are only removed from rows that still hold data.
            int lastMeaningfulCell = findLastMeaningfulCell(row);
            if (lastMeaningfulCell < 0) {
                continue;
            }

            // getLastCellNum is one past the last cell index and is negative when the row has no
            // cells. That is why the loop below starts at lastCell - 1; for example, 10 means the
            // last cell is at index 9.
            short lastCell = row.getLastCellNum();
            if (lastCell < 0) {
                continue;
            }

            // Only columns to the right of the last meaningful one are visited, so blank cells
            // between data cells are kept and existing column positions do not shift.
            for (int c = lastCell - 1; c > lastMeaningfulCell; c--) {
                Cell cell = row.getCell(c);
                if (cell != null && !hasMeaningfulCell(cell)) {
                    row.removeCell(cell);
                    result.trailingCellsRemoved++;
                }
            }
        }
    }

    /**
     * Returns true as soon as one cell qualifies, so a long row stops at its first meaningful
     * cell.
     */
    private static boolean hasMeaningfulRow(Row row) {
        if (row == null) {
            return false;
        }
        for (Cell cell : row) {
            if (hasMeaningfulCell(cell)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The maximum column index is taken over all meaningful cells, so the result does not depend
     * on iteration order. It returns -1 when none qualify or the row is null.
     */
    private static int findLastMeaningfulCell(Row row) {
        int last = -1;
        if (row == null) {
            return last;
        }
        for (Cell cell : row) {
            if (hasMeaningfulCell(cell)) {
                last = Math.max(last, cell.getColumnIndex());
            }
        }
        return last;
    }

    /**
     * A cell counts if it has a comment or hyperlink, even when blank. Formula, numeric, boolean
     * and error cells always count, whatever their value. A string counts only when non-empty.
     * Blank cells, including ones that carry only a style, do not count.
     */
    private static boolean hasMeaningfulCell(Cell cell) {
        if (cell == null) {
            return false;
        }
        if (cell.getCellComment() != null || cell.getHyperlink() != null) {
            return true;
        }

        CellType type = cell.getCellType();
        if (type == null) {
            return false;
        }

        return switch (type) {
            case BLANK, _NONE -> false;
            case STRING -> cell.getStringCellValue() != null && !cell.getStringCellValue().isEmpty();
            case FORMULA, NUMERIC, BOOLEAN, ERROR -> true;
        };
    }

    /**
     * Overload that always recompresses images. Its only caller is the .xls conversion helper
     * below.
     */
    private static CompressResult compressXlsxByRepackingMedia(File sourceFile, File outputFile, float quality) throws IOException {
        return compressXlsxByRepackingMedia(sourceFile, outputFile, quality, true);
    }

    /**
     * Reads the package twice. The first pass analyses media and shared strings and holds every
     * smaller recompressed image in memory. The second pass writes a new ZIP that skips redundant
     * parts, stores images under their new names and rewrites XML so references still resolve. The
     * returned counters describe the savings.
     */
    private static CompressResult compressXlsxByRepackingMedia(File sourceFile, File outputFile, float quality, boolean compressImages) throws IOException {
        CompressResult result = new CompressResult();
        logger.info("compressXlsxByRepackingMedia: 开始处理文件: {}", sourceFile.getName());

        Map<String, CompressedMedia> compressedMediaMap = new HashMap<>();
        // existingEntryNames gathers names as the entries are enumerated, and reservedEntryNames
        // holds names already assigned to recompressed images. Together they keep a renamed image
        // from reusing a name that is already taken.
        Set<String> existingEntryNames = new HashSet<>();
        Set<String> reservedEntryNames = new HashSet<>();
        MediaOptimizationResult mediaOptimization;
        SharedStringOptimizationResult sharedStringOptimization;

        try (ZipFile zipFile = new ZipFile(sourceFile)) {
            mediaOptimization = analyzeMediaRedundancy(zipFile);
            sharedStringOptimization = optimizeSharedStrings(zipFile);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            int imageEntryCount = 0;
            int totalEntries = 0;

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                existingEntryNames.add(entry.getName());
                totalEntries++;
                // Images are recompressed only when requested, never for directories, only under
                // xl/media with a known raster extension, and only if media analysis has not
                // already marked the entry as a duplicate or orphan to drop.
                if (compressImages && !entry.isDirectory() && isMediaImageEntry(entry.getName()) && !mediaOptimization.shouldSkip(entry.getName())) {
                    imageEntryCount++;
                    logger.info("找到图片相关条目: {}", entry.getName());
                    byte[] original = readAllBytes(zipFile.getInputStream(entry));
                    // imageCount counts every attempted image, including those whose recompressed
                    // form was discarded for not being smaller.
                    result.imageCount++;
                    CompressedMedia compressed = compressImageSmart(original, entry.getName(), quality);
                    // A result is kept only when it is strictly smaller than the original bytes.
                    // imageBytesSaved adds up the difference; for example, 400 KB reduced to 150
                    // KB adds 250 KB.
                    if (compressed != null && compressed.bytes.length < original.length) {
                        // When the format changes, the entry is renamed to match. For example,
                        // xl/media/image1.png re-encoded as JPEG becomes xl/media/image1.jpg, and
                        // the reference rewrites below follow that name.
                        compressed.entryName = resolveCompressedMediaEntryName(entry.getName(), compressed.extension, existingEntryNames, reservedEntryNames);
                        compressedMediaMap.put(entry.getName(), compressed);
                        reservedEntryNames.add(compressed.entryName);
                        result.imageBytesSaved += (original.length - compressed.bytes.length);
                    }
                }
            }

            result.duplicateMediaBytesSaved = mediaOptimization.duplicateMediaBytesSaved;
            result.orphanMediaBytesSaved = mediaOptimization.orphanMediaBytesSaved;
            result.sharedStringBytesSaved = sharedStringOptimization.bytesSaved;

            logger.info("Zip 文件中总共 {} 个条目，其中图片相关条目: {}，有效压缩图片: {}",
                    totalEntries, imageEntryCount, compressedMediaMap.size());
        }

        // The remap combines duplicate-to-canonical links with the new names of recompressed
        // images. It is built after the first ZipFile is closed, so the second pass works from
        // finished maps.
        Map<String, String> finalMediaEntryRemap = buildFinalMediaEntryRemap(mediaOptimization, compressedMediaMap);
        boolean needsJpegDefault = needsJpegDefault(compressedMediaMap);
        // The source is reopened for a fresh enumeration, and each input entry produces at most
        // one output entry.
        try (ZipFile zipFile = new ZipFile(sourceFile);
             FileOutputStream fos = new FileOutputStream(outputFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Maximum deflate level. Each file entry is set to DEFLATED so the ZipOutputStream
            // computes its own sizes and CRC instead of reusing the input entry's stored values.
            zos.setLevel(Deflater.BEST_COMPRESSION);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Skipped entries are calcChain and its rels, the shared strings part when no cell
                // uses it, and media marked as duplicate or orphan. Only calcChain bytes are
                // tallied here, and an unknown size of -1 counts as 0.
                if (shouldSkipRedundantEntry(entryName, mediaOptimization, sharedStringOptimization)) {
                    if ("xl/calcchain.xml".equals(entryName.toLowerCase(Locale.ROOT))) {
                        result.calcChainBytesSaved += entry.getSize() > 0 ? entry.getSize() : 0;
                    }
                    continue;
                }

                // Directory entries are recreated empty, so the output keeps the same directory
                // listing minus any skipped entries.
                if (entry.isDirectory()) {
                    ZipEntry newEntry = new ZipEntry(entryName);
                    zos.putNextEntry(newEntry);
                    zos.closeEntry();
                    continue;
                }

                CompressedMedia compressed = compressedMediaMap.get(entryName);
                // Recompressed images are written under their possibly renamed entry name, while
                // every other entry keeps its original name.
                String targetEntryName = compressed != null ? compressed.entryName : entryName;
                ZipEntry newEntry = new ZipEntry(targetEntryName);
                newEntry.setMethod(ZipEntry.DEFLATED);
                zos.putNextEntry(newEntry);

                if (compressed != null) {
                    zos.write(compressed.bytes);
                } else {
                    byte[] data = readAllBytes(zipFile.getInputStream(entry));
                    // When shared strings were rebuilt, the part is replaced wholesale with the
                    // optimized bytes and does not go through the reference rewrites. The name
                    // check is case-insensitive.
                    if ("xl/sharedstrings.xml".equals(entryName.toLowerCase(Locale.ROOT))
                            && sharedStringOptimization.optimizedBytes != null) {
                        data = sharedStringOptimization.optimizedBytes;
                    } else if (shouldRewriteZipXmlEntry(entryName)) {
                        // The three rewrites run in order: media path remapping in rels and
                        // content types, shared string index remapping in worksheets, then removal
                        // of calcChain and shared string references. Each returns its input array
                        // unchanged when it finds nothing to change.
                        data = rewriteZipXmlReferences(entryName, data, finalMediaEntryRemap, needsJpegDefault);
                        data = rewriteSharedStringIndexes(entryName, data, sharedStringOptimization);
                        // removeCalcChain is always true here because the calcChain part is always
                        // dropped in this pass.
                        data = cleanRedundantPackageReferences(entryName, data,
                                sharedStringOptimization.removeSharedStrings, true);
                    }
                    zos.write(data);
                }

                zos.closeEntry();
            }
        }

        return result;
    }

    /**
     * Converts the .xls to a temporary .xlsx and repacks it with images always recompressed into a
     * sibling file whose trailing .xls is replaced by .xlsx, so report.xls gives report.xlsx. The
     * temporary copy is deleted in the finally block.
     */
    private static CompressResult compressXlsWithImageOptimization(File sourceFile, File outputFile, float quality) throws Exception {
        File xlsxOut = new File(outputFile.getParent(), outputFile.getName().replaceAll("\\.xls$", ".xlsx"));
        File tempXlsx = File.createTempFile("compress-xls-", ".xlsx", outputFile.getParentFile());
        try {
            convertXlsToXlsx(sourceFile, tempXlsx);
            CompressResult result = compressXlsxByRepackingMedia(tempXlsx, xlsxOut, quality);
            if (!outputFile.getName().toLowerCase(Locale.ROOT).endsWith(".xls")) {
                if (xlsxOut.exists() && !xlsxOut.delete()) {
                    xlsxOut.delete();
                }
                Files.move(xlsxOut.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return result;
        } finally {
            if (tempXlsx.exists()) {
                tempXlsx.delete();
            }
        }
    }

    /**
     * The check is case-insensitive, so XL/Media/Image1.PNG qualifies. Other media types such as
     * emf or wmf are never hashed, deduplicated, dropped as orphans or recompressed.
     */
    private static boolean isMediaImageEntry(String name) {
        if (name == null) {
            return false;
        }
        String n = name.toLowerCase(Locale.ROOT);
        return n.startsWith("xl/media/") && (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                || n.endsWith(".bmp") || n.endsWith(".gif"));
    }

    /**
     * Decodes with ImageIO and, by format, re-encodes at a reduced size, keeping the smallest
     * candidate that beats the original. JPEG input stays JPEG. PNG may become JPEG when no pixel
     * is transparent. Anything else becomes JPEG. Undecodable data or any exception falls back to
     * the multi-try encoder. It returns null when nothing is smaller.
     */
    private static CompressedMedia compressImageSmart(byte[] data, String nameOrMime, float quality) {
        if (data == null || data.length == 0) {
            return null;
        }

        String lower = nameOrMime == null ? "" : nameOrMime.toLowerCase(Locale.ROOT);
        // Substring checks accept both file names and MIME strings such as image/png. If a name
        // matches both types, the JPEG branch below is taken first.
        boolean isPng = lower.contains("png") || lower.endsWith(".png");
        boolean isJpeg = lower.contains("jpeg") || lower.contains("jpg") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");

        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            // ImageIO returns null when no reader recognises the bytes. The fallback then tries
            // Thumbnailator directly and keeps its output only if it is smaller.
            if (img == null) {
                byte[] fallback = compressImageBytes(data, lower, quality);
                return fallback != null && fallback.length < data.length
                        ? new CompressedMedia(fallback, lower.contains("png") ? "png" : "jpg") : null;
            }

            // Quality is clamped to the range 0.1 to 1.0, so 1.5 becomes 1.0 and 0 becomes 0.1.
            float q = Math.max(0.1f, Math.min(quality, 1.0f));
            int maxDim = getCompressionMaxDimension(q);
            int w = img.getWidth();
            int h = img.getHeight();
            double scale = 1.0;
            int longer = Math.max(w, h);
            // Only images whose longer side exceeds the limit get this scale. For example,
            // 3000x2000 at quality 0.8 has a limit of 1500, giving a scale of 0.5.
            if (longer > maxDim) {
                scale = maxDim / (double) longer;
            }

            // JPEG keeps its own extension family, with .jpeg reported as jpg, so a JPEG
            // re-encoded as JPEG keeps its entry name.
            String originalExt = getImageExtension(nameOrMime,
                    isJpeg ? "jpg" : isPng ? "png" : "jpg");
            boolean hasTransparency = hasTransparentPixels(img);
            CompressedMedia best = null;

            if (isJpeg) {
                // The per-quality cap shrinks even small images. At quality 0.8, an 800x600 JPEG
                // has a dimension scale of 1.0 but a cap of 0.84, so it is encoded at about
                // 672x504.
                double jpegScale = Math.min(scale, getQualityScaleCap(q, false));
                byte[] jpeg = encodeImageCandidate(flattenForJpeg(img), "jpeg", q, jpegScale);
                best = pickSmaller(best, new CompressedMedia(jpeg, originalExt), data.length);
            } else if (isPng) {
                double pngScale = Math.min(scale, getQualityScaleCap(q, true));
                // The PNG candidate is re-encoded losslessly at the capped scale, and the JPEG
                // candidate is tried only when no pixel is transparent. Whichever is smaller wins,
                // which can change the extension and so the entry name.
                byte[] png = encodeImageCandidate(img, "png", q, pngScale);
                best = pickSmaller(best, new CompressedMedia(png, "png"), data.length);

                if (!hasTransparency) {
                    // JPEG quality for converted images is q * 0.85 limited to the range 0.35 to
                    // 0.85. For example, q = 0.8 gives 0.68, q = 0.3 gives 0.35, and q = 1.0 gives
                    // 0.85.
                    float jpegQuality = Math.max(0.35f, Math.min(0.85f, q * 0.85f));
                    double jpegScale = Math.min(scale, getQualityScaleCap(q, false));
                    byte[] jpeg = encodeImageCandidate(flattenForJpeg(img), "jpeg", jpegQuality, jpegScale);
                    best = pickSmaller(best, new CompressedMedia(jpeg, "jpg"), data.length);
                }
            } else {
                float jpegQuality = Math.max(0.35f, Math.min(0.85f, q * 0.85f));
                double jpegScale = Math.min(scale, getQualityScaleCap(q, false));
                byte[] jpeg = encodeImageCandidate(flattenForJpeg(img), "jpeg", jpegQuality, jpegScale);
                best = pickSmaller(best, new CompressedMedia(jpeg, "jpg"), data.length);
            }

            if (best != null) {
                logger.info("图片压缩: {}，原始大小: {}，压缩后: {}，扩展名: {}，缩小: {}",
                        nameOrMime, data.length, best.bytes.length, best.extension, best.bytes.length < data.length);
            }
            return best;
        } catch (Exception e) {
            byte[] fallback = compressImageBytes(data, lower, quality);
            return fallback != null && fallback.length < data.length
                    ? new CompressedMedia(fallback, lower.contains("png") ? "png" : "jpg") : null;
        }
    }

    /**
     * Lowercases the input, drops any query part, and takes the text after the last dot when that
     * dot follows the last slash; otherwise it uses the whole string. For example,
     * xl/media/image3.JPEG gives jpg and image/png gives png. Unknown values return the fallback,
     * with jpeg normalised to jpg.
     */
    private static String getImageExtension(String nameOrMime, String fallback) {
        String fallbackExt = fallback == null || fallback.isBlank() ? "jpg" : fallback.toLowerCase(Locale.ROOT);
        if ("jpeg".equals(fallbackExt)) {
            fallbackExt = "jpg";
        }

        if (nameOrMime == null || nameOrMime.isBlank()) {
            return fallbackExt;
        }

        String value = nameOrMime.toLowerCase(Locale.ROOT);
        int queryIndex = value.indexOf('?');
        if (queryIndex >= 0) {
            value = value.substring(0, queryIndex);
        }
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        int dot = value.lastIndexOf('.');
        String ext = dot > slash ? value.substring(dot + 1) : value;

        if (ext.contains("jpeg") || "jpg".equals(ext)) {
            return "jpg";
        }
        if (ext.contains("png")) {
            return "png";
        }
        if (ext.contains("bmp")) {
            return "bmp";
        }
        if (ext.contains("gif")) {
            return "gif";
        }
        return fallbackExt;
    }

    /**
     * Longest allowed side in pixels by quality: 0.85 and above gives 1800, 0.7 and above gives
     * 1500, 0.5 and above gives 1200, and anything lower gives 1000.
     */
    private static int getCompressionMaxDimension(float quality) {
        if (quality >= 0.85f) {
            return 1800;
        }
        if (quality >= 0.7f) {
            return 1500;
        }
        if (quality >= 0.5f) {
            return 1200;
        }
        return 1000;
    }

    /**
     * Upper bound on the scale factor applied even to images within the size limit. PNG caps run
     * slightly lower than JPEG caps at each quality step; for example, at 0.7 PNG is capped at
     * 0.82 and JPEG at 0.84.
     */
    private static double getQualityScaleCap(float quality, boolean png) {
        if (png) {
            if (quality >= 0.85f) {
                return 0.90;
            }
            if (quality >= 0.7f) {
                return 0.82;
            }
            if (quality >= 0.5f) {
                return 0.70;
            }
            return 0.60;
        }

        if (quality >= 0.85f) {
            return 0.92;
        }
        if (quality >= 0.7f) {
            return 0.84;
        }
        if (quality >= 0.5f) {
            return 0.72;
        }
        return 0.62;
    }

    /**
     * Images without an alpha channel return false at once. Otherwise every pixel is read as ARGB
     * until one has alpha below 255, so a fully opaque image with an alpha channel costs a full
     * width times height scan.
     */
    private static boolean hasTransparentPixels(BufferedImage img) {
        if (img == null || !img.getColorModel().hasAlpha()) {
            return false;
        }

        int width = img.getWidth();
        int height = img.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (((img.getRGB(x, y) >>> 24) & 0xff) < 255) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Paints the image onto a white opaque RGB canvas of the same size, so the JPEG writer
     * receives no alpha and transparent areas become white.
     */
    private static BufferedImage flattenForJpeg(BufferedImage img) {
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
            g.drawImage(img, 0, 0, null);
        } finally {
            g.dispose();
        }
        return rgb;
    }

    /**
     * Scale is clamped to the range 0.1 to 1.0. Quality is set only for lossy formats because PNG
     * output ignores it. Any encoding failure is logged and returns null, which pickSmaller treats
     * as no candidate.
     */
    private static byte[] encodeImageCandidate(BufferedImage img, String format, float quality, double scale) {
        if (img == null || format == null) {
            return null;
        }

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            double safeScale = Math.max(0.1, Math.min(1.0, scale));
            Thumbnails.Builder<BufferedImage> builder = Thumbnails.of(img)
                    .scale(safeScale)
                    .outputFormat(format);
            if (!"png".equalsIgnoreCase(format)) {
                builder.outputQuality(Math.max(0.1f, Math.min(quality, 1.0f)));
            }
            builder.toOutputStream(bos);
            return bos.toByteArray();
        } catch (Exception e) {
            logger.warn("图片压缩候选生成失败: format={}, quality={}, scale={}", format, quality, scale, e);
            return null;
        }
    }

    /**
     * A candidate must be non-empty and strictly smaller than the original, and it replaces best
     * only when strictly smaller than best. On a tie the earlier candidate stays; for example,
     * with an original of 500, a best of 300 and a candidate of 300, best is kept.
     */
    private static CompressedMedia pickSmaller(CompressedMedia best, CompressedMedia candidate, int originalSize) {
        if (candidate == null || candidate.bytes == null || candidate.bytes.length == 0
                || candidate.bytes.length >= originalSize) {
            return best;
        }
        if (best == null || candidate.bytes.length < best.bytes.length) {
            return candidate;
        }
        return best;
    }

    /**
     * Keeps the name when the extension is unchanged, treating jpeg as jpg. Otherwise it swaps the
     * extension if that name is free, then tries _compressed_1 up to _compressed_999, and finally
     * uses the current time in milliseconds. For example, image1.png becomes image1.jpg, or
     * image1_compressed_1.jpg if image1.jpg is taken.
     */
    private static String resolveCompressedMediaEntryName(String originalEntry, String newExt,
                                                          Set<String> existingEntryNames,
                                                          Set<String> reservedEntryNames) {
        String normalizedExt = newExt == null || newExt.isBlank() ? "jpg" : newExt.toLowerCase(Locale.ROOT);
        if ("jpeg".equals(normalizedExt)) {
            normalizedExt = "jpg";
        }

        int dot = originalEntry.lastIndexOf('.');
        String currentExt = dot >= 0 ? originalEntry.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if (normalizedExt.equals(currentExt) || ("jpg".equals(normalizedExt) && "jpeg".equals(currentExt))) {
            return originalEntry;
        }

        String base = dot >= 0 ? originalEntry.substring(0, dot) : originalEntry;
        String candidate = base + "." + normalizedExt;
        if (!existingEntryNames.contains(candidate) && !reservedEntryNames.contains(candidate)) {
            return candidate;
        }

        for (int i = 1; i < 1000; i++) {
            candidate = base + "_compressed_" + i + "." + normalizedExt;
            if (!existingEntryNames.contains(candidate) && !reservedEntryNames.contains(candidate)) {
                return candidate;
            }
        }
        return base + "_compressed_" + System.currentTimeMillis() + "." + normalizedExt;
    }

    /**
     * Both XML parts and relationship parts go through the rewrite chain. Images and other binary
     * parts are copied untouched.
     */
    private static boolean shouldRewriteZipXmlEntry(String entryName) {
        if (entryName == null) {
            return false;
        }
        String lower = entryName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".xml") || lower.endsWith(".rels");
    }

    /**
     * Only .rels parts and [Content_Types].xml are searched for media paths. Each mapping replaces
     * the full path and then the bare file name, so a relative target like ../media/image2.png
     * also follows a rename of xl/media/image2.png to xl/media/image1.png.
     */
    private static byte[] rewriteZipXmlReferences(String entryName, byte[] data, Map<String, String> entryRemap,
                                                  boolean needsJpegDefault) {
        if (data == null || data.length == 0) {
            return data;
        }

        String lower = entryName == null ? "" : entryName.toLowerCase(Locale.ROOT);
        boolean mayContainMediaRefs = lower.endsWith(".rels") || "[content_types].xml".equals(lower);
        if (!mayContainMediaRefs && !needsJpegDefault) {
            return data;
        }

        String xml = new String(data, StandardCharsets.UTF_8);
        boolean changed = false;

        if (mayContainMediaRefs && entryRemap != null && !entryRemap.isEmpty()) {
            for (Map.Entry<String, String> item : entryRemap.entrySet()) {
                String oldPath = item.getKey();
                String newPath = item.getValue();
                if (oldPath == null || newPath == null || oldPath.equals(newPath)) {
                    continue;
                }
                String oldFile = oldPath.substring(oldPath.lastIndexOf('/') + 1);
                String newFile = newPath.substring(newPath.lastIndexOf('/') + 1);
                String updated = xml.replace(oldPath, newPath)
                        .replace(oldFile, newFile);
                if (!updated.equals(xml)) {
                    xml = updated;
                    changed = true;
                }
            }
        }

        // When some image became JPEG and no jpg default exists yet, a jpg-to-image/jpeg Default
        // is inserted just before the closing </Types>, so the new .jpg parts still have a content
        // type.
        if ("[content_types].xml".equals(lower) && needsJpegDefault
                && !xml.contains("Extension=\"jpg\"")
                && xml.contains("</Types>")) {
            xml = xml.replace("</Types>", "<Default Extension=\"jpg\" ContentType=\"image/jpeg\"/></Types>");
            changed = true;
        }

        // The original array is returned when nothing changed, which avoids a round trip through a
        // String for parts that need no change.
        return changed ? xml.getBytes(StandardCharsets.UTF_8) : data;
    }

    /**
     * The calculation chain and its rels are always dropped; full recalculation on load is then
     * requested in workbook.xml. The shared strings part is dropped only when no cell references
     * it, and media is dropped when the analysis marked it as a duplicate or orphan.
     */
    private static boolean shouldSkipRedundantEntry(String entryName,
                                                    MediaOptimizationResult mediaOptimization,
                                                    SharedStringOptimizationResult sharedStrings) {
        if (entryName == null) {
            return false;
        }
        String lower = entryName.toLowerCase(Locale.ROOT);
        if ("xl/calcchain.xml".equals(lower) || "xl/_rels/calcchain.xml.rels".equals(lower)) {
            return true;
        }
        if (sharedStrings != null && sharedStrings.removeSharedStrings
                && ("xl/sharedstrings.xml".equals(lower) || "xl/_rels/sharedstrings.xml.rels".equals(lower))) {
            return true;
        }
        return mediaOptimization != null && mediaOptimization.shouldSkip(entryName);
    }

    /**
     * Only [Content_Types].xml, the workbook rels and workbook.xml are patched; every other part
     * is returned as is. Content types lose the Override entries for removed parts, the workbook
     * rels lose their relationships, and workbook.xml is asked to recalculate fully.
     */
    private static byte[] cleanRedundantPackageReferences(String entryName, byte[] data,
                                                          boolean removeSharedStrings,
                                                          boolean removeCalcChain) {
        if (data == null || data.length == 0 || entryName == null) {
            return data;
        }

        String lower = entryName.toLowerCase(Locale.ROOT);
        if (!"[content_types].xml".equals(lower)
                && !"xl/_rels/workbook.xml.rels".equals(lower)
                && !"xl/workbook.xml".equals(lower)) {
            return data;
        }

        String xml = new String(data, StandardCharsets.UTF_8);
        String original = xml;

        if ("[content_types].xml".equals(lower)) {
            if (removeCalcChain) {
                // Removes the self-closing Override whose PartName is /xl/calcChain.xml, matched
                // case-insensitively with either quote style.
                xml = xml.replaceAll("(?is)<Override\\b(?=[^>]*PartName=['\"]/xl/calcChain\\.xml['\"])[^>]*/>", "");
            }
            if (removeSharedStrings) {
                xml = xml.replaceAll("(?is)<Override\\b(?=[^>]*PartName=['\"]/xl/sharedStrings\\.xml['\"])[^>]*/>", "");
            }
            return xml.equals(original) ? data : xml.getBytes(StandardCharsets.UTF_8);
        }

        if ("xl/_rels/workbook.xml.rels".equals(lower)) {
            if (removeCalcChain) {
                xml = removeRelationshipByTargetOrType(xml, "calcChain.xml", "/calcChain");
            }
            if (removeSharedStrings) {
                xml = removeRelationshipByTargetOrType(xml, "sharedStrings.xml", "/sharedStrings");
            }
            return xml.equals(original) ? data : xml.getBytes(StandardCharsets.UTF_8);
        }

        if ("xl/workbook.xml".equals(lower) && removeCalcChain) {
            xml = ensureFullCalculationOnLoad(xml);
            return xml.equals(original) ? data : xml.getBytes(StandardCharsets.UTF_8);
        }

        return data;
    }

    /**
     * Removes every self-closing Relationship whose Target ends with targetFile or whose Type ends
     * with typeSuffix. Both are quoted so dots match literally; for example, a Type ending in
     * /relationships/calcChain matches the suffix /calcChain.
     */
    private static String removeRelationshipByTargetOrType(String xml, String targetFile, String typeSuffix) {
        if (xml == null || xml.isEmpty()) {
            return xml;
        }
        String quotedTarget = Pattern.quote(targetFile);
        String quotedType = Pattern.quote(typeSuffix);
        return xml.replaceAll("(?is)<Relationship\\b(?=[^>]*(?:Target=['\"][^'\"]*" + quotedTarget
                + "['\"]|Type=['\"][^'\"]*" + quotedType + "['\"]))[^>]*/>", "");
    }

    /**
     * If a calcPr tag exists, it sets fullCalcOnLoad and forceFullCalc to 1 on that first tag.
     * Otherwise it inserts a new automatic calcPr just before the closing </workbook>. Without
     * that closing tag the XML is returned unchanged.
     */
    private static String ensureFullCalculationOnLoad(String xml) {
        if (xml == null || xml.isEmpty()) {
            return xml;
        }

        Matcher calcMatcher = Pattern.compile("(?is)<calcPr\\b[^>]*/?>").matcher(xml);
        if (calcMatcher.find()) {
            String calcPr = calcMatcher.group();
            String updated = ensureXmlAttribute(calcPr, "fullCalcOnLoad", "1");
            updated = ensureXmlAttribute(updated, "forceFullCalc", "1");
            if (!updated.equals(calcPr)) {
                return xml.substring(0, calcMatcher.start()) + updated + xml.substring(calcMatcher.end());
            }
            return xml;
        }

        int workbookEnd = xml.lastIndexOf("</workbook>");
        if (workbookEnd < 0) {
            return xml;
        }
        return xml.substring(0, workbookEnd)
                + "<calcPr calcMode=\"auto\" fullCalcOnLoad=\"1\" forceFullCalc=\"1\"/>"
                + xml.substring(workbookEnd);
    }

    /**
     * Replaces the first value of attr, with either quote style, with "value". Otherwise it
     * inserts the attribute before '/>' or '>'. For example, `<calcPr calcId="1"/>` becomes
     * `<calcPr calcId="1" fullCalcOnLoad="1"/>`. The \b before the name keeps forceFullCalc from
     * matching fullCalcOnLoad.
     */
    private static String ensureXmlAttribute(String tag, String attr, String value) {
        Pattern attrPattern = Pattern.compile("(?is)\\b" + Pattern.quote(attr) + "\\s*=\\s*(['\"])(.*?)\\1");
        Matcher matcher = attrPattern.matcher(tag);
        if (matcher.find()) {
            return matcher.replaceFirst(attr + "=\"" + value + "\"");
        }

        int insertAt = tag.endsWith("/>") ? tag.length() - 2 : tag.length() - 1;
        if (insertAt <= 0) {
            return tag;
        }
        return tag.substring(0, insertAt) + " " + attr + "=\"" + value + "\"" + tag.substring(insertAt);
    }

    /**
     * Works only on worksheet parts and only when the shared strings were rebuilt. Each
     * shared-string cell's value is passed through the index map, so with old index 5 mapped to 2
     * the cell gets `<v>2</v>`. Indexes mapped to -1 are left as they are.
     */
    private static byte[] rewriteSharedStringIndexes(String entryName, byte[] data,
                                                     SharedStringOptimizationResult sharedStrings) {
        if (data == null || data.length == 0 || sharedStrings == null
                || !sharedStrings.hasIndexMap() || !isWorksheetXmlEntry(entryName)) {
            return data;
        }

        String xml = new String(data, StandardCharsets.UTF_8);
        Matcher cellMatcher = SHARED_STRING_CELL_PATTERN.matcher(xml);
        StringBuffer rewrittenXml = new StringBuffer();
        boolean changed = false;

        while (cellMatcher.find()) {
            String cellXml = cellMatcher.group();
            Matcher valueMatcher = CELL_VALUE_PATTERN.matcher(cellXml);
            String rewrittenCell = cellXml;
            if (valueMatcher.find()) {
                int oldIndex = parseNonNegativeInt(valueMatcher.group(1), -1);
                int newIndex = sharedStrings.mapIndex(oldIndex);
                if (newIndex >= 0 && newIndex != oldIndex) {
                    rewrittenCell = valueMatcher.replaceFirst("<v>" + newIndex + "</v>");
                    changed = true;
                }
            }
            // quoteReplacement keeps '$' and '\' inside cell XML from being read as group
            // references by appendReplacement.
            cellMatcher.appendReplacement(rewrittenXml, Matcher.quoteReplacement(rewrittenCell));
        }
        cellMatcher.appendTail(rewrittenXml);

        return changed ? rewrittenXml.toString().getBytes(StandardCharsets.UTF_8) : data;
    }

    /**
     * For example, xl/worksheets/sheet1.xml qualifies, while xl/worksheets/_rels/sheet1.xml.rels
     * does not.
     */
    private static boolean isWorksheetXmlEntry(String entryName) {
        if (entryName == null) {
            return false;
        }
        String lower = entryName.toLowerCase(Locale.ROOT);
        return lower.startsWith("xl/worksheets/") && lower.endsWith(".xml") && !lower.contains("/_rels/");
    }

    /**
     * The shared strings part is looked up by its exact name. With no shared-string cells
     * anywhere, the whole part is marked for removal. Otherwise each used string gets a new index
     * in first-seen order, duplicates by serialized markup share one index, and unused ones map to
     * -1. For example, strings [A, B, A, C] used at {0, 2, 3} map to [0, -1, 0, 1].
     */
    private static SharedStringOptimizationResult optimizeSharedStrings(ZipFile zipFile) {
        SharedStringOptimizationResult result = new SharedStringOptimizationResult();
        try {
            ZipEntry sharedStringsEntry = zipFile.getEntry("xl/sharedStrings.xml");
            if (sharedStringsEntry == null) {
                return result;
            }

            SharedStringUsage usage = collectSharedStringUsage(zipFile);
            byte[] original = readAllBytes(zipFile.getInputStream(sharedStringsEntry));
            if (usage.totalReferences == 0) {
                result.removeSharedStrings = true;
                result.bytesSaved = original.length;
                return result;
            }

            DocumentBuilder builder = newSecureDocumentBuilder();
            Document sourceDocument = builder.parse(new ByteArrayInputStream(original));
            Element sourceRoot = sourceDocument.getDocumentElement();
            NodeList stringNodes = getSharedStringNodes(sourceRoot);
            // A table with no si elements is left as it is, and the result carries no index map.
            if (stringNodes == null || stringNodes.getLength() == 0) {
                return result;
            }

            int stringCount = stringNodes.getLength();
            int[] indexMap = new int[stringCount];
            Arrays.fill(indexMap, -1);

            Map<String, Integer> uniqueByContent = new LinkedHashMap<>();
            List<Node> uniqueNodes = new ArrayList<>();
            int unusedCount = 0;
            int duplicateCount = 0;

            for (int i = 0; i < stringCount; i++) {
                if (!usage.usedIndexes.contains(i)) {
                    unusedCount++;
                    continue;
                }

                Node stringNode = stringNodes.item(i);
                String key = serializeXmlNode(stringNode);
                Integer newIndex = uniqueByContent.get(key);
                if (newIndex == null) {
                    newIndex = uniqueNodes.size();
                    uniqueByContent.put(key, newIndex);
                    uniqueNodes.add(stringNode);
                } else {
                    duplicateCount++;
                }
                indexMap[i] = newIndex;
            }

            // When every string is used and unique, the result has no index map, so worksheets and
            // the shared strings part are copied unchanged.
            if (unusedCount == 0 && duplicateCount == 0) {
                return result;
            }

            Document targetDocument = builder.newDocument();
            // A shallow clone keeps the root element's attributes and namespace declarations
            // without its children. Only the kept strings are appended below it.
            Element targetRoot = (Element) targetDocument.importNode(sourceRoot.cloneNode(false), false);
            // count is the total number of shared-string cell references, repeats included, while
            // uniqueCount is the number of entries kept.
            targetRoot.setAttribute("count", String.valueOf(usage.totalReferences));
            targetRoot.setAttribute("uniqueCount", String.valueOf(uniqueNodes.size()));
            targetDocument.appendChild(targetRoot);

            for (Node node : uniqueNodes) {
                targetRoot.appendChild(targetDocument.importNode(node, true));
            }

            byte[] optimized = serializeXmlDocument(targetDocument);
            result.optimizedBytes = optimized;
            result.indexMap = indexMap;
            result.originalCount = stringCount;
            result.optimizedCount = uniqueNodes.size();
            result.unusedCount = unusedCount;
            result.duplicateCount = duplicateCount;
            // Clamped at zero, since re-serialising can make the part slightly larger even after
            // removing entries.
            result.bytesSaved = Math.max(0, original.length - optimized.length);
            return result;
        } catch (Exception e) {
            logger.warn("共享字符串优化失败，继续执行其它压缩步骤", e);
            return new SharedStringOptimizationResult();
        }
    }

    /**
     * Scans every worksheet part for shared-string cells. usedIndexes holds each distinct index,
     * and totalReferences counts every occurrence. Non-numeric or negative values are ignored.
     */
    private static SharedStringUsage collectSharedStringUsage(ZipFile zipFile) throws IOException {
        SharedStringUsage usage = new SharedStringUsage();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || !isWorksheetXmlEntry(entry.getName())) {
                continue;
            }

            String xml = new String(readAllBytes(zipFile.getInputStream(entry)), StandardCharsets.UTF_8);
            Matcher cellMatcher = SHARED_STRING_CELL_PATTERN.matcher(xml);
            while (cellMatcher.find()) {
                Matcher valueMatcher = CELL_VALUE_PATTERN.matcher(cellMatcher.group());
                if (valueMatcher.find()) {
                    int index = parseNonNegativeInt(valueMatcher.group(1), -1);
                    if (index >= 0) {
                        usage.add(index);
                    }
                }
            }
        }
        return usage;
    }

    private static NodeList getSharedStringNodes(Element root) {
        // A namespace-aware lookup with a wildcard namespace finds si in the usual spreadsheet
        // namespace. The plain tag-name lookup is used when that finds nothing.
        NodeList nodes = root.getElementsByTagNameNS("*", "si");
        if (nodes == null || nodes.getLength() == 0) {
            nodes = root.getElementsByTagName("si");
        }
        return nodes;
    }

    /**
     * The parser is namespace-aware, as getSharedStringNodes needs. DOCTYPE declarations are
     * rejected and external entities are turned off, each through a setter that skips features the
     * JAXP implementation lacks.
     */
    private static DocumentBuilder newSecureDocumentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        setXmlFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        setXmlFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setXmlFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    private static void setXmlFeature(DocumentBuilderFactory factory, String feature, boolean enabled) {
        try {
            factory.setFeature(feature, enabled);
        } catch (Exception ignored) {
            // Some JAXP implementations do not support every feature; unsupported ones are skipped.
        }
    }

    /**
     * The serialized markup serves as the deduplication key, so two si entries are merged only
     * when their markup is identical, rich-text runs included. A new transformer is created on
     * each call.
     */
    private static String serializeXmlNode(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            transformer.transform(new DOMSource(node), new StreamResult(bos));
            return bos.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Serializes the rebuilt table without an XML declaration or added indentation.
     */
    private static byte[] serializeXmlDocument(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            transformer.transform(new DOMSource(document), new StreamResult(bos));
            return bos.toByteArray();
        }
    }

    /**
     * For example, "7" gives 7, while "-3", "abc", null and values beyond the int range all return
     * the fallback.
     */
    private static int parseNonNegativeInt(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value == null ? "" : value.trim());
            return parsed >= 0 ? parsed : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Hashes every raster image under xl/media, then finds which ones relationships reference.
     * Among referenced images, identical size and SHA-256 pairs map to the first one in ZIP order
     * and are skipped. Images that are neither referenced nor a canonical copy are also skipped as
     * orphans. If no image is referenced at all, nothing is dropped.
     */
    private static MediaOptimizationResult analyzeMediaRedundancy(ZipFile zipFile) {
        MediaOptimizationResult result = new MediaOptimizationResult();
        try {
            Map<String, MediaEntryInfo> mediaEntries = new LinkedHashMap<>();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !isMediaImageEntry(entry.getName())) {
                    continue;
                }

                byte[] data = readAllBytes(zipFile.getInputStream(entry));
                mediaEntries.put(entry.getName(), new MediaEntryInfo(entry.getName(), data.length, sha256Hex(data)));
            }

            if (mediaEntries.isEmpty()) {
                return result;
            }

            Set<String> referencedMedia = collectReferencedMediaEntries(zipFile, mediaEntries.keySet());
            // An empty reference set returns an empty result instead of marking every image as an
            // orphan.
            if (referencedMedia.isEmpty()) {
                return result;
            }

            Map<String, String> firstEntryByHash = new HashMap<>();
            for (MediaEntryInfo info : mediaEntries.values()) {
                if (!referencedMedia.contains(info.entryName)) {
                    continue;
                }
                // The key joins size and hash, so two images merge only when both agree. For
                // example, if image1 and image3 are byte-identical and both referenced, image3 is
                // remapped to image1 and its size counts as saved.
                String key = info.size + ":" + info.sha256;
                String canonical = firstEntryByHash.get(key);
                if (canonical == null) {
                    firstEntryByHash.put(key, info.entryName);
                } else {
                    result.entryRemap.put(info.entryName, canonical);
                    result.entriesToSkip.add(info.entryName);
                    result.duplicateMediaBytesSaved += info.size;
                }
            }

            // The set of images still in use after deduplication: every referenced name is mapped
            // through the remap, so duplicates resolve to their canonical copy.
            Set<String> effectivelyUsed = new HashSet<>();
            for (String entryName : referencedMedia) {
                effectivelyUsed.add(result.entryRemap.getOrDefault(entryName, entryName));
            }

            for (MediaEntryInfo info : mediaEntries.values()) {
                if (result.entriesToSkip.contains(info.entryName) || effectivelyUsed.contains(info.entryName)) {
                    continue;
                }
                result.entriesToSkip.add(info.entryName);
                result.orphanMediaBytesSaved += info.size;
            }

            return result;
        } catch (Exception e) {
            logger.warn("媒体冗余分析失败，继续执行图片压缩", e);
            return new MediaOptimizationResult();
        }
    }

    /**
     * Reads every .rels part and keeps targets containing media/. Each target is resolved against
     * its source part, and only paths that exactly match an existing media entry name are counted.
     */
    private static Set<String> collectReferencedMediaEntries(ZipFile zipFile, Set<String> mediaEntryNames) throws IOException {
        if (mediaEntryNames == null || mediaEntryNames.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> referenced = new HashSet<>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || !entry.getName().toLowerCase(Locale.ROOT).endsWith(".rels")) {
                continue;
            }

            String xml = new String(readAllBytes(zipFile.getInputStream(entry)), StandardCharsets.UTF_8);
            Matcher targetMatcher = RELATIONSHIP_TARGET_PATTERN.matcher(xml);
            while (targetMatcher.find()) {
                String target = targetMatcher.group(2);
                if (target == null || !target.toLowerCase(Locale.ROOT).contains("media/")) {
                    continue;
                }
                String resolved = resolveRelationshipTarget(entry.getName(), target);
                if (mediaEntryNames.contains(resolved)) {
                    referenced.add(resolved);
                }
            }
        }
        return referenced;
    }

    /**
     * Strips any fragment and query. Targets with a URI scheme are treated as external and return
     * null. A leading slash means the package root, and anything else is relative to the source
     * part's directory. For example, ../media/image1.png from xl/drawings/_rels/drawing1.xml.rels
     * resolves to xl/media/image1.png.
     */
    private static String resolveRelationshipTarget(String relsEntryName, String target) {
        if (target == null || target.isBlank()) {
            return null;
        }

        String normalizedTarget = target.replace('\\', '/');
        int fragmentIndex = normalizedTarget.indexOf('#');
        if (fragmentIndex >= 0) {
            normalizedTarget = normalizedTarget.substring(0, fragmentIndex);
        }
        int queryIndex = normalizedTarget.indexOf('?');
        if (queryIndex >= 0) {
            normalizedTarget = normalizedTarget.substring(0, queryIndex);
        }

        if (Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:").matcher(normalizedTarget).find()) {
            return null;
        }
        if (normalizedTarget.startsWith("/")) {
            return normalizeZipPath(normalizedTarget.substring(1));
        }

        String baseDir = getRelationshipSourceDirectory(relsEntryName);
        return normalizeZipPath((baseDir.isEmpty() ? "" : baseDir + "/") + normalizedTarget);
    }

    /**
     * Returns the folder of the part the rels file describes, taken as the text before /_rels/.
     * For example, xl/drawings/_rels/drawing1.xml.rels gives xl/drawings.
     */
    private static String getRelationshipSourceDirectory(String relsEntryName) {
        if (relsEntryName == null || relsEntryName.isBlank()) {
            return "";
        }
        String normalized = relsEntryName.replace('\\', '/');
        int relsIndex = normalized.indexOf("/_rels/");
        if (relsIndex >= 0) {
            return normalized.substring(0, relsIndex);
        }
        int slashIndex = normalized.lastIndexOf('/');
        return slashIndex >= 0 ? normalized.substring(0, slashIndex) : "";
    }

    /**
     * Collapses repeated slashes, drops '.' segments and lets '..' remove the previous segment,
     * never going above the root. For example, xl/drawings/../media/./image1.png becomes
     * xl/media/image1.png.
     */
    private static String normalizeZipPath(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String part : path.replace('\\', '/').split("/+")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
                continue;
            }
            parts.add(part);
        }
        return String.join("/", parts);
    }

    /**
     * Returns the digest as 64 lowercase hex characters, two per byte.
     */
    private static String sha256Hex(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(data);
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Starts from duplicate-to-canonical links, then adds each recompressed image's new name, then
     * points duplicates at the new name of their canonical copy. For example, if image3 is a
     * duplicate of image1 and image1 became image1.jpg, both names end up mapped to
     * xl/media/image1.jpg.
     */
    private static Map<String, String> buildFinalMediaEntryRemap(MediaOptimizationResult mediaOptimization,
                                                                 Map<String, CompressedMedia> compressedMediaMap) {
        Map<String, String> remap = new HashMap<>();
        if (mediaOptimization != null) {
            remap.putAll(mediaOptimization.entryRemap);
        }
        if (compressedMediaMap != null) {
            for (Map.Entry<String, CompressedMedia> item : compressedMediaMap.entrySet()) {
                CompressedMedia compressed = item.getValue();
                if (compressed != null && compressed.entryName != null) {
                    remap.put(item.getKey(), compressed.entryName);
                }
            }
            if (mediaOptimization != null) {
                for (Map.Entry<String, String> item : mediaOptimization.entryRemap.entrySet()) {
                    CompressedMedia compressedCanonical = compressedMediaMap.get(item.getValue());
                    if (compressedCanonical != null && compressedCanonical.entryName != null) {
                        remap.put(item.getKey(), compressedCanonical.entryName);
                    }
                }
            }
        }
        return remap;
    }

    /**
     * True when any kept image ended up as JPEG, which is when [Content_Types].xml needs a jpg
     * default.
     */
    private static boolean needsJpegDefault(Map<String, CompressedMedia> compressedMediaMap) {
        if (compressedMediaMap == null || compressedMediaMap.isEmpty()) {
            return false;
        }
        for (CompressedMedia compressed : compressedMediaMap.values()) {
            if (compressed != null && ("jpg".equals(compressed.extension) || "jpeg".equals(compressed.extension))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies in 8 KB chunks and always closes the given stream, even on failure.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) {
                bos.write(buf, 0, r);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Recreates each existing row at the same row number and height, and each existing cell at the
     * same column and type. Only the row height, cell type and value are carried over.
     */
    private static void copySheetData(Sheet srcSheet, Sheet destSheet) {
        for (Row srcRow : srcSheet) {
            Row destRow = destSheet.createRow(srcRow.getRowNum());
            destRow.setHeight(srcRow.getHeight());
            for (Cell srcCell : srcRow) {
                Cell destCell = destRow.createCell(srcCell.getColumnIndex(), srcCell.getCellType());
                copyCellValue(srcCell, destCell);
            }
        }
    }

    /**
     * Formulas are copied as formula text, not as cached results. Error cells and other types keep
     * whatever the new cell was created with.
     */
    private static void copyCellValue(Cell src, Cell dst) {
        if (src == null || dst == null) return;
        switch (src.getCellType()) {
            case STRING:
                dst.setCellValue(src.getStringCellValue());
                break;
            case NUMERIC:
                dst.setCellValue(src.getNumericCellValue());
                break;
            case BOOLEAN:
                dst.setCellValue(src.getBooleanCellValue());
                break;
            case FORMULA:
                dst.setCellFormula(src.getCellFormula());
                break;
            case BLANK:
                dst.setBlank();
                break;
            default:
                break;
        }
    }

    /**
     * Uses powers of 1024 and two decimals. For example, 1536 bytes gives floor(log(1536) /
     * log(1024)) = 1, so the result is 1.50 KB. Zero is handled first because log(0) is undefined.
     */
    private static String formatFileSize(long bytes) {
        if (bytes == 0) return "0 B";
        long k = 1024;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int i = (int) Math.floor(Math.log(bytes) / Math.log(k));
        return String.format("%.2f %s", bytes / Math.pow(k, i), units[i]);
    }

    /**
     * The extension is replaced only after a dot beyond the first character, so a name like
     * .hidden becomes .hidden.xlsx.
     */
    private static File forceXlsxOutputFile(File outputFile) {
        String name = outputFile.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String base = name.substring(0, dot);
            return new File(outputFile.getParentFile(), base + ".xlsx");
        }
        return new File(outputFile.getParentFile(), name + ".xlsx");
    }

    /**
     * Copies the summary author, title, subject, keywords and comments into the new core
     * properties, then each sheet in order with its values, merged regions and column widths, then
     * the pictures. Sheets are created in the same order, so index i refers to the same sheet in
     * both workbooks.
     */
    private static void convertXlsToXlsx(File xlsFile, File xlsxFile) throws Exception {
        System.out.println("[DEBUG] convertXlsToXlsx: 开始转换 " + xlsFile.getName() + " -> " + xlsxFile.getName());
        logger.info("convertXlsToXlsx: 开始转换 {} -> {}", xlsFile.getName(), xlsxFile.getName());
        try (FileInputStream is = new FileInputStream(xlsFile);
             Workbook hssf = WorkbookFactory.create(is);
             XSSFWorkbook xssf = new XSSFWorkbook()) {

            if (hssf instanceof HSSFWorkbook h) {
                System.out.println("[DEBUG] 检测到 HSSFWorkbook");
                // The summary properties are only read here and copied across to the new workbook.
                h.createInformationProperties();
                SummaryInformation si = h.getSummaryInformation();
                if (si != null) {
                    POIXMLProperties.CoreProperties core = xssf.getProperties().getCoreProperties();
                    if (si.getAuthor() != null) core.setCreator(si.getAuthor());
                    if (si.getTitle() != null) core.setTitle(si.getTitle());
                    if (si.getSubject() != null) core.setSubjectProperty(si.getSubject());
                    if (si.getKeywords() != null) core.setKeywords(si.getKeywords());
                    if (si.getComments() != null) core.setDescription(si.getComments());
                }
                for (int i = 0; i < hssf.getNumberOfSheets(); i++) {
                    Sheet srcSheet = hssf.getSheetAt(i);
                    XSSFSheet destSheet = xssf.createSheet(srcSheet.getSheetName());
                    copySheetData(srcSheet, destSheet);
                    copyMergedRegions(srcSheet, destSheet);
                    copyColumnWidths(srcSheet, destSheet);
                }

                // 复制图片
                System.out.println("[DEBUG] 开始复制图片");
                logger.info("开始复制图片，workbook类型: {}", h.getClass().getName());
                // This picture list is used only for logging; the copying itself happens in the
                // call below.
                List<HSSFPictureData> pictures = h.getAllPictures();
                System.out.println("[DEBUG] HSSFWorkbook 中的图片数量: " + (pictures != null ? pictures.size() : "null"));
                logger.info("HSSFWorkbook 中的图片数量: {}", pictures != null ? pictures.size() : "null");
                copyImagesFromHssfToXssf(h, xssf);
            }

            try (FileOutputStream os = new FileOutputStream(xlsxFile)) {
                xssf.write(os);
            }
        }
    }

    /**
     * 从 HSSFWorkbook 复制图片到 XSSFWorkbook
     */
    private static void copyImagesFromHssfToXssf(HSSFWorkbook hssf, XSSFWorkbook xssf) {
        // First registers every picture's bytes in the new workbook and records old list position
        // to new picture index. Then it recreates each picture shape on the matching sheet with a
        // converted anchor. Any exception is logged and swallowed, so conversion still writes a
        // workbook, possibly with fewer pictures.
        System.out.println("[DEBUG] copyImagesFromHssfToXssf 被调用");
        try {
            System.out.println("[DEBUG] 开始复制图片，workbook类型: " + hssf.getClass().getName());
            logger.info("开始复制图片，workbook类型: {}", hssf.getClass().getName());

            // 遍历所有图片并收集
            List<HSSFPictureData> allPictures = new ArrayList<>();
            Map<Integer, HSSFPictureData> pictureDataMap = new HashMap<>();

            // 方法1：通过 HSSFWorkbook.getAllPictures() 获取
            List<HSSFPictureData> pictures = hssf.getAllPictures();
            logger.info("通过 getAllPictures 获取到的图片数量: {}", pictures != null ? pictures.size() : "null");
            if (pictures != null && !pictures.isEmpty()) {
                // Position i in this list becomes the old index that the anchor pass later looks
                // up.
                for (int i = 0; i < pictures.size(); i++) {
                    allPictures.add(pictures.get(i));
                    // 建立索引映射
                    pictureDataMap.put(i, pictures.get(i));
                }
            }

            // 方法2：如果方法1没有找到图片，尝试从每个 sheet 中获取
            if (allPictures.isEmpty()) {
                logger.info("从每个 sheet 中获取图片...");
                for (int sheetIdx = 0; sheetIdx < hssf.getNumberOfSheets(); sheetIdx++) {
                    HSSFSheet sheet = hssf.getSheetAt(sheetIdx);
                    HSSFPatriarch patriarch = sheet.getDrawingPatriarch();
                    if (patriarch != null) {
                        logger.info("Sheet {} 中找到 DrawingPatriarch", sheet.getSheetName());
                        for (HSSFShape shape : patriarch.getChildren()) {
                            if (shape instanceof HSSFPicture pic) {
                                HSSFPictureData picData = pic.getPictureData();
                                if (picData != null) {
                                    logger.info("  找到图片: index={}, type={}, size={}",
                                            pic.getPictureIndex(), picData.getMimeType(), picData.getData().length);
                                    // When pictures are gathered per sheet, each picture index is
                                    // recorded once, so a picture used on several sheets is added
                                    // only once.
                                    if (!pictureDataMap.containsKey(pic.getPictureIndex())) {
                                        pictureDataMap.put(pic.getPictureIndex(), picData);
                                        allPictures.add(picData);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (allPictures.isEmpty()) {
                logger.warn("未找到任何图片！");
                return;
            }

            logger.info("总共找到 {} 张图片，开始复制到 XSSFWorkbook", allPictures.size());

            // 复制图片到 XSSFWorkbook
            Map<Integer, Integer> pictureIndexMap = new HashMap<>(); // 旧索引 -> 新索引
            for (int i = 0; i < allPictures.size(); i++) {
                HSSFPictureData picture = allPictures.get(i);
                byte[] data = picture.getData();
                if (data != null && data.length > 0) {
                    // The type comes from the MIME string. Unrecognised MIME strings are checked
                    // again for the four raster types, and PNG is used when none matches.
                    int pictureType = getPictureType(picture.getMimeType());
                    // 如果 getPictureType 返回 -1，从 mimeType 中推断
                    if (pictureType < 0) {
                        String mime = picture.getMimeType();
                        if (mime != null) {
                            if (mime.contains("png")) pictureType = Workbook.PICTURE_TYPE_PNG;
                            else if (mime.contains("jpeg") || mime.contains("jpg")) pictureType = Workbook.PICTURE_TYPE_JPEG;
                            else if (mime.contains("gif")) pictureType = XSSFWorkbook.PICTURE_TYPE_GIF;
                            else if (mime.contains("bmp")) pictureType = XSSFWorkbook.PICTURE_TYPE_BMP;
                        }
                    }
                    // 默认使用 PNG
                    if (pictureType < 0) pictureType = Workbook.PICTURE_TYPE_PNG;

                    // addPicture stores the bytes once in the package and returns the index that
                    // createPicture expects.
                    int newIndex = xssf.addPicture(data, pictureType);
                    pictureIndexMap.put(i, newIndex);
                }
            }

            // 复制每个 sheet 的图片
            for (int i = 0; i < hssf.getNumberOfSheets(); i++) {
                HSSFSheet hssfSheet = hssf.getSheetAt(i);
                XSSFSheet xssfSheet = xssf.getSheetAt(i);
                HSSFPatriarch patriarch = hssfSheet.getDrawingPatriarch();
                System.out.println("[DEBUG] Sheet " + i + " (" + hssfSheet.getSheetName() + ") 的 patriarch: " + (patriarch == null ? "null" : "存在"));
                logger.info("Sheet {} 的 patriarch: {}", hssfSheet.getSheetName(), patriarch == null ? "null" : "存在");
                if (patriarch != null) {
                    // A drawing is created only on sheets whose source sheet has one, so sheets
                    // without pictures get no empty drawing part.
                    XSSFDrawing drawing = xssfSheet.createDrawingPatriarch();
                    System.out.println("[DEBUG] patriarch.getChildren() 数量: " + patriarch.getChildren().size());
                    logger.info("patriarch 中的 shape 数量: {}", patriarch.getChildren().size());
                    for (HSSFShape shape : patriarch.getChildren()) {
                        System.out.println("[DEBUG] Shape 类型: " + shape.getClass().getName());
                        logger.info("Shape 类型: {}", shape.getClass().getName());
                        if (shape instanceof HSSFPicture hssfPicture) {
                            // POI 内部使用从1开始的索引，需要减1获取正确的图片索引
                            int pictureIdx = hssfPicture.getPictureIndex() - 1;
                            // For example, a picture index of 1 looks up list position 0. Shapes
                            // with no registered data, or with an index outside the map, are
                            // skipped.
                            Integer newPictureIndex = pictureIndexMap.get(pictureIdx);
                            System.out.println("[DEBUG] hssfPicture.getPictureIndex(): " + hssfPicture.getPictureIndex() + ", 使用索引: " + pictureIdx + ", newPictureIndex: " + newPictureIndex);
                            logger.info("hssfPicture.getPictureIndex()：{}，使用索引：{}，newPictureIndex：{}",
                                    hssfPicture.getPictureIndex(), pictureIdx, newPictureIndex);
                            if (newPictureIndex == null) {
                                continue;
                            }

                            XSSFClientAnchor anchor = convertAnchor(hssfPicture.getAnchor());
                            System.out.println("[DEBUG] 转换后的 anchor: " + (anchor == null ? "null" : "存在"));
                            logger.info("转换后的 anchor: {}", anchor == null ? "null" : "存在");
                            if (anchor != null) {
                                // A null anchor, from an anchor type that cannot be converted,
                                // leaves this picture out.
                                drawing.createPicture(anchor, newPictureIndex);
                                System.out.println("[DEBUG] 成功创建 XSSFPicture");
                                logger.info("成功创建 XSSFPicture");
                            }
                        }
                    }
                }
            }

            logger.info("图片复制完成，共复制 {} 张图片", allPictures.size());
        } catch (Exception e) {
            logger.error("复制图片时发生错误", e);
        }
    }

    /**
     * 获取图片类型常量
     */
    private static int getPictureType(String mimeType) {
        // Checks run in a fixed order, JPEG before PNG, then GIF, BMP, EMF, WMF and PICT. It
        // returns -1 for null or unknown values, and lowercasing uses the default locale.
        if (mimeType == null) return -1;
        mimeType = mimeType.toLowerCase();
        if (mimeType.contains("jpeg") || mimeType.contains("jpg")) return Workbook.PICTURE_TYPE_JPEG;
        if (mimeType.contains("png")) return Workbook.PICTURE_TYPE_PNG;
        if (mimeType.contains("gif")) return XSSFWorkbook.PICTURE_TYPE_GIF;
        if (mimeType.contains("bmp")) return XSSFWorkbook.PICTURE_TYPE_BMP;
        if (mimeType.contains("emf")) return Workbook.PICTURE_TYPE_EMF;
        if (mimeType.contains("wmf")) return Workbook.PICTURE_TYPE_WMF;
        if (mimeType.contains("pict")) return Workbook.PICTURE_TYPE_PICT;
        return -1;
    }

    /**
     * 转换 HSSF Anchor 到 XSSF Anchor
     */
    private static XSSFClientAnchor convertAnchor(HSSFAnchor hssfAnchor) {
        // Client anchors are copied field for field, including the anchor type. Child anchors
        // carry only offsets, so their cell corners are all set to 0. Any other anchor type, or a
        // conversion error, returns null.
        if (hssfAnchor == null) {
            return null;
        }
        try {
            if (hssfAnchor instanceof HSSFClientAnchor hssfClientAnchor) {
                XSSFClientAnchor anchor = new XSSFClientAnchor(
                    hssfClientAnchor.getDx1(),
                    hssfClientAnchor.getDy1(),
                    hssfClientAnchor.getDx2(),
                    hssfClientAnchor.getDy2(),
                    hssfClientAnchor.getCol1(),
                    hssfClientAnchor.getRow1(),
                    hssfClientAnchor.getCol2(),
                    hssfClientAnchor.getRow2()
                );
                anchor.setAnchorType(hssfClientAnchor.getAnchorType());
                return anchor;
            } if (hssfAnchor instanceof HSSFChildAnchor childAnchor) {
                XSSFClientAnchor anchor = new XSSFClientAnchor(
                    childAnchor.getDx1(),
                    childAnchor.getDy1(),
                    childAnchor.getDx2(),
                    childAnchor.getDy2(),
                    0, 0, 0, 0
                );
                return anchor;
            }
        } catch (Exception e) {
            logger.error("转换锚点失败", e);
        }
        return null;
    }

    private static void copyMergedRegions(Sheet srcSheet, Sheet destSheet) {
        // Each merged range object is passed straight to the destination sheet in source order.
        for (int i = 0; i < srcSheet.getNumMergedRegions(); i++) {
            CellRangeAddress merged = srcSheet.getMergedRegion(i);
            destSheet.addMergedRegion(merged);
        }
    }

    private static void copyColumnWidths(Sheet srcSheet, Sheet destSheet) {
        // 计算源文件中使用到的最大列索引
        int maxCol = -1;
        // getLastCellNum is one past the last cell index, so maxCol is the highest such value over
        // all rows. For example, if the widest row ends at index 4, maxCol is 5.
        for (int r = srcSheet.getFirstRowNum(); r <= srcSheet.getLastRowNum(); r++) {
            Row row = srcSheet.getRow(r);
            if (row != null) {
                int lastCell = row.getLastCellNum();
                if (lastCell > maxCol) maxCol = lastCell;
            }
        }

        // 如果找不到使用到的列，至少复制默认列宽
        if (maxCol < 0) {
            if (srcSheet.getDefaultColumnWidth() != destSheet.getDefaultColumnWidth()) {
                destSheet.setDefaultColumnWidth(srcSheet.getDefaultColumnWidth());
            }
            return;
        }

        // The loop includes maxCol, so with maxCol 5 the widths of columns 0 to 5 are copied, each
        // read from the source whether or not it was set explicitly.
        for (int i = 0; i <= maxCol; i++) {
            int width = srcSheet.getColumnWidth(i);
            destSheet.setColumnWidth(i, width);
        }

        // 复制默认列宽（这对于未配置特定列宽的列生效）
        if (srcSheet.getDefaultColumnWidth() != destSheet.getDefaultColumnWidth()) {
            destSheet.setDefaultColumnWidth(srcSheet.getDefaultColumnWidth());
        }
    }

    /**
     * Runs five Thumbnailator encodes from mild to strong and keeps the smallest. It returns that
     * result only when it is smaller than the input, otherwise null. mimeType must not be null
     * because it chooses between png and jpeg output. For example, q = 0.9 gives a first try at
     * scale 0.8 and quality 0.9, and q = 0.2 at scale 0.3 and quality 0.2.
     */
    private static byte[] compressImageBytes(byte[] data, String mimeType, float quality) {
        // 参数规范化
        float q = Math.max(0.1f, Math.min(quality, 1.0f));
        // 将质量映射为缩放比例的初值（避免完全不压缩）
        float baseScale = Math.max(0.3f, Math.min(0.8f, q));

        // 候选压缩配置（从温和到激进）
        float[] scales = {baseScale, 0.6f, 0.5f, 0.4f, 0.3f};
        // The first quality follows the caller's setting with a floor of 0.2, and the later ones
        // step down from 0.6 to 0.3 alongside the scales.
        float[] qualities = {Math.max(0.2f, q), 0.6f, 0.5f, 0.4f, 0.3f};

        try {
            byte[] best = null;
            int bestSize = Integer.MAX_VALUE;

            for (int i = 0; i < scales.length; i++) {
                try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
                     ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

                    Thumbnails.of(bis)
                            .scale(scales[i])
                            .outputQuality(qualities[i])
                            .outputFormat(mimeType.contains("png") ? "png" : "jpeg")
                            .toOutputStream(bos);

                    byte[] newData = bos.toByteArray();
                    if (newData.length < bestSize) {
                        best = newData;
                        bestSize = newData.length;
                    }
                } catch (Exception e) {
                    // 单次失败不影响其它尝试
                    logger.warn("图片压缩尝试失败 (scale={}, quality={})", scales[i], qualities[i], e);
                }
            }

            // 仅当压缩结果更小且体积确实缩小时返回；否则返回null（使用原始数据）
            if (best != null && best.length < data.length) {
                logger.info("图片压缩成功：原始 {} -> 压缩后 {}，压缩率：{}%",
                        formatFileSize(data.length),
                        formatFileSize(best.length),
                        String.format(Locale.ROOT, "%.2f", (1 - (double) best.length / data.length) * 100));
                return best;
            } else {
                logger.warn("图片压缩未能减小体积，保留原始数据");
                return null;
            }
        } catch (Exception e) {
            logger.error("图片压缩失败", e);
            return null;
        }
    }

    /**
     * Holds one recompressed image. The extension is stored in lowercase and defaults to jpg.
     * entryName stays null until repacking assigns the final ZIP name.
     */
    private static class CompressedMedia {
        byte[] bytes;
        String extension;
        String entryName;

        private CompressedMedia(byte[] bytes, String extension) {
            this.bytes = bytes;
            this.extension = extension == null ? "jpg" : extension.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Size and SHA-256 hex of one media entry, used together as the deduplication key.
     */
    private static class MediaEntryInfo {
        String entryName;
        long size;
        String sha256;

        private MediaEntryInfo(String entryName, long size, String sha256) {
            this.entryName = entryName;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * entryRemap maps each duplicate to its canonical entry. entriesToSkip holds both duplicates
     * and orphans. The two byte counters add up the sizes of what is dropped.
     */
    private static class MediaOptimizationResult {
        Map<String, String> entryRemap = new HashMap<>();
        Set<String> entriesToSkip = new HashSet<>();
        long duplicateMediaBytesSaved;
        long orphanMediaBytesSaved;

        private boolean shouldSkip(String entryName) {
            return entryName != null && entriesToSkip.contains(entryName);
        }
    }

    /**
     * Records one reference per call, so repeated indexes raise totalReferences but not the size
     * of the set.
     */
    private static class SharedStringUsage {
        Set<Integer> usedIndexes = new HashSet<>();
        long totalReferences;

        private void add(int index) {
            usedIndexes.add(index);
            totalReferences++;
        }
    }

    /**
     * removeSharedStrings is set when no cell uses the table. optimizedBytes and indexMap are set
     * only when the table was rebuilt. The counts describe that rebuild.
     */
    private static class SharedStringOptimizationResult {
        byte[] optimizedBytes;
        int[] indexMap;
        boolean removeSharedStrings;
        long bytesSaved;
        int originalCount;
        int optimizedCount;
        int unusedCount;
        int duplicateCount;

        private boolean hasIndexMap() {
            return indexMap != null && indexMap.length > 0;
        }

        /**
         * Indexes outside the map are returned unchanged, and indexes of unused strings return -1.
         */
        private int mapIndex(int oldIndex) {
            if (oldIndex < 0 || indexMap == null || oldIndex >= indexMap.length) {
                return oldIndex;
            }
            return indexMap[oldIndex];
        }
    }

    /**
     * Counts of trailing rows and cells removed by trimming. Any non-zero count means the trimmed
     * copy is used.
     */
    private static class ContentOptimizeResult {
        long trailingRowsRemoved;
        long trailingCellsRemoved;

        private boolean hasChanges() {
            return trailingRowsRemoved > 0 || trailingCellsRemoved > 0;
        }

        @Override
        public String toString() {
            // This text is what the compression log line prints for content optimisation.
            return "trailingRowsRemoved=" + trailingRowsRemoved + ", trailingCellsRemoved=" + trailingCellsRemoved;
        }
    }

    /**
     * Per-run tallies of attempted images and of bytes saved by image recompression, media
     * deduplication, orphan removal, shared string rebuilding and calcChain removal.
     */
    private static class CompressResult {
        long imageCount;
        long imageBytesSaved;
        long duplicateMediaBytesSaved;
        long orphanMediaBytesSaved;
        long sharedStringBytesSaved;
        long calcChainBytesSaved;
    }
}
