/*
 * Edits the pictures of an Excel workbook in one of three modes picked by processImages: delete,
 * replace with one supplied image, or insert pictures for cells that name an http(s) URL or a
 * local file. POI edits each selected sheet, the workbook is written to a temporary file and moved
 * over the output, and for zip output the package is then reopened to rewrite xl/cellimages.xml
 * and xl/media entries directly. Content matching always hashes raw picture bytes with SHA-256.
 * Image loading runs from loadImageData to loadBytes, then to a local path search or an HTTP
 * download, and two ThreadLocals hold the last failure reason and the HTML follow chain.
 */
package com.fenvanex.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTAbsoluteAnchor;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTDrawing;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTOneCellAnchor;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTTwoCellAnchor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel 图片处理工具类，提供图片删除、替换、URL 自动加载等核心能力。
 *
 * <p>支持 xlsx（{@link XSSFDrawing}）和 xls（{@link HSSFPatriarch}）双格式。
 * 图片删除/替换的匹配方式为 SHA-256 摘要比对：对目标 Sheet 中图片的原始字节计算摘要，
 * 与目标图片摘要做比较。</p>
 *
 * <p>核心操作流程（processImages 公共入口）：
 * <ol>
 *   <li>打开 Workbook，遍历目标 Sheet（支持指定 Sheet 名称或全部 Sheet）</li>
 *   <li>根据 type 分发处理：delete → 清除图片锚点；convert → URL 转图片；replace → 替换图片</li>
 *   <li>Workbook 先写入 .tmp 临时文件，再移动到目标路径（优先原子移动）</li>
 *   <li>对 xlsx 执行后处理：delete 时清理 xl/cellimages.xml 相关条目及图片资源；replace 时替换 xl/media 下的图片</li>
 * </ol></p>
 *
 * <p>URL 转图片能力（convertUrlToImageInSheet）：
 * <ul>
 *   <li>流程：识别单元格内 URL 或本地路径 → 读取图片字节 → 格式自动检测（PNG/JPG/GIF/BMP/WebP 等）
 *       → 非 PNG/JPG/BMP 自动转 PNG → 插入 Excel 并设置锚点 + 单元格尺寸自适应</li>
 *   <li>支持 WebP 格式：通过 Java ImageIO SPI（WebP ImageReaderSpi JAR）解码并转 PNG</li>
 *   <li>支持 COVER / LEFT / RIGHT 三种图片位置模式</li>
 *   <li>支持保持宽高比、自动/固定单元格尺寸</li>
 *   <li>插入新图片前先清除同一单元格区域的旧锚点</li>
 * </ul></p>
 *
 * <p>二次清理（cleanupEmbeddedCellImages）：
 * 部分 xlsx 文件在 xl/cellimages.xml 中保存单元格内嵌图片，图片资源位于 xl/media/。
 * 此方法通过正则匹配 XML 识别并删除这些条目及其引用。</p>
 *
 * <p>所有方法均为 static；下载失败原因（lastDownloadFailReason）使用 ThreadLocal 保存。</p>
 *
 * <p>超时与移动策略：
 * <ul>
 *   <li>URL 下载连接超时 8s + 读取超时 20s</li>
 *   <li>NIO2 原子移动（ATOMIC_MOVE）优先，失败时降级为普通 move</li>
 * </ul></p>
 */
public class ImageUtil {

    private static final Logger logger = LoggerFactory.getLogger(ImageUtil.class);

    /** URL 最后一次下载失败原因（ThreadLocal 隔离，避免并发串扰）。 */
    private static final ThreadLocal<String> lastDownloadFailReason = new ThreadLocal<>();

    /** 当前 HTML 图片链接跟随链中已访问的 URL（ThreadLocal 隔离）。 */
    private static final ThreadLocal<Set<String>> htmlFollowChain = ThreadLocal.withInitial(HashSet::new);

    /**
     * Process images in Excel file
     * 
     * @param sourceFile  Source Excel file
     * @param outputFile  Output file
     * @param type        "delete", "replace", or "convert"
     * @param params      Processing parameters:
     *                    - allSheets: boolean (true to process all sheets)
     *                    - sheetNames: List<String> (sheet names to process)
     *                    - deleteAll: boolean
     *                    - deleteQrcode: boolean
     *                    - specifiedIndices: List or comma separated String (1-based indices)
     *                    - targetIndex: Integer (0-based index)
     *                    - targetImageDigest: byte[] (SHA-256 digest to match)
     *                    - replacementFile: File (new image file)
     *                    - replaceMode: String ("all" to replace all images)
     *                    - colIndices: List<Integer> (0-based column indices for convert)
     *                    - imagePosition: String ("cover", "left", "right")
     *                    - adjustCellSize: boolean
     *                    - cellWidthMode: String ("auto", "fixed", "none")
     *                    - cellHeightMode: String ("auto", "fixed", "none")
     *                    - lockAspectRatio: boolean
     */
    public static int processImages(File sourceFile, File outputFile, String type, Map<String, Object> params)
            throws Exception {
        // Returns the sum of the per-sheet counts from the POI pass plus the counts from the zip
        // post-processing of the written file. type is compared case-sensitively, and any other
        // value still rewrites the workbook unchanged. The tmp file sits next to the output so the
        // final move stays on one file system, which ATOMIC_MOVE needs.
        logger.info("processImages called: type={}, sourceFile={}, outputFile={}, params={}",
                type, sourceFile.getName(), outputFile.getName(), params.keySet());
        int processedImageCount = 0;
        // Becomes true when the sheet filter excluded at least one sheet. It then narrows the
        // workbook-wide zip steps that run after the write.
        boolean skippedSheet = false;
        // Zip entry names, without the leading slash, of the pictures related to the drawings of
        // the selected xlsx sheets. Used only to limit zip-level replacement when some sheet was
        // skipped.
        Set<String> selectedMediaEntries = new HashSet<>();
        // Written inside the try-with-resources below, so the stream is flushed and closed before
        // the move. The finally after the move deletes it if both moves failed.
        File tmpOut = new File(outputFile.getAbsolutePath() + ".tmp");
        try (FileInputStream is = new FileInputStream(sourceFile);
                Workbook workbook = WorkbookFactory.create(is);
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpOut))) {

            // Parse Sheet filter parameters
            boolean allSheets = Boolean.parseBoolean(String.valueOf(params.getOrDefault("allSheets", "false")));
            // sheetNames must be a List of String when present. Names are trimmed and blank or
            // null entries are ignored, so a list of only blanks behaves like no filter at all.
            @SuppressWarnings("unchecked")
            List<String> sheetNames = (List<String>) params.get("sheetNames");
            Set<String> sheetNameSet = new HashSet<>();
            if (!allSheets && sheetNames != null) {
                for (String n : sheetNames) {
                    if (n != null && !n.trim().isEmpty()) {
                        sheetNameSet.add(n.trim());
                    }
                }
            }

            // If not all sheets and no sheet names specified, default to all sheets
            if (!allSheets && sheetNameSet.isEmpty()) {
                // Keeping allSheets true here also keeps skippedSheet false, so the workbook-wide
                // cell-image cleanup and the unfiltered media replacement after the write still
                // run.
                allSheets = true;
                logger.info("processImages: sheetNameSet\u4e3a\u7a7a\uff0c\u8bbe\u7f6e allSheets=true");
            }

            // Iterate through all sheets
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                logger.info("processImages: \u904d\u5386sheet, sheetName={}, allSheets={}", sheet.getSheetName(), allSheets);

                // 检查是否应该处理这个 sheet
                if (!allSheets && !sheetNameSet.contains(sheet.getSheetName())) {
                    logger.info("processImages: \u8df3\u8fc7sheet, \u4e0d\u5728sheetNameSet\u4e2d");
                    // Recording the skip matters because the delete-all package cleanup and the
                    // xlsx media replacement work on the whole package rather than one sheet. The
                    // first then stands down and the second limits itself to selectedMediaEntries.
                    // Names are compared exactly, so a sheet whose own name has surrounding spaces
                    // never matches a trimmed filter name.
                    skippedSheet = true;
                    continue;
                }
                logger.info("processImages: \u5904\u7406sheet, type={}", type);
                if ("delete".equals(type)) {
                    // The count from deleteImagesFromSheet includes cleared DISPIMG/IMAGE formula
                    // cells as well as removed drawing pictures.
                    processedImageCount += deleteImagesFromSheet(sheet, params);
                } else if ("convert".equals(type)) {
                    logger.info("processImages: \u5f00\u59cbconvert, sheet={}", sheet.getSheetName());
                    // Each converted cell adds one picture. Failed loads are reported through
                    // params rather than through this count.
                    int converted = convertUrlToImageInSheet(sheet, workbook, params);
                    processedImageCount += converted;
                } else if ("replace".equals(type)) {
                    logger.info("processImages: \u5f00\u59cb\u5904\u7406\u66ff\u6362, sheet={}", sheet.getSheetName());
                    // xlsx replacement is done afterwards on the zip entries
                    if (!(workbook instanceof XSSFWorkbook)) {
                        try {
                            // xls pictures are swapped in memory here. A failure is logged and the
                            // sheet counts zero, so the remaining sheets are still processed and
                            // the workbook is still written.
                            int replaced = replaceImagesInHssfSheet((HSSFSheet) sheet, (HSSFWorkbook) workbook, params);
                            processedImageCount += replaced;
                            logger.info("processImages: replaceImagesInSheet \u6267\u884c\u5b8c\u6210");
                        } catch (Exception e) {
                            logger.error("processImages: replaceImagesInSheet \u6267\u884c\u5931\u8d25", e);
                        }
                    } else if (sheet instanceof XSSFSheet && ((XSSFSheet) sheet).getDrawingPatriarch() != null) {
                        // xlsx replacement happens later on the zip entries, so here only the
                        // names of picture parts reachable from this sheet's drawing are
                        // collected. A part name such as /xl/media/image1.png becomes the zip
                        // entry name xl/media/image1.png through substring(1).
                        for (POIXMLDocumentPart part : ((XSSFSheet) sheet).getDrawingPatriarch().getRelations()) {
                            if (part instanceof XSSFPictureData) {
                                selectedMediaEntries.add(part.getPackagePart().getPartName().getName().substring(1));
                            }
                        }
                    }
                } else {
                    logger.info("processImages: type\u4e0d\u662freplace, type={}", type);
                }
            }
            // The write happens once, after every sheet has been handled, so the temp file holds
            // one consistent workbook.
            workbook.write(os);
            os.flush();
        }
        // Atomic move: tmp -> final output
        try {
            Path tmp = tmpOut.toPath();
            Path target = outputFile.toPath();
            // The parent folder of the output is created on demand, so a new destination directory
            // does not make the move fail.
            Files.createDirectories(target.getParent());
            try {
                // The source stream is already closed at this point, so outputFile may also be the
                // same file as sourceFile.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                // fallback if atomic move is not supported
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // A file is only left over here when both moves threw. The exception still propagates
            // after this cleanup.
            if (tmpOut.exists()) {
                tmpOut.delete();
            }
        }
        // Extra cleanup for xlsx: remove embedded cell images (xl/cellimages.xml and related entries)
        boolean deleteAllRequested = Boolean.TRUE.equals(params.get("deleteAll")) || Boolean.TRUE.equals(params.get("all"));
        // The full cleanup strips every xl/media entry and every cellimages part in the package,
        // so a delete-all limited to some sheets skips it entirely. The call runs in every other
        // delete case and returns 0 for xls output, which is not a zip.
        if ("delete".equals(type) && !(skippedSheet && deleteAllRequested)) {
            processedImageCount += cleanupEmbeddedCellImages(outputFile, params);
        }
        if ("replace".equals(type)) {
            Map<String, Object> replaceParams = params;
            // With a sheet filter in effect, a copied map carries mediaEntryFilter, so the
            // caller's params stay untouched. An empty filter set then blocks every replacement.
            if (skippedSheet) {
                replaceParams = new HashMap<>(params);
                replaceParams.put("mediaEntryFilter", selectedMediaEntries);
            }
            // For xls output this returns 0 without reading replacementFile. For xlsx output it
            // throws when the replacement file is missing or the rewrite fails.
            processedImageCount += replaceMediaImagesInXlsx(outputFile, replaceParams);
        }
        return processedImageCount;
    }

    /**
     * Builds a new XSSFWorkbook with the same sheet names, column widths, row heights, cell
     * values, formulas, hyperlinks and styles as src; pictures and drawings are not copied. An
     * XSSF input is returned as it is. Every failing copy step is swallowed, so one odd cell never
     * stops the copy.
     */
    private static Workbook ensureXssfWorkbook(Workbook src) {
        if (src instanceof XSSFWorkbook)
            return src;
        XSSFWorkbook dst = new XSSFWorkbook();
        for (int si = 0; si < src.getNumberOfSheets(); si++) {
            Sheet srcSheet = src.getSheetAt(si);
            XSSFSheet dstSheet = dst.createSheet(srcSheet.getSheetName());

            // Preserve basic dimensions
            int maxCol = 0;
            // Widths are copied only up to the widest row's getLastCellNum, which is one past its
            // last cell index. For example, rows ending at column C give maxCol 3, so columns 0 to
            // 2 are copied.
            for (Row r : srcSheet) {
                if (r.getLastCellNum() > maxCol)
                    maxCol = r.getLastCellNum();
            }
            for (int c = 0; c < maxCol; c++) {
                try {
                    dstSheet.setColumnWidth(c, srcSheet.getColumnWidth(c));
                } catch (Exception ignored) {
                }
            }

            // Copy rows and cells (values + basic style). Skip original images.
            for (Row srcRow : srcSheet) {
                // Row numbers are kept, so gaps between source rows stay empty in the copy.
                Row dstRow = dstSheet.createRow(srcRow.getRowNum());
                try {
                    dstRow.setHeight(srcRow.getHeight());
                } catch (Exception ignored) {
                }
                int last = srcRow.getLastCellNum();
                // getLastCellNum is -1 for a row that has no cells.
                if (last < 0)
                    continue;
                for (int c = 0; c < last; c++) {
                    Cell sc = srcRow.getCell(c);
                    if (sc == null)
                        continue;
                    // The cell is created with the source type and the switch then writes the
                    // value. Date-formatted numbers are read through getDateCellValue; all other
                    // numbers are copied as plain doubles.
                    Cell dc = dstRow.createCell(c, sc.getCellType());
                    try {
                        switch (sc.getCellType()) {
                            case STRING:
                                dc.setCellValue(sc.getStringCellValue());
                                break;
                            case NUMERIC:
                                if (DateUtil.isCellDateFormatted(sc)) {
                                    dc.setCellValue(sc.getDateCellValue());
                                } else {
                                    dc.setCellValue(sc.getNumericCellValue());
                                }
                                break;
                            case BOOLEAN:
                                dc.setCellValue(sc.getBooleanCellValue());
                                break;
                            case FORMULA:
                                // Only the formula text is copied; the cached result is not
                                // carried over.
                                dc.setCellFormula(sc.getCellFormula());
                                break;
                            case ERROR:
                                dc.setCellErrorValue(sc.getErrorCellValue());
                                break;
                            default:
                                dc.setBlank();
                                break;
                        }
                    } catch (Exception ignored) {
                    }

                    // Hyperlinks
                    try {
                        if (sc.getHyperlink() != null) {
                            dc.setHyperlink(sc.getHyperlink());
                        }
                    } catch (Exception ignored) {
                    }

                    // Basic cell style
                    try {
                        CellStyle st = sc.getCellStyle();
                        if (st != null) {
                            // Each cell gets its own new style object, so the target workbook
                            // gains one style per copied cell rather than sharing styles.
                            XSSFCellStyle newStyle = dst.createCellStyle();
                            newStyle.cloneStyleFrom(st);
                            dc.setCellStyle(newStyle);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return dst;
    }

    /**
     * Reads the delete options, clears image-formula cells when everything is to go, then hands
     * the drawing to the HSSF or XSSF deleter and adds up the counts. When targetIndex is given it
     * replaces the specifiedIndices list outright. specifiedIndices arrive 1-based and become
     * 0-based, so "1,3" selects pictures 0 and 2.
     */
    @SuppressWarnings("unchecked")
    private static int deleteImagesFromSheet(Sheet sheet, Map<String, Object> params) {
        boolean deleteAll = (boolean) params.getOrDefault("deleteAll", false);
        boolean deleteQrcode = (boolean) params.getOrDefault("deleteQrcode", false);
        List<Integer> specifiedIndices = new ArrayList<>(parseSpecifiedImageIndices(params.get("specifiedIndices"), true));
        Integer targetIndex = (Integer) params.get("targetIndex");
        if (targetIndex != null) {
            specifiedIndices = Collections.singletonList(targetIndex);
        }
        byte[] targetDigest = null;
        if (params.get("targetImageDigest") instanceof byte[]) {
            targetDigest = (byte[]) params.get("targetImageDigest");
        }

        // Accept config-based flags as well
        if (!deleteAll && Boolean.TRUE.equals(params.get("all"))) {
            // Both the deleteX keys and the short config keys are accepted; either one set to
            // Boolean TRUE enables the option.
            deleteAll = true;
        }
        if (!deleteQrcode && Boolean.TRUE.equals(params.get("qrcode"))) {
            deleteQrcode = true;
        }

        // With no criterion the sheet is left alone and 0 is returned, so a request with no
        // options deletes nothing.
        if (!deleteAll && !deleteQrcode && specifiedIndices.isEmpty() && targetDigest == null) {
            return 0;
        }

        // Formula markers are blanked only for delete-all, because this pass sees only the formula
        // text and has no picture bytes to test against a digest or a QR decode.
        int deletedCellImageMarkers = deleteAll ? clearCellImageMarkers(sheet) : 0;
        Drawing drawing = sheet.getDrawingPatriarch();
        // A sheet without a drawing has no floating pictures, so only the marker count is
        // returned.
        if (drawing == null)
            return deletedCellImageMarkers;

        // HSSF and XSSF use different patriarch types. Handle each explicitly to avoid
        // ClassCastException.
        if (drawing instanceof HSSFPatriarch) {
            return deletedCellImageMarkers + deleteHssfPictures((HSSFPatriarch) drawing, deleteAll, deleteQrcode,
                    specifiedIndices, targetDigest);
        } else if (drawing instanceof XSSFDrawing) {
            return deletedCellImageMarkers + deleteXssfPictures((XSSFDrawing) drawing, deleteAll, deleteQrcode,
                    specifiedIndices, targetDigest);
        }
        return deletedCellImageMarkers;
    }

    /**
     * Blanks every formula or string cell whose text contains DISPIMG( or _XLFN.IMAGE(, or starts
     * with IMAGE(. The text is upper-cased with Locale.ROOT first, so case does not matter. A
     * formula cell is tested on its formula text and a string cell on its value; other cell types
     * are skipped. Returns the number of cells blanked, and errors in a single cell are ignored.
     */
    private static int clearCellImageMarkers(Sheet sheet) {
        int cleared = 0;
        if (sheet == null)
            return cleared;

        // Iterates by row number, so missing rows come back null and are skipped.
        for (int rowNum = sheet.getFirstRowNum(); rowNum <= sheet.getLastRowNum(); rowNum++) {
            Row row = sheet.getRow(rowNum);
            if (row == null)
                continue;
            short lastCellNum = row.getLastCellNum();
            if (lastCellNum < 0)
                continue;
            for (int cellNum = 0; cellNum < lastCellNum; cellNum++) {
                Cell cell = row.getCell(cellNum);
                if (cell == null)
                    continue;
                try {
                    String marker = null;
                    if (cell.getCellType() == CellType.FORMULA) {
                        marker = cell.getCellFormula();
                    } else if (cell.getCellType() == CellType.STRING) {
                        marker = cell.getStringCellValue();
                    }
                    if (marker == null)
                        continue;
                    String upper = marker.toUpperCase(Locale.ROOT);
                    if (upper.contains("DISPIMG(") || upper.contains("_XLFN.IMAGE(") || upper.startsWith("IMAGE(")) {
                        cell.setBlank();
                        cleared++;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return cleared;
    }

    /**
     * Chooses between stripping every cell image from the package (delete-all) and removing only
     * the cellimages.xml entries picked by index, digest or QR test. Files that are not zip
     * packages, such as xls, return 0. Unlike deleteImagesFromSheet, a numeric targetIndex is
     * added to the converted specifiedIndices rather than replacing them, and it is taken as
     * already 0-based.
     */
    private static int cleanupEmbeddedCellImages(File xlsxFile, Map<String, Object> params) {
        if (xlsxFile == null || !xlsxFile.exists() || !isZipFile(xlsxFile)) {
            return 0;
        }

        boolean deleteAll = Boolean.TRUE.equals(params.getOrDefault("deleteAll", false))
                || Boolean.TRUE.equals(params.getOrDefault("all", false));
        if (deleteAll) {
            return cleanupEmbeddedCellImages(xlsxFile);
        }

        boolean deleteQrcode = Boolean.TRUE.equals(params.getOrDefault("deleteQrcode", false))
                || Boolean.TRUE.equals(params.getOrDefault("qrcode", false));
        byte[] targetDigest = params.get("targetImageDigest") instanceof byte[]
                ? (byte[]) params.get("targetImageDigest")
                : null;
        Set<Integer> specifiedIndices = parseSpecifiedImageIndices(params.get("specifiedIndices"), true);
        Object targetIndexObj = params.get("targetIndex");
        if (targetIndexObj instanceof Number) {
            specifiedIndices.add(((Number) targetIndexObj).intValue());
        }

        // With no selective criterion, nothing in cellimages.xml is touched.
        if (!deleteQrcode && targetDigest == null && specifiedIndices.isEmpty()) {
            return 0;
        }

        return cleanupEmbeddedCellImagesSelective(xlsxFile, deleteQrcode, specifiedIndices, targetDigest);
    }

    /**
     * Loads every zip entry into memory in its original order and decides which cellImage blocks
     * in xl/cellimages.xml to drop. It then writes a new package without those blocks, their
     * relationships, their now-unreferenced media and the matching worksheet marker cells. Returns
     * the number of dropped blocks, or 0 when the parts are missing, nothing matched, or a read or
     * write failed; on failure the input file is left as it was.
     */
    private static int cleanupEmbeddedCellImagesSelective(File xlsxFile, boolean deleteQrcode,
            Set<Integer> specifiedIndices, byte[] targetDigest) {
        LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(xlsxFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // Directory entries are stored as empty arrays so they are written back in the
                // same position.
                entries.put(name, entry.isDirectory() ? new byte[0] : readZipEntryBytes(zis, buffer));
                zis.closeEntry();
            }
        } catch (Exception e) {
            logger.warn("\u8bfb\u53d6 xlsx \u5355\u5143\u683c\u56fe\u7247\u7ed3\u6784\u5931\u8d25", e);
            return 0;
        }

        byte[] cellImagesBytes = entries.get("xl/cellimages.xml");
        byte[] relsBytes = entries.get("xl/_rels/cellimages.xml.rels");
        // Both the part and its relationships are required, because media bytes can only be
        // reached by following embed ids through the rels file.
        if (cellImagesBytes == null || relsBytes == null) {
            return 0;
        }

        String cellImagesXml = new String(cellImagesBytes, StandardCharsets.UTF_8);
        String relsXml = new String(relsBytes, StandardCharsets.UTF_8);

        Map<String, String> relTargets = parseRelationshipTargets(relsXml);
        // refs keeps document order, so ref i is the i-th cellImage block, and specifiedIndices
        // are compared against that position.
        List<CellImageRef> refs = parseCellImageRefs(cellImagesXml, relTargets);
        if (refs.isEmpty()) {
            return 0;
        }

        Set<String> removeIds = new HashSet<>();
        Set<String> removeRIds = new HashSet<>();
        Set<String> removeMediaEntries = new HashSet<>();
        int removed = 0;

        for (int i = 0; i < refs.size(); i++) {
            CellImageRef ref = refs.get(i);
            byte[] imageBytes = ref.mediaEntry == null ? null : entries.get(ref.mediaEntry);
            // A block is dropped when its position is selected, when its media hashes to
            // targetDigest, or, with deleteQrcode, when its media decodes as a QR code. Later and
            // costlier tests are skipped once an earlier one matched.
            boolean shouldRemove = specifiedIndices.contains(i);

            if (!shouldRemove && targetDigest != null && imageBytes != null
                    && digestEquals(imageBytes, targetDigest)) {
                shouldRemove = true;
            }

            if (!shouldRemove && deleteQrcode && imageBytes != null && isQrCodeBytes(imageBytes)) {
                shouldRemove = true;
            }

            if (shouldRemove) {
                // Image ids, relationship ids and media names are collected separately because the
                // XML blocks, the rels entries and the zip entries are each filtered by a
                // different key.
                if (ref.imageId != null && !ref.imageId.isBlank()) {
                    removeIds.add(ref.imageId);
                }
                if (ref.relationshipId != null && !ref.relationshipId.isBlank()) {
                    removeRIds.add(ref.relationshipId);
                }
                if (ref.mediaEntry != null && !ref.mediaEntry.isBlank()) {
                    removeMediaEntries.add(ref.mediaEntry);
                }
                removed++;
            }
        }

        if (removed == 0) {
            return 0;
        }

        // A media file shared with a kept block must survive. If blocks A and B both point to
        // xl/media/image1.png and only A is dropped, image1.png enters removeMediaEntries, but B
        // adds it to retainedMediaEntries, so removeAll keeps it.
        Set<String> retainedMediaEntries = new HashSet<>();
        for (CellImageRef ref : refs) {
            if ((ref.relationshipId == null || !removeRIds.contains(ref.relationshipId))
                    && ref.mediaEntry != null && !ref.mediaEntry.isBlank()) {
                retainedMediaEntries.add(ref.mediaEntry);
            }
        }
        removeMediaEntries.removeAll(retainedMediaEntries);

        String newCellImagesXml = removeSelectedCellImageBlocks(cellImagesXml, removeIds, removeRIds);
        String newRelsXml = removeSelectedRelationships(relsXml, removeRIds);
        // When no block remains, the cellimages part, its rels and its content-type override are
        // all dropped instead of being written empty.
        boolean hasRemainingCellImages = hasCellImageBlock(newCellImagesXml);

        // Written next to the input and moved over it only after the whole package has been
        // written.
        File tempFile = new File(xlsxFile.getAbsolutePath() + ".cellimgtmp");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempFile))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                String name = entry.getKey();
                if (removeMediaEntries.contains(name)) {
                    continue;
                }
                if (("xl/cellimages.xml".equals(name) && !hasRemainingCellImages)
                        || ("xl/_rels/cellimages.xml.rels".equals(name) && !hasRemainingCellImages)) {
                    continue;
                }

                // New entries are created without the old timestamps or sizes, so the zip stream
                // records them for the rewritten data.
                ZipEntry copy = new ZipEntry(name);
                zos.putNextEntry(copy);
                byte[] data = entry.getValue();

                if ("xl/cellimages.xml".equals(name)) {
                    data = newCellImagesXml.getBytes(StandardCharsets.UTF_8);
                } else if ("xl/_rels/cellimages.xml.rels".equals(name)) {
                    data = newRelsXml.getBytes(StandardCharsets.UTF_8);
                } else if (name != null
                        && name.toLowerCase(Locale.ROOT).startsWith("xl/worksheets/sheet")
                        && name.toLowerCase(Locale.ROOT).endsWith(".xml")) {
                    // Every worksheet part is scanned, but only cells that mention a removed image
                    // id and also hold an image formula are blanked.
                    data = removeWorksheetCellImageMarkers(
                            new String(data, StandardCharsets.UTF_8), removeIds).getBytes(StandardCharsets.UTF_8);
                } else if ("[Content_Types].xml".equalsIgnoreCase(name) && !hasRemainingCellImages) {
                    data = removeCellImagesContentType(new String(data, StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8);
                }

                // Empty data, as for directories, writes no bytes, but the entry itself is kept.
                if (data != null && data.length > 0) {
                    zos.write(data);
                }
                zos.closeEntry();
            }
        } catch (Exception e) {
            logger.warn("\u6e05\u7406\u5355\u5143\u683c\u56fe\u7247\u5931\u8d25", e);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            return 0;
        }

        try {
            Files.move(tempFile.toPath(), xlsxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return removed;
        } catch (Exception e) {
            logger.warn("\u4fdd\u5b58\u5355\u5143\u683c\u56fe\u7247\u6e05\u7406\u7ed3\u679c\u5931\u8d25", e);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            return 0;
        }
    }

    /**
     * Streams the package into a temp copy. Every entry under xl/media/ and every entry whose name
     * contains cellimage is dropped, and [Content_Types].xml and all .rels parts are rewritten
     * without the matching overrides and relationships. Media used by drawings goes as well, which
     * matches the delete-all pass that already cleared every drawing anchor. The copy replaces the
     * file only when at least one entry was dropped.
     */
    private static int cleanupEmbeddedCellImages(File xlsxFile) {
        if (xlsxFile == null || !xlsxFile.exists() || !isZipFile(xlsxFile)) {
            return 0;
        }

        File tempFile = new File(xlsxFile.getAbsolutePath() + ".ziptmp");
        int removed = 0;

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(xlsxFile));
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempFile))) {

            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                if (isEmbeddedCellImageEntry(name)) {
                    removed++;
                    zis.closeEntry();
                    continue;
                }

                ZipEntry copy = new ZipEntry(name);
                // Copied entries keep their original timestamp.
                copy.setTime(entry.getTime());
                zos.putNextEntry(copy);

                // Only the small XML parts that can reference dropped entries are buffered and
                // rewritten. All other entries are streamed through in 8 KB chunks.
                if (shouldRewriteEmbeddedCellImageReferences(name)) {
                    byte[] rewritten = rewriteEmbeddedCellImageReferences(name, readZipEntryBytes(zis, buffer));
                    zos.write(rewritten);
                } else {
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
                zis.closeEntry();
            }
        } catch (Exception e) {
            logger.warn("cleanupEmbeddedCellImages failed", e);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            return 0;
        }

        if (removed > 0) {
            try {
                Files.move(tempFile.toPath(), xlsxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                logger.warn("Replacing cleaned xlsx failed", e);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                return 0;
            }
        } else if (tempFile.exists()) {
            tempFile.delete();
        }

        return removed;
    }

    /**
     * Reads until the stream reports end. For a ZipInputStream that is the end of the current
     * entry, so callers must call this right after getNextEntry.
     */
    private static byte[] readZipEntryBytes(InputStream input, byte[] buffer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        while ((len = input.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * Accepts a List of numbers or strings, or any object whose text is a comma-separated list,
     * and returns a de-duplicated set. With oneBasedInput, positive values drop by one and zero or
     * negative values clamp to 0, so "1, 3,0,-2" gives {0, 2}. Unparseable parts are logged and
     * skipped.
     */
    private static Set<Integer> parseSpecifiedImageIndices(Object raw, boolean oneBasedInput) {
        Set<Integer> indices = new HashSet<>();
        if (raw == null) {
            return indices;
        }

        List<Object> values = new ArrayList<>();
        if (raw instanceof List) {
            values.addAll((List<?>) raw);
        } else {
            String text = String.valueOf(raw).trim();
            if (!text.isEmpty()) {
                for (String part : text.split(",")) {
                    values.add(part);
                }
            }
        }

        for (Object value : values) {
            if (value == null) {
                continue;
            }
            try {
                int parsed = value instanceof Number ? ((Number) value).intValue()
                        : Integer.parseInt(String.valueOf(value).trim());
                indices.add(oneBasedInput && parsed > 0 ? parsed - 1 : Math.max(0, parsed));
            } catch (Exception e) {
                logger.warn("\u89e3\u6790\u56fe\u7247\u5e8f\u53f7\u5931\u8d25: {}", value);
            }
        }

        return indices;
    }

    /**
     * Maps each Relationship Id to its Target, normalised to a zip entry name, using a regex over
     * the opening tags instead of an XML parser. Tags missing either attribute are ignored.
     */
    private static Map<String, String> parseRelationshipTargets(String relsXml) {
        Map<String, String> targets = new HashMap<>();
        if (relsXml == null || relsXml.isBlank()) {
            return targets;
        }

        Matcher matcher = Pattern.compile("<Relationship\\b[^>]*>", Pattern.CASE_INSENSITIVE)
                .matcher(relsXml);
        while (matcher.find()) {
            String tag = matcher.group();
            String id = extractXmlAttribute(tag, "Id");
            String target = extractXmlAttribute(tag, "Target");
            if (id != null && target != null) {
                targets.put(id, normalizeCellImageTarget(target));
            }
        }
        return targets;
    }

    /**
     * Finds each cellImage element, with or without a namespace prefix. The match is non-greedy,
     * so adjacent blocks stay separate. For each block it records the name attribute (or id), the
     * embed relationship id, and the media entry that id points to; any of these may be null.
     */
    private static List<CellImageRef> parseCellImageRefs(String cellImagesXml, Map<String, String> relTargets) {
        List<CellImageRef> refs = new ArrayList<>();
        if (cellImagesXml == null || cellImagesXml.isBlank()) {
            return refs;
        }

        Matcher matcher = Pattern.compile("<(?:[A-Za-z0-9_]+:)?cellImage\\b[^>]*>.*?</(?:[A-Za-z0-9_]+:)?cellImage>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(cellImagesXml);
        while (matcher.find()) {
            String block = matcher.group();
            String imageId = extractXmlAttribute(block, "name");
            if (imageId == null) {
                imageId = extractXmlAttribute(block, "id");
            }
            String relationshipId = extractEmbedRelationshipId(block);
            String mediaEntry = relationshipId == null ? null : relTargets.get(relationshipId);
            refs.add(new CellImageRef(imageId, relationshipId, mediaEntry));
        }

        return refs;
    }

    /**
     * Returns the value of the first attr="..." or attr='...' in xml. The name is matched
     * case-insensitively after a word boundary, so r:id=... also satisfies a lookup of id. Empty
     * values and values containing either quote character are not matched.
     */
    private static String extractXmlAttribute(String xml, String attrName) {
        if (xml == null || attrName == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("\\b" + Pattern.quote(attrName) + "=[\"']([^\"']+)[\"']",
                Pattern.CASE_INSENSITIVE).matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Matches r:embed or a plain embed attribute, case-insensitively, and returns the first value
     * found. That value is the relationship id used to look up the media target.
     */
    private static String extractEmbedRelationshipId(String xml) {
        if (xml == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("(?:\\br:embed|\\bembed)=[\"']([^\"']+)[\"']",
                Pattern.CASE_INSENSITIVE).matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Turns a rels Target into a zip entry name. Backslashes become slashes, one leading slash and
     * any ../ prefixes are removed, and xl/ is prepended when missing. For example,
     * media/image1.png and /xl/media/image1.png both become xl/media/image1.png, and
     * ../media/image2.png becomes xl/media/image2.png.
     */
    private static String normalizeCellImageTarget(String target) {
        if (target == null) {
            return null;
        }
        String normalized = target.replace('\\', '/').trim();
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.startsWith("../")) {
            normalized = normalized.substring(3);
        }
        if (!normalized.startsWith("xl/")) {
            normalized = "xl/" + normalized;
        }
        return normalized;
    }

    /**
     * Rebuilds the XML with each cellImage block either copied or dropped; a block goes when its
     * name or id, or its embed id, is in the remove sets. quoteReplacement is needed because
     * blocks may contain $ or backslashes, which appendReplacement would otherwise treat as group
     * references.
     */
    private static String removeSelectedCellImageBlocks(String xml, Set<String> removeIds, Set<String> removeRIds) {
        if (xml == null || xml.isBlank()) {
            return xml;
        }

        Matcher matcher = Pattern.compile("<(?:[A-Za-z0-9_]+:)?cellImage\\b[^>]*>.*?</(?:[A-Za-z0-9_]+:)?cellImage>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(xml);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String block = matcher.group();
            String imageId = extractXmlAttribute(block, "name");
            if (imageId == null) {
                imageId = extractXmlAttribute(block, "id");
            }
            String relationshipId = extractEmbedRelationshipId(block);

            boolean remove = (imageId != null && removeIds.contains(imageId))
                    || (relationshipId != null && removeRIds.contains(relationshipId));
            matcher.appendReplacement(out, remove ? "" : Matcher.quoteReplacement(block));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Drops the self-closing Relationship tags whose Id is in removeRIds; only the self-closing
     * form is matched. An empty removal set returns the text unchanged.
     */
    private static String removeSelectedRelationships(String xml, Set<String> removeRIds) {
        if (xml == null || xml.isBlank() || removeRIds == null || removeRIds.isEmpty()) {
            return xml;
        }

        Matcher matcher = Pattern.compile("<Relationship\\b[^>]*/>", Pattern.CASE_INSENSITIVE)
                .matcher(xml);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String tag = matcher.group();
            String id = extractXmlAttribute(tag, "Id");
            matcher.appendReplacement(out, id != null && removeRIds.contains(id)
                    ? "" : Matcher.quoteReplacement(tag));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * True when any cellImage opening tag, prefixed or not, is still present. This decides whether
     * the cellimages parts survive the rewrite.
     */
    private static boolean hasCellImageBlock(String xml) {
        return xml != null && Pattern.compile("<(?:[A-Za-z0-9_]+:)?cellImage\\b",
                Pattern.CASE_INSENSITIVE).matcher(xml).find();
    }

    /**
     * Scans every c element of a worksheet and replaces it with an empty self-closing cell when
     * its XML both contains a removed image id and holds an image formula marker. The id test is a
     * plain substring test on the whole cell XML.
     */
    private static String removeWorksheetCellImageMarkers(String xml, Set<String> removedIds) {
        if (xml == null || xml.isBlank() || removedIds == null || removedIds.isEmpty()) {
            return xml;
        }

        Matcher matcher = Pattern.compile("<c\\b[^>]*>.*?</c>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(xml);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String cellBlock = matcher.group();
            boolean containsRemovedId = false;
            for (String id : removedIds) {
                if (id != null && !id.isBlank() && cellBlock.contains(id)) {
                    containsRemovedId = true;
                    break;
                }
            }
            String upper = cellBlock.toUpperCase(Locale.ROOT);
            boolean imageMarker = upper.contains("DISPIMG(") || upper.contains("_XLFN.IMAGE(") || upper.contains(">IMAGE(");
            if (containsRemovedId && imageMarker) {
                matcher.appendReplacement(out, Matcher.quoteReplacement(blankCellXml(cellBlock)));
            } else {
                matcher.appendReplacement(out, Matcher.quoteReplacement(cellBlock));
            }
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Keeps the attributes of the opening tag except t, and closes the element with no value or
     * formula. For example, <c r="B2" s="3" t="str"><f>...</f><v>x</v></c> becomes <c r="B2"
     * s="3"/>. Text without a > gives a bare <c/>.
     */
    private static String blankCellXml(String cellBlock) {
        int end = cellBlock == null ? -1 : cellBlock.indexOf('>');
        if (end < 0) {
            return "<c/>";
        }
        String openTag = cellBlock.substring(0, end + 1);
        String attrs = openTag.substring(2, openTag.length() - 1).replaceAll("\\s+t=[\"'][^\"']*[\"']", "");
        return "<c" + attrs + "/>";
    }

    /**
     * Drops the Override whose PartName is /xl/cellimages.xml. Used only once no cellImage block
     * remains.
     */
    private static String removeCellImagesContentType(String xml) {
        if (xml == null) {
            return null;
        }
        return xml.replaceAll("<Override\\b[^>]*PartName=[\"']/xl/cellimages\\.xml[\"'][^>]*/>", "");
    }

    /**
     * One cellImage block as parsed: its image id, its embed relationship id, and the zip entry
     * that relationship targets. Any field may be null.
     */
    private static class CellImageRef {
        final String imageId;
        final String relationshipId;
        final String mediaEntry;

        CellImageRef(String imageId, String relationshipId, String mediaEntry) {
            this.imageId = imageId;
            this.relationshipId = relationshipId;
            this.mediaEntry = mediaEntry;
        }
    }

    /**
     * Only [Content_Types].xml and relationship parts can point at the entries the full cleanup
     * drops, so only these are buffered and rewritten.
     */
    private static boolean shouldRewriteEmbeddedCellImageReferences(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.equals("[content_types].xml") || lower.endsWith(".rels");
    }

    /**
     * In relationship parts it drops every self-closing Relationship whose Target mentions
     * cellimages or media/, or whose Type mentions cellimage or image. The Type test also catches
     * the standard image relationship, so drawings lose their picture links together with the
     * media files. In [Content_Types].xml only the cellimages override is dropped.
     */
    private static byte[] rewriteEmbeddedCellImageReferences(String name, byte[] data) {
        String xml = new String(data, StandardCharsets.UTF_8);
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);

        if (lower.equals("[content_types].xml")) {
            xml = xml.replaceAll(
                    "<Override\\b[^>]*PartName=[\"']/xl/cellimages\\.xml[\"'][^>]*/>",
                    "");
        }

        if (lower.endsWith(".rels")) {
            xml = xml.replaceAll(
                    "<Relationship\\b[^>]*(?:Target=[\"'][^\"']*(?:cellimages|media/)[^\"']*[\"']|Type=[\"'][^\"']*(?:cellimage|image)[^\"']*[\"'])[^>]*/>",
                    "");
        }

        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Checks only that the first two of four bytes are P and K. Files shorter than four bytes, or
     * unreadable ones, return false. xls files fail this test, which keeps the zip rewriting steps
     * away from them.
     */
    private static boolean isZipFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[4];
            return fis.read(header) == 4
                    && (header[0] & 0xFF) == 'P'
                    && (header[1] & 0xFF) == 'K';
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Case-insensitive. Matches everything under xl/media/ and any entry whose name contains
     * cellimage, so every picture file in the package counts as removable.
     */
    private static boolean isEmbeddedCellImageEntry(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.startsWith("xl/media/")
                || lower.equals("xl/cellimages.xml")
                || lower.equals("xl/_rels/cellimages.xml.rels")
                || lower.contains("cellimage");
    }

    /**
     * Copies the package entry by entry and swaps the bytes of selected picture files under
     * xl/media for the replacement image, re-encoded to the entry's own extension. An entry is
     * selected when replace-all holds, when its position among replaceable entries equals
     * targetIndex, or when its bytes hash to targetDigest. mediaEntryFilter, if set, vetoes
     * entries outside it. Failures delete the temp copy and throw; the file is replaced only when
     * something was swapped.
     */
    private static int replaceMediaImagesInXlsx(File xlsxFile, Map<String, Object> params) {
        if (xlsxFile == null || !xlsxFile.exists() || !isZipFile(xlsxFile)) {
            return 0;
        }

        File replacementFile = (File) params.get("replacementFile");
        if (replacementFile == null || !replacementFile.exists()) {
            throw new RuntimeException("\u7f3a\u5c11\u66ff\u6362\u540e\u7684\u56fe\u7247\u6587\u4ef6");
        }

        byte[] targetDigest = params.get("targetImageDigest") instanceof byte[]
                ? (byte[]) params.get("targetImageDigest")
                : null;
        Integer targetIndex = (Integer) params.get("targetIndex");
        String replaceMode = String.valueOf(params.getOrDefault("replaceMode", "digest"));
        // Replace-all also applies when neither a digest nor an index was given, so params holding
        // only replacementFile replace every picture in the package.
        boolean replaceAll = "all".equalsIgnoreCase(replaceMode) || (targetDigest == null && targetIndex == null);
        Set<?> mediaEntryFilter = params.get("mediaEntryFilter") instanceof Set ? (Set<?>) params.get("mediaEntryFilter") : null;

        byte[] replacementBytes;
        try (FileInputStream in = new FileInputStream(replacementFile)) {
            replacementBytes = IOUtils.toByteArray(in);
        } catch (Exception e) {
            throw new RuntimeException("\u8bfb\u53d6\u66ff\u6362\u56fe\u7247\u5931\u8d25: " + e.getMessage(), e);
        }

        File tempFile = new File(xlsxFile.getAbsolutePath() + ".replaceTmp");
        int replaced = 0;
        // Counts only replaceable media entries, in zip order, starting at 0. Other entries and
        // unsupported extensions do not advance it.
        int mediaIndex = 0;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(xlsxFile));
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempFile))) {

            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                ZipEntry copy = new ZipEntry(name);
                copy.setTime(entry.getTime());
                zos.putNextEntry(copy);

                if (!entry.isDirectory() && isReplaceableMediaEntry(name)) {
                    byte[] original = readZipEntryBytes(zis, buffer);
                    boolean shouldReplace = replaceAll;
                    if (!shouldReplace && targetIndex != null && mediaIndex == targetIndex) {
                        shouldReplace = true;
                    }
                    if (!shouldReplace && targetDigest != null && digestEquals(original, targetDigest)) {
                        shouldReplace = true;
                    }
                    // The filter is applied last, so it overrides every earlier match.
                    if (mediaEntryFilter != null && !mediaEntryFilter.contains(name)) {
                        shouldReplace = false;
                    }

                    if (shouldReplace) {
                        byte[] converted = convertImageForEntry(replacementBytes, name);
                        zos.write(converted);
                        replaced++;
                    } else {
                        zos.write(original);
                    }
                    mediaIndex++;
                } else if (!entry.isDirectory()) {
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
                zis.closeEntry();
            }
        } catch (Exception e) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            throw new RuntimeException("\u66ff\u6362 Excel \u56fe\u7247\u5931\u8d25: " + e.getMessage(), e);
        }

        if (replaced > 0) {
            try {
                Files.move(tempFile.toPath(), xlsxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                throw new RuntimeException("\u4fdd\u5b58\u66ff\u6362\u56fe\u7247\u7ed3\u679c\u5931\u8d25: " + e.getMessage(), e);
            }
        } else if (tempFile.exists()) {
            tempFile.delete();
        }

        return replaced;
    }

    /**
     * Media with other extensions, such as emf or wmf, are never counted or replaced.
     */
    private static boolean isReplaceableMediaEntry(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.startsWith("xl/media/")
                && (lower.endsWith(".png")
                        || lower.endsWith(".jpg")
                        || lower.endsWith(".jpeg")
                        || lower.endsWith(".bmp")
                        || lower.endsWith(".gif"));
    }

    /**
     * Re-encodes the replacement into the format named by the entry's extension, with png as the
     * default. If ImageIO cannot decode the input, has no writer for the format, or throws, the
     * original replacement bytes are returned unchanged.
     */
    private static byte[] convertImageForEntry(byte[] imageBytes, String entryName) {
        String lower = entryName == null ? "" : entryName.toLowerCase(Locale.ROOT);
        String format = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "jpg"
                : lower.endsWith(".bmp") ? "bmp"
                        : lower.endsWith(".gif") ? "gif" : "png";

        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            if (image == null) {
                return imageBytes;
            }

            BufferedImage outputImage = image;
            // JPEG output first gets an opaque RGB copy painted over white, because JPEG has no
            // alpha channel; transparent areas become white.
            if ("jpg".equals(format) && image.getColorModel().hasAlpha()) {
                outputImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = outputImage.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.drawImage(image, 0, 0, null);
                g.dispose();
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(outputImage, format, out)) {
                return imageBytes;
            }
            return out.toByteArray();
        } catch (Exception e) {
            logger.warn("\u66ff\u6362\u56fe\u7247\u683c\u5f0f\u8f6c\u6362\u5931\u8d25\uff0c\u5c06\u4f7f\u7528\u539f\u59cb\u56fe\u7247\u5b57\u8282: {}", entryName, e);
            return imageBytes;
        }
    }

    /**
     * Collects the picture shapes of the patriarch in child order and walks them from last to
     * first. The criteria are exclusive in this order: delete-all, then digest, then QR test, then
     * index. A given digest therefore suppresses both the QR test and the index list. Index i is
     * the position among pictures only, not among all shapes. A failed removal is logged per
     * picture; any other error returns 0.
     */
    private static int deleteHssfPictures(HSSFPatriarch patriarch, boolean deleteAll, boolean deleteQrcode,
            List<Integer> specifiedIndices, byte[] targetDigest) {
        try {
            // gather pictures
            ArrayList<HSSFPicture> pictures = new ArrayList<>();
            if (patriarch.getChildren() != null) {
                for (HSSFShape s : patriarch.getChildren()) {
                    if (s instanceof HSSFPicture)
                        pictures.add((HSSFPicture) s);
                }
            }
            if (pictures.isEmpty())
                return 0;
            int deleted = 0;
            HashSet<Integer> indicesSet = specifiedIndices != null ? new HashSet<>(specifiedIndices) : new HashSet<>();
            // The list is a snapshot, so removing shapes from the patriarch does not shift i.
            for (int i = pictures.size() - 1; i >= 0; i--) {
                HSSFPicture pic = pictures.get(i);
                boolean shouldDelete = false;
                if (deleteAll) {
                    shouldDelete = true;
                } else if (targetDigest != null) {
                    byte[] bytes = safeReadHssfPicBytes(pic);
                    if (bytes != null && digestEquals(bytes, targetDigest)) {
                        shouldDelete = true;
                    }
                } else if (deleteQrcode) {
                    byte[] bytes = safeReadHssfPicBytes(pic);
                    if (bytes != null && isQrCodeBytes(bytes)) {
                        shouldDelete = true;
                    }
                } else if (!indicesSet.isEmpty() && indicesSet.contains(i)) {
                    shouldDelete = true;
                }

                if (shouldDelete) {
                    try {
                        patriarch.removeShape(pic);
                        deleted++;
                    } catch (Exception e) {
                        logger.warn("Could not remove HSSF picture: " + pic, e);
                    }
                }
            }
            return deleted;
        } catch (Exception e) {
            logger.warn("deleteHssfPictures failed", e);
            return 0;
        }
    }

    /**
     * Works on the low-level CTDrawing anchors. Delete-all drops every two-cell, one-cell and
     * absolute anchor at once and returns their total, which also counts anchors holding shapes
     * other than pictures. Otherwise pictures are numbered globally: two-cell anchors first, then
     * one-cell, then absolute, each in document order. With two two-cell pictures and one one-cell
     * picture, the one-cell picture is index 2.
     */
    private static int deleteXssfPictures(XSSFDrawing drawing, boolean deleteAll, boolean deleteQrcode,
            List<Integer> specifiedIndices,
            byte[] targetDigest) {
        int deletedCount = 0;
        if (deleteAll) {
            try {
                CTDrawing ctDrawing = drawing.getCTDrawing();
                int count = ctDrawing.sizeOfTwoCellAnchorArray() + ctDrawing.sizeOfOneCellAnchorArray()
                        + ctDrawing.sizeOfAbsoluteAnchorArray();
                ctDrawing.setTwoCellAnchorArray(null);
                ctDrawing.setOneCellAnchorArray(null);
                ctDrawing.setAbsoluteAnchorArray(null);
                return count;
            } catch (Exception e) {
                logger.error("Failed to clear all XSSF images", e);
                return 0;
            }
        }

        CTDrawing ctDrawing = drawing.getCTDrawing();

        // 1. 收集所有 anchor
        class AnchorRef {
            /**
             * type names the anchor array, idx is the position in that array, and imageBytes holds
             * the picture bytes read through the embed relationship, or null if they could not be
             * read.
             */
            final String type;
            final int idx;
            final byte[] imageBytes;

            AnchorRef(String type, int idx, byte[] imageBytes) {
                this.type = type;
                this.idx = idx;
                this.imageBytes = imageBytes;
            }
        }
        ArrayList<AnchorRef> anchors = new ArrayList<>();

        for (int i = 0; i < ctDrawing.sizeOfTwoCellAnchorArray(); i++) {
            CTTwoCellAnchor two = ctDrawing.getTwoCellAnchorArray(i);
            if (two.getPic() != null) {
                // The embed value of the blip is the relationship id that leads from the drawing
                // part to the picture part.
                byte[] bytes = safeReadPicBytes(drawing, two.getPic().getBlipFill().getBlip().getEmbed());
                anchors.add(new AnchorRef("two", i, bytes));
            }
        }
        for (int i = 0; i < ctDrawing.sizeOfOneCellAnchorArray(); i++) {
            CTOneCellAnchor one = ctDrawing.getOneCellAnchorArray(i);
            if (one.getPic() != null) {
                byte[] bytes = safeReadPicBytes(drawing, one.getPic().getBlipFill().getBlip().getEmbed());
                anchors.add(new AnchorRef("one", i, bytes));
            }
        }
        for (int i = 0; i < ctDrawing.sizeOfAbsoluteAnchorArray(); i++) {
            CTAbsoluteAnchor abs = ctDrawing.getAbsoluteAnchorArray(i);
            if (abs.getPic() != null) {
                byte[] bytes = safeReadPicBytes(drawing, abs.getPic().getBlipFill().getBlip().getEmbed());
                anchors.add(new AnchorRef("abs", i, bytes));
            }
        }

        // 2. 统一判断要删的 anchor
        HashSet<Integer> indicesSet = specifiedIndices != null ? new HashSet<>(specifiedIndices) : new HashSet<>();
        ArrayList<Integer> removeGlobalIndices = new ArrayList<>();
        // Unlike the HSSF path, an index match wins first here, then digest, then QR; a given
        // digest still suppresses the QR test.
        for (int globalIdx = 0; globalIdx < anchors.size(); globalIdx++) {
            AnchorRef ref = anchors.get(globalIdx);
            boolean shouldDelete = false;
            // 1. 优先用索引
            if (!indicesSet.isEmpty() && indicesSet.contains(globalIdx)) {
                shouldDelete = true;
            } else if (targetDigest != null) {
                // 2. 用内容比对
                if (ref.imageBytes != null && digestEquals(ref.imageBytes, targetDigest)) {
                    shouldDelete = true;
                }
            } else if (deleteQrcode) {
                // 3. 二维码
                if (ref.imageBytes != null && isQrCodeBytes(ref.imageBytes)) {
                    shouldDelete = true;
                }
            }
            if (shouldDelete) {
                removeGlobalIndices.add(globalIdx);
            }
        }

        // 3. 从后往前删
        Collections.sort(removeGlobalIndices);
        // Deleting by descending global index removes higher positions in each array before lower
        // ones, because global order follows array order within a type. Earlier removals therefore
        // never shift an idx that is still to be removed.
        Collections.reverse(removeGlobalIndices);
        for (int globalIdx : removeGlobalIndices) {
            AnchorRef ref = anchors.get(globalIdx);
            try {
                if ("two".equals(ref.type)) {
                    ctDrawing.removeTwoCellAnchor(ref.idx);
                } else if ("one".equals(ref.type)) {
                    ctDrawing.removeOneCellAnchor(ref.idx);
                } else {
                    ctDrawing.removeAbsoluteAnchor(ref.idx);
                }
                deletedCount++;
            } catch (Exception e) {
                logger.warn("Failed to remove XSSF anchor: type=" + ref.type + ", idx=" + ref.idx, e);
            }
        }

        return deletedCount;
    }

    /**
     * Replace images in HSSF sheet
     */
    private static int replaceImagesInHssfSheet(HSSFSheet sheet, HSSFWorkbook workbook, Map<String, Object> params)
            throws IOException {
        // Swaps selected xls pictures for the replacement image at the same client anchor.
        // Selected are every picture in replace-all mode, the picture at targetIndex (0-based,
        // counting pictures only), or pictures whose bytes hash to targetDigest. With a
        // targetIndex the loop stops after the first replacement.
        File replacementFile = (File) params.get("replacementFile");
        if (replacementFile == null || !replacementFile.exists()) {
            throw new IOException("\u7f3a\u5c11\u66ff\u6362\u540e\u7684\u56fe\u7247\u6587\u4ef6");
        }

        // loadImageData may re-encode input other than PNG, JPEG or BMP to PNG; null means the
        // file could be neither read nor converted.
        ImageData replacementImageData = loadImageData(replacementFile.getAbsolutePath());
        if (replacementImageData == null) {
            throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u66ff\u6362\u56fe\u7247\uff0c\u8bf7\u4f7f\u7528 PNG\u3001JPG\u3001GIF \u6216 BMP \u683c\u5f0f");
        }

        HSSFPatriarch patriarch = sheet.getDrawingPatriarch();
        if (patriarch == null || patriarch.getChildren() == null) {
            return 0;
        }

        List<HSSFPicture> pictures = new ArrayList<>();
        for (HSSFShape shape : patriarch.getChildren()) {
            if (shape instanceof HSSFPicture) {
                pictures.add((HSSFPicture) shape);
            }
        }

        String replaceMode = String.valueOf(params.getOrDefault("replaceMode", "digest"));
        // targetIndex is accepted as any Number here, while the xlsx paths cast it to Integer.
        Integer targetIndex = params.get("targetIndex") instanceof Number
                ? ((Number) params.get("targetIndex")).intValue()
                : null;
        byte[] targetDigest = params.get("targetImageDigest") instanceof byte[]
                ? (byte[]) params.get("targetImageDigest")
                : null;
        boolean replaceAll = "all".equalsIgnoreCase(replaceMode);

        int newPictureIdx = -1;
        int replacedCount = 0;
        int pictureIndex = 0;
        for (int i = 0; i < pictures.size(); i++) {
            HSSFPicture picture = pictures.get(i);
            boolean shouldReplace = replaceAll || (targetIndex != null && pictureIndex == targetIndex);
            if (!shouldReplace && targetDigest != null) {
                HSSFPictureData pictureData = picture.getPictureData();
                shouldReplace = pictureData != null && digestEquals(pictureData.getData(), targetDigest);
            }
            if (shouldReplace) {
                // The picture is added to the workbook lazily and only once, so several replaced
                // shapes share one stored copy and a run that matches nothing adds none.
                if (newPictureIdx < 0) {
                    newPictureIdx = workbook.addPicture(replacementImageData.bytes, replacementImageData.pictureType);
                }
                HSSFClientAnchor anchor = picture.getClientAnchor();
                // The anchor is read before removal and reused, so the new picture keeps the old
                // position and size.
                patriarch.removeShape(picture);
                patriarch.createPicture(anchor, newPictureIdx);
                replacedCount++;
                if (targetIndex != null) {
                    break;
                }
            }
            pictureIndex++;
        }
        return replacedCount;
    }

    private static void replaceImagesInSheet(Sheet sheet, Workbook workbook, Map<String, Object> params)
            throws IOException {
        // In-memory replacement for both formats that rebuilds matched anchors in the drawing. The
        // replacement picture is added to the workbook before any match is attempted. Pictures are
        // visited from the end of each anchor array backwards, so index 0 is the last two-cell
        // picture. In index-only mode the first replacement ends the search.
        logger.info("replaceImagesInSheet: \u5f00\u59cb\u5904\u7406, sheet={}, workbook class={}",
                sheet.getSheetName(), workbook.getClass().getName());
        int replacedCount = 0;
        File replacementFile = (File) params.get("replacementFile");
        if (replacementFile == null) {
            logger.warn("replaceImagesInSheet: replacementFile is null, skipping replace");
            return;
        }

        ImageData replacementImageData = loadImageData(replacementFile.getAbsolutePath());
        if (replacementImageData == null) {
            throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u66ff\u6362\u56fe\u7247\uff0c\u8bf7\u4f7f\u7528 PNG\u3001JPG\u3001GIF \u6216 BMP \u683c\u5f0f");
        }

        int newPictureIdx = workbook.addPicture(replacementImageData.bytes, replacementImageData.pictureType);
        Integer targetIndex = (Integer) params.get("targetIndex");

        // 获取目标图片摘要：直接使用 byte[]，否则由 targetImageFile 计算
        byte[] targetDigest = null;
        // targetImageFile is used only when no digest byte array was supplied; a read failure just
        // leaves the digest null.
        Object targetDigestObj = params.get("targetImageDigest");
        File targetImageFile = (File) params.get("targetImageFile");
        logger.info("replaceImagesInSheet: targetDigestObj = {}, type = {}, targetImageFile = {}", targetDigestObj,
                targetDigestObj != null ? targetDigestObj.getClass().getName() : "null",
                targetImageFile != null ? targetImageFile.getAbsolutePath() : "null");

        if (targetDigestObj instanceof byte[]) {
            targetDigest = (byte[]) targetDigestObj;
        } else if (targetImageFile != null && targetImageFile.exists()) {
            // 如果有 targetImageFile，计算其摘要
            try (FileInputStream tis = new FileInputStream(targetImageFile)) {
                byte[] bytes = IOUtils.toByteArray(tis);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                targetDigest = md.digest(bytes);
                logger.info("replaceImagesInSheet: \u8ba1\u7b97\u4e86targetImageFile\u7684\u6458\u8981");
            } catch (Exception e) {
                logger.error("replaceImagesInSheet: \u8ba1\u7b97targetImageFile\u6458\u8981\u5931\u8d25", e);
            }
        }

        logger.info("replaceImagesInSheet: targetIndex={}, targetDigest={}", targetIndex,
                targetDigest != null ? "provided" : "null");

        String replaceMode = String.valueOf(params.getOrDefault("replaceMode", "digest"));
        boolean replaceAll = "all".equalsIgnoreCase(replaceMode);
        logger.info("replaceImagesInSheet: replaceAll={}, sheet class={}, workbook class={}",
                replaceAll, sheet.getClass().getName(), workbook.getClass().getName());

        // 调试：检查 workbook 中的图片
        int totalPictures = 0;
        try {
            if (workbook instanceof XSSFWorkbook) {
                XSSFWorkbook xssfWorkbook = (XSSFWorkbook) workbook;
                for (XSSFPictureData pic : xssfWorkbook.getAllPictures()) {
                    totalPictures++;
                }
            } else if (workbook instanceof HSSFWorkbook) {
                HSSFWorkbook hssfWorkbook = (HSSFWorkbook) workbook;
                for (HSSFPictureData pic : hssfWorkbook.getAllPictures()) {
                    totalPictures++;
                }
            }
        } catch (Exception e) {
            logger.warn("replaceImagesInSheet: \u68c0\u67e5\u56fe\u7247\u6570\u91cf\u5931\u8d25", e);
        }
        logger.info("replaceImagesInSheet: workbook\u4e2d\u5171\u6709 {} \u5f20\u56fe\u7247, workbook class={}", totalPictures,
                workbook.getClass().getName());

        if (sheet instanceof XSSFSheet) {
            logger.info("replaceImagesInSheet: \u5904\u7406XSSFSheet");
            XSSFSheet xssfSheet = (XSSFSheet) sheet;
            XSSFDrawing drawing = xssfSheet.getDrawingPatriarch();
            logger.info("replaceImagesInSheet: drawing={}", drawing != null ? "not null" : "null");
            if (drawing == null) {
                // 如果没有 drawing，尝试创建一个
                drawing = xssfSheet.createDrawingPatriarch();
                logger.info("replaceImagesInSheet: \u5c1d\u8bd5\u521b\u5efa\u65b0drawing={}", drawing != null ? "not null" : "null");
                if (drawing == null) {
                    logger.info("replaceImagesInSheet: \u4ecd\u7136\u65e0\u6cd5\u83b7\u53d6drawing\uff0c\u8fd4\u56de");
                    return;
                }
            }
            CTDrawing ctDrawing = drawing.getCTDrawing();
            int picIndex = 0;
            logger.info("replaceImagesInSheet: TwoCellAnchor count={}", ctDrawing.sizeOfTwoCellAnchorArray());

            // Reverse iteration keeps the indices of unvisited anchors valid after
            // removeTwoCellAnchor(i).
            for (int i = ctDrawing.sizeOfTwoCellAnchorArray() - 1; i >= 0; i--) {
                CTTwoCellAnchor anchor = ctDrawing.getTwoCellAnchorArray(i);
                if (anchor.getPic() != null) {
                    boolean shouldReplace = replaceAll || (targetIndex != null && picIndex == targetIndex);

                    // 如果还没有匹配到，尝试通过摘要匹配
                    if (!shouldReplace && targetDigest != null) {
                        // The XSSFPicture is found by identity between its CTPicture and this
                        // anchor's pic element, which gives access to its picture data.
                        Optional<XSSFPicture> matchedPic = drawing.getShapes().stream()
                                .filter(s -> s instanceof XSSFPicture)
                                .map(s -> (XSSFPicture) s)
                                .filter(p -> {
                                    try {
                                        return p.getCTPicture() == anchor.getPic();
                                    } catch (Exception e) {
                                        return false;
                                    }
                                }).findFirst();
                        logger.info("replaceImagesInSheet: \u6b63\u5728\u6bd4\u8f83\u56fe\u7247, matchedPic.isPresent={}", matchedPic.isPresent());
                        if (matchedPic.isPresent()) {
                            try {
                                byte[] picData = matchedPic.get().getPictureData().getData();
                                MessageDigest md = MessageDigest.getInstance("SHA-256");
                                byte[] excelDigest = md.digest(picData);
                                logger.info("replaceImagesInSheet: Excel\u56fe\u7247\u6458\u8981\u957f\u5ea6={}, \u76ee\u6807\u56fe\u7247\u6458\u8981\u957f\u5ea6={}",
                                        excelDigest.length, targetDigest.length);
                                boolean isMatch = digestEquals(picData, targetDigest);
                                logger.info("replaceImagesInSheet: \u56fe\u7247\u6bd4\u8f83\u7ed3\u679c={}, excelDigest={}, targetDigest={}",
                                        isMatch, bytesToHex(excelDigest), bytesToHex(targetDigest));
                                if (isMatch) {
                                    shouldReplace = true;
                                    logger.info("replaceImagesInSheet: \u901a\u8fc7\u6458\u8981\u5339\u914d\u5230\u56fe\u7247\uff0c\u7d22\u5f15={}", picIndex);
                                }
                            } catch (Exception e) {
                                logger.warn("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247\u6570\u636e\u8fdb\u884c\u6458\u8981\u6bd4\u8f83", e);
                            }
                        }
                    }

                    if (shouldReplace) {
                        // Get old picture anchor if possible
                        XSSFClientAnchor oldAnchor = drawing.getShapes().stream()
                                .filter(s -> s instanceof XSSFPicture)
                                .map(s -> (XSSFPicture) s)
                                .filter(p -> {
                                    try {
                                        return p.getCTPicture() == anchor.getPic(); // Check if it's the same pic
                                    } catch (Exception e) {
                                        return false;
                                    }
                                })
                                .findFirst()
                                .map(p -> (XSSFClientAnchor) p.getClientAnchor())
                                .orElse(null);

                        // Remove old anchor from drawing
                        ctDrawing.removeTwoCellAnchor(i);

                        // Create new anchor
                        ClientAnchor newAnchor = workbook.getCreationHelper().createClientAnchor();
                        // Only the two-cell path copies the old anchor's cells, offsets and anchor
                        // type. Without a matching picture the new one gets a default anchor.
                        if (oldAnchor != null) {
                            newAnchor.setCol1(oldAnchor.getCol1());
                            newAnchor.setRow1(oldAnchor.getRow1());
                            newAnchor.setCol2(oldAnchor.getCol2());
                            newAnchor.setRow2(oldAnchor.getRow2());
                            newAnchor.setDx1(oldAnchor.getDx1());
                            newAnchor.setDy1(oldAnchor.getDy1());
                            newAnchor.setDx2(oldAnchor.getDx2());
                            newAnchor.setDy2(oldAnchor.getDy2());
                            newAnchor.setAnchorType(oldAnchor.getAnchorType());
                        }

                        drawing.createPicture(newAnchor, newPictureIdx);
                        replacedCount++;

                        if (!replaceAll && targetDigest == null)
                            break;
                    }
                    picIndex++;
                }
            }
            if (replaceAll || (picIndex <= targetIndex) || (targetDigest != null)) {
                // OneCellAnchor
                for (int i = ctDrawing.sizeOfOneCellAnchorArray() - 1; i >= 0; i--) {
                    CTOneCellAnchor oneAnchor = ctDrawing.getOneCellAnchorArray(i);
                    if (oneAnchor.getPic() != null) {
                        boolean shouldReplaceOne = replaceAll || (targetIndex != null && picIndex == targetIndex);
                        if (!shouldReplaceOne && targetDigest != null) {
                            Optional<XSSFPicture> matchedPic = drawing.getShapes().stream()
                                    .filter(s -> s instanceof XSSFPicture)
                                    .map(s -> (XSSFPicture) s)
                                    .filter(p -> {
                                        try {
                                            return p.getCTPicture() == oneAnchor.getPic();
                                        } catch (Exception e) {
                                            return false;
                                        }
                                    }).findFirst();
                            if (matchedPic.isPresent()) {
                                try {
                                    byte[] picData = matchedPic.get().getPictureData().getData();
                                    if (digestEquals(picData, targetDigest)) {
                                        shouldReplaceOne = true;
                                        logger.info("replaceImagesInSheet (OneCell): \u901a\u8fc7\u6458\u8981\u5339\u914d\u5230\u56fe\u7247\uff0c\u7d22\u5f15={}", picIndex);
                                    }
                                } catch (Exception e) {
                                    logger.warn("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247\u6570\u636e\u8fdb\u884c\u6458\u8981\u6bd4\u8f83", e);
                                }
                            }
                        }
                        if (shouldReplaceOne) {
                            ctDrawing.removeOneCellAnchor(i);
                            // The new picture uses a default anchor
                            ClientAnchor newAnchor = workbook.getCreationHelper().createClientAnchor();
                            // One-cell replacements use a default anchor, so the old position is
                            // not kept.
                            drawing.createPicture(newAnchor, newPictureIdx);
                            replacedCount++;
                            if (!replaceAll && targetDigest == null)
                                break;
                        }
                        picIndex++;
                    }
                }
            }

            if (replaceAll || (picIndex <= targetIndex) || (targetDigest != null)) {
                // AbsoluteAnchor (static position)
                for (int i = ctDrawing.sizeOfAbsoluteAnchorArray() - 1; i >= 0; i--) {
                    CTAbsoluteAnchor absAnchor = ctDrawing.getAbsoluteAnchorArray(i);
                    if (absAnchor.getPic() != null) {
                        boolean shouldReplaceAbs = replaceAll || (targetIndex != null && picIndex == targetIndex);
                        if (!shouldReplaceAbs && targetDigest != null) {
                            Optional<XSSFPicture> matchedPic = drawing.getShapes().stream()
                                    .filter(s -> s instanceof XSSFPicture)
                                    .map(s -> (XSSFPicture) s)
                                    .filter(p -> {
                                        try {
                                            return p.getCTPicture() == absAnchor.getPic();
                                        } catch (Exception e) {
                                            return false;
                                        }
                                    }).findFirst();
                            if (matchedPic.isPresent()) {
                                try {
                                    byte[] picData = matchedPic.get().getPictureData().getData();
                                    if (digestEquals(picData, targetDigest)) {
                                        shouldReplaceAbs = true;
                                        logger.info("replaceImagesInSheet (Absolute): \u901a\u8fc7\u6458\u8981\u5339\u914d\u5230\u56fe\u7247\uff0c\u7d22\u5f15={}", picIndex);
                                    }
                                } catch (Exception e) {
                                    logger.warn("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247\u6570\u636e\u8fdb\u884c\u6458\u8981\u6bd4\u8f83", e);
                                }
                            }
                        }
                        if (shouldReplaceAbs) {
                            ctDrawing.removeAbsoluteAnchor(i);
                            // Absolute replacements also use a default anchor, so the picture no
                            // longer sits at its fixed position.
                            ClientAnchor newAnchor = workbook.getCreationHelper().createClientAnchor();
                            drawing.createPicture(newAnchor, newPictureIdx);
                            replacedCount++;
                            if (!replaceAll && targetDigest == null)
                                break;
                        }
                        picIndex++;
                    }
                }
            }

        } else if (sheet instanceof HSSFSheet) {
            logger.info("replaceImagesInSheet: \u5904\u7406HSSFSheet");
            HSSFSheet hssfSheet = (HSSFSheet) sheet;
            HSSFPatriarch patriarch = hssfSheet.getDrawingPatriarch();
            logger.info("replaceImagesInSheet: HSSF patriarch={}", patriarch != null ? "not null" : "null");
            if (patriarch == null) {
                patriarch = hssfSheet.createDrawingPatriarch();
                logger.info("replaceImagesInSheet: \u5c1d\u8bd5\u521b\u5efa\u65b0patriarch={}", patriarch != null ? "not null" : "null");
                if (patriarch == null) {
                    logger.info("replaceImagesInSheet: HSSF patriarch\u4ecd\u7136\u4e3anull\uff0c\u8fd4\u56de");
                    return;
                }
            }

            ArrayList<HSSFPicture> pictures = new ArrayList<>();
            if (patriarch.getChildren() != null) {
                for (HSSFShape shape : patriarch.getChildren()) {
                    if (shape instanceof HSSFPicture) {
                        pictures.add((HSSFPicture) shape);
                    }
                }
            }
            logger.info("replaceImagesInSheet: HSSF pictures count={}", pictures.size());
            if (pictures.isEmpty()) {
                logger.info("replaceImagesInSheet: HSSF pictures\u4e3a\u7a7a\uff0c\u8fd4\u56de");
                return;
            }

            int picIndex = 0;
            // HSSF pictures are also visited from last to first, so picIndex 0 is the last picture
            // in child order.
            for (int i = pictures.size() - 1; i >= 0; i--) {
                HSSFPicture pic = pictures.get(i);
                boolean shouldReplaceHssf = replaceAll || (targetIndex != null && picIndex == targetIndex);

                // 如果还没有匹配到，且提供了 targetDigest，尝试通过摘要匹配
                if (!shouldReplaceHssf && targetDigest != null) {
                    try {
                        HSSFPictureData picData = pic.getPictureData();
                        if (picData != null) {
                            byte[] picBytes = picData.getData();
                            // 计算摘要并比较
                            MessageDigest md = MessageDigest.getInstance("SHA-256");
                            byte[] excelDigest = md.digest(picBytes);
                            logger.info(
                                    "replaceImagesInSheet (HSSF): Excel\u56fe\u7247\u6458\u8981={}, \u76ee\u6807\u56fe\u7247\u6458\u8981={}, \u957f\u5ea6\u5bf9\u6bd4={}/{}",
                                    bytesToHex(excelDigest), bytesToHex(targetDigest), excelDigest.length,
                                    targetDigest.length);
                            // 比较摘要
                            boolean isMatch = digestEquals(picBytes, targetDigest);
                            logger.info("replaceImagesInSheet (HSSF): \u76f4\u63a5\u6bd4\u8f83\u7ed3\u679c={}", isMatch);
                            boolean isMatchDigest = Arrays.equals(excelDigest, targetDigest);
                            logger.info("replaceImagesInSheet (HSSF): \u6458\u8981\u6bd4\u8f83\u7ed3\u679c={}", isMatchDigest);
                            if (isMatch || isMatchDigest) {
                                shouldReplaceHssf = true;
                                logger.info("replaceImagesInSheet (HSSF): \u901a\u8fc7\u6458\u8981\u5339\u914d\u5230\u56fe\u7247\uff0c\u7d22\u5f15={}", picIndex);
                            } else {
                                // 调试：打印前100字节
                                StringBuilder debugBytes = new StringBuilder();
                                int debugLen = Math.min(picBytes.length, 100);
                                for (int b = 0; b < debugLen; b++) {
                                    debugBytes.append(String.format("%02X ", picBytes[b]));
                                }
                                logger.info("replaceImagesInSheet (HSSF): Excel\u56fe\u7247\u524d{}\u5b57\u8282: {}", debugLen,
                                        debugBytes.toString());
                            }
                        }
                    } catch (Exception e) {
                        logger.warn("\u65e0\u6cd5\u8bfb\u53d6HSSF\u56fe\u7247\u6570\u636e\u8fdb\u884c\u6458\u8981\u6bd4\u8f83", e);
                    }
                }

                if (shouldReplaceHssf) {
                    HSSFClientAnchor oldAnchor = pic.getClientAnchor();
                    try {
                        patriarch.removeShape(pic);
                    } catch (Exception e) {
                        logger.warn("Failed to remove HSSF shape, will overwrite.", e);
                    }
                    patriarch.createPicture(oldAnchor, newPictureIdx);
                    replacedCount++;
                    if (!replaceAll && targetDigest == null)
                        break;
                }
                picIndex++;
            }
        }
    }

    /**
     * Visits every existing row and each chosen column, and takes the cell's hyperlink address and
     * text. The first value that is an http(s) URL or an existing local file is loaded, the cell
     * is resized, pictures already anchored there are cleared, and the new picture is anchored at
     * the cell's top-left corner. Returns the number of pictures inserted. Failed loads are
     * skipped and reported in params as convertSkippedCount and convertFirstFailedUrl, so params
     * must be mutable.
     */
    @SuppressWarnings("unchecked")
    private static int convertUrlToImageInSheet(Sheet sheet, Workbook workbook, Map<String, Object> params) {
        logger.info("convertUrlToImageInSheet: \u5f00\u59cb\u5904\u7406, params={}", params);
        // Ensure drawing patriarch
        Drawing drawing = sheet.getDrawingPatriarch();
        if (drawing == null) {
            // A drawing is created on sheets that lack one, so createPicture always has a target.
            drawing = sheet.createDrawingPatriarch();
        }

        // Parse parameters
        boolean allColumns = Boolean.parseBoolean(String.valueOf(params.getOrDefault("allColumns", "false")));
        // colIndices must be an ArrayList of 0-based column numbers; null and negative entries are
        // skipped later.
        ArrayList<Integer> colIndices = (ArrayList<Integer>) params.get("colIndices");

        // allColumns replaces colIndices with 0 up to the widest row's last cell number, so rows
        // reaching column E give columns 0 to 4.
        if (allColumns) {
            colIndices = new ArrayList<>();
            // Add all column indices from 0 to maxCol
            int maxCol = 0;
            for (Row row : sheet) {
                if (row.getLastCellNum() > maxCol) {
                    maxCol = row.getLastCellNum();
                }
            }
            for (int i = 0; i < maxCol; i++) {
                colIndices.add(i);
            }
        }

        if (colIndices == null || colIndices.isEmpty()) {
            logger.warn("No columns to process for sheet: " + sheet.getSheetName());
            return 0;
        }

        // Defaults are cover, cell resizing on, auto width and height, and aspect ratio locked.
        // cellWidth and cellHeight are read only for fixed mode and must be positive integers.
        String imagePosition = String.valueOf(params.getOrDefault("imagePosition", "cover")); // cover/left/right
        boolean adjustCellSize = Boolean.parseBoolean(String.valueOf(params.getOrDefault("adjustCellSize", "true")));
        String cellWidthMode = String.valueOf(params.getOrDefault("cellWidthMode", "auto")); // auto/fixed/none
        String cellHeightMode = String.valueOf(params.getOrDefault("cellHeightMode", "auto")); // auto/fixed/none
        boolean lockAspectRatio = Boolean.parseBoolean(String.valueOf(params.getOrDefault("lockAspectRatio", "true")));
        Integer fixedCellWidth = parsePositiveInt(params.get("cellWidth"));
        Integer fixedCellHeight = parsePositiveInt(params.get("cellHeight"));

        int insertedCount = 0;
        int skippedCount = 0;
        String firstFailedUrl = null;

        // Iterate all rows
        Iterator<Row> rowIterator = sheet.rowIterator();
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();

            for (Integer colIdx : colIndices) {
                if (colIdx == null || colIdx < 0)
                    continue;
                final int targetCol = colIdx;  // 原始列，用于获取 URL 值

                // 计算图片插入位置列
                // cover: 插入在原列，覆盖显示
                // left: 插入在更小的位置（左侧列）
                // right: 插入在更大的位置（右侧列）
                final int insertCol;
                // left clamps at column 0, so in the first column the picture lands in that same
                // column. The text is still kept there, since only cover mode clears it. right has
                // no upper bound.
                if ("left".equalsIgnoreCase(imagePosition)) {
                    insertCol = Math.max(0, targetCol - 1);
                } else if ("right".equalsIgnoreCase(imagePosition)) {
                    insertCol = targetCol + 1;
                } else {
                    insertCol = targetCol;  // cover模式
                }

                // Rows without a cell in the source column are skipped, and the row iterator only
                // visits rows that exist.
                Cell cell = row.getCell(targetCol);
                if (cell == null)
                    continue;
                // Candidate texts in priority order: the hyperlink address first, then the string
                // value or a formula's string result. A formula with a numeric result throws in
                // getStringCellValue and adds nothing.
                List<String> sourceValues = new ArrayList<>();
                String value = null;
                try {
                    // Prefer hyperlink address when available
                    if (cell.getHyperlink() != null && cell.getHyperlink().getAddress() != null) {
                        value = cell.getHyperlink().getAddress();
                        sourceValues.add(value);
                    }
                } catch (Exception ignored) {}

                try {
                    if (cell.getCellType() == CellType.STRING) {
                        value = cell.getStringCellValue();
                        sourceValues.add(value);
                    } else if (cell.getCellType() == CellType.FORMULA) {
                        // Use formula result as string
                        try {
                            value = cell.getStringCellValue();
                            sourceValues.add(value);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {}

                String imageSource = null;
                boolean isUrl = false;
                for (String rawValue : sourceValues) {
                    if (rawValue == null || rawValue.isBlank()) {
                        continue;
                    }
                    // Wrapping quotes, typographic quotes and angle brackets are stripped before
                    // testing, so a quoted or bracketed path still resolves.
                    value = normalizePathText(rawValue);
                    isUrl = isHttpUrl(value);
                    // Local values are checked against the file system here, so a path that does
                    // not exist is treated as plain text and skipped.
                    File localImageFile = isUrl ? null : resolveLocalReadableFile(value);
                    boolean isFile = localImageFile != null;
                    if (isUrl || isFile) {
                        imageSource = isUrl ? value : localImageFile.getAbsolutePath();
                        break;
                    }
                    logger.info("convertUrlToImage: \u8df3\u8fc7\u975eURL\u548c\u6587\u4ef6, value={}", value);
                }

                if (imageSource != null) {
                    logger.info("convertUrlToImage: \u51c6\u5907\u52a0\u8f7d\u56fe\u7247, value={}", imageSource);
                    try {
                        ImageData imageData = loadImageData(imageSource);
                        // An empty result counts as skipped. The reason comes from the ThreadLocal
                        // that loadImageData cleared at its start, so it belongs to this attempt.
                        // continue moves on to the next column of the same row.
                        if (imageData == null || imageData.bytes == null || imageData.bytes.length == 0) {
                            skippedCount++;
                            if (firstFailedUrl == null) {
                                firstFailedUrl = imageSource;
                            }
                            String reason = imageData != null && imageData.bytes != null
                                    ? "empty-bytes"
                                    : lastDownloadFailReason.get();
                            logger.warn("\u65e0\u6cd5\u4e0b\u8f7d\u6216\u8bc6\u522b\u56fe\u7247\uff0c\u8df3\u8fc7\uff1asheet=" + sheet.getSheetName()
                                    + ", row=" + row.getRowNum()
                                    + ", col=" + targetCol
                                    + ", url=" + imageSource
                                    + ", reason=" + (reason == null ? "unknown" : reason));
                            continue;
                        }

                        // The picture is stored in the workbook first so its index is known when
                        // the anchor is created.
                        int pictureIdx = workbook.addPicture(imageData.bytes, imageData.pictureType);
                        logger.info("convertUrlToImage: \u6210\u529f\u52a0\u8f7d\u56fe\u7247, url={}, bytesLength={}", imageSource, imageData.bytes.length);

                        // Read image real pixel size for aspect ratio
                        BufferedImage imgForSize = null;
                        try {
                            // The pixel size is used only for sizing. When ImageIO cannot decode
                            // the bytes, imgForSize stays null, auto sizing is skipped and the
                            // picture is stretched to the cell.
                            imgForSize = ImageIO.read(new ByteArrayInputStream(imageData.bytes));
                            logger.info("convertUrlToImage: \u56fe\u7247\u5c3a\u5bf8 {}x{}", imgForSize.getWidth(),
                                    imgForSize.getHeight());
                        } catch (Exception ignore) {
                            logger.warn("convertUrlToImage: \u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247\u5c3a\u5bf8", ignore);
                        }

                        // 自动调整单元格尺寸（在 anchor 计算之前）
                        logger.info("convertUrlToImage: adjustCellSize={}, cellWidthMode={}, cellHeightMode={}",
                                adjustCellSize, cellWidthMode, cellHeightMode);
                        // Sizing happens before the anchor math, so the cell size read back below
                        // reflects the new width and height. Auto width clamps the image width to
                        // 50–1000 px and auto height clamps the image height to 30–400 px; a
                        // 1200x300 image sets a 1000 px width and a 300 px height.
                        if (adjustCellSize) {
                            int widthCol = insertCol;  // 使用实际插入列
                            logger.info("adjustCellSize: \u6a21\u5f0f={}, targetCol={}, insertCol={}, imgSize={}x{}",
                                imagePosition, targetCol, insertCol,
                                imgForSize != null ? imgForSize.getWidth() : 0, imgForSize != null ? imgForSize.getHeight() : 0);

                            if ("auto".equalsIgnoreCase(cellWidthMode)){
                                if (imgForSize != null) {
                                    int targetWidth = clampPixels(imgForSize.getWidth(), 50, 1000);
                                    setColumnWidthPixels(sheet, widthCol, targetWidth);
                                    logger.info("adjustCellSize: \u8bbe\u7f6e\u5217\u5bbd\u4e3a {} \u50cf\u7d20", targetWidth);
                                }
                            } else if ("fixed".equalsIgnoreCase(cellWidthMode) && fixedCellWidth != null) {
                                setColumnWidthPixels(sheet, widthCol, fixedCellWidth);
                                logger.info("adjustCellSize: \u8bbe\u7f6e\u5217\u5bbd\u4e3a\u56fa\u5b9a\u503c {} \u50cf\u7d20", fixedCellWidth);
                            }

                            if ("auto".equalsIgnoreCase(cellHeightMode)) {
                                if (imgForSize != null) {
                                    int targetHeight = clampPixels(imgForSize.getHeight(), 30, 400);
                                    setRowHeightPixels(row, targetHeight);
                                    logger.info("adjustCellSize: \u8bbe\u7f6e\u884c\u9ad8\u4e3a {} \u50cf\u7d20", targetHeight);
                                }
                            } else if ("fixed".equalsIgnoreCase(cellHeightMode) && fixedCellHeight != null) {
                                setRowHeightPixels(row, fixedCellHeight);
                                logger.info("adjustCellSize: \u8bbe\u7f6e\u884c\u9ad8\u4e3a\u56fa\u5b9a\u503c {} \u50cf\u7d20", fixedCellHeight);
                            }
                        }

                        // 在 create picture 之前，清除插入列和目标列的旧锚点
                        final int actualTargetCol = targetCol;
                        final int actualRowNum = row.getRowNum();
                        // 清除 HSSF 旧图片
                        if (workbook instanceof HSSFWorkbook && drawing instanceof HSSFPatriarch) {
                            // Any picture whose anchor spans this row and either the insert column
                            // or the source column is removed, so converting the same cell again
                            // replaces the earlier picture instead of stacking a second one.
                            HSSFPatriarch patriarch = (HSSFPatriarch) drawing;
                            if (patriarch.getChildren() != null) {
                                List<HSSFShape> toRemove = new ArrayList<>();
                                for (HSSFShape shape : patriarch.getChildren()) {
                                    if (shape instanceof HSSFPicture) {
                                        HSSFPicture pic = (HSSFPicture) shape;
                                        HSSFClientAnchor anchor = pic.getClientAnchor();
                                        if (anchor != null) {
                                            int anchorCol1 = anchor.getCol1();
                                            int anchorCol2 = anchor.getCol2();
                                            int anchorRow1 = anchor.getRow1();
                                            int anchorRow2 = anchor.getRow2();
                                            // 检查 anchor 是否在插入列或目标列范围内
                                            boolean colOverlapInsert = (anchorCol2 >= insertCol) && (anchorCol1 <= insertCol);
                                            boolean colOverlapTarget = (anchorCol2 >= actualTargetCol) && (anchorCol1 <= actualTargetCol);
                                            boolean rowOverlap = (anchorRow2 >= actualRowNum) && (anchorRow1 <= actualRowNum);
                                            if ((colOverlapInsert || colOverlapTarget) && rowOverlap) {
                                                toRemove.add(shape);
                                            }
                                        }
                                    }
                                }
                                for (HSSFShape shape : toRemove) {
                                    try { patriarch.removeShape(shape); } catch (Exception ignored) {}
                                }
                            }
                        }
                        // 清除 XSSF 旧图片
                        else if (sheet instanceof XSSFSheet) {
                            XSSFSheet xs = (XSSFSheet) sheet;
                            XSSFDrawing xd = (XSSFDrawing) drawing;
                            try {
                                CTDrawing ct = xd.getCTDrawing();
                                // 清除 TwoCellAnchor
                                List<Integer> toRemoveTwoCell = new ArrayList<>();
                                // Two-cell anchors are tested by their cell range, one-cell
                                // anchors only by their start cell, and absolute anchors are left
                                // alone. Indices are removed in descending order so earlier
                                // removals do not shift later ones.
                                for (int i = 0; i < ct.sizeOfTwoCellAnchorArray(); i++) {
                                    CTTwoCellAnchor a = ct.getTwoCellAnchorArray(i);
                                    if (a.getFrom() != null && a.getTo() != null) {
                                        int fromCol = a.getFrom().getCol();
                                        int toCol = a.getTo().getCol();
                                        int fromRow = a.getFrom().getRow();
                                        int toRow = a.getTo().getRow();
                                        // 检查 anchor 是否在插入列或目标列范围内
                                        boolean colOverlapInsert = (toCol >= insertCol) && (fromCol <= insertCol);
                                        boolean colOverlapTarget = (toCol >= actualTargetCol) && (fromCol <= actualTargetCol);
                                        boolean rowOverlap = (toRow >= actualRowNum) && (fromRow <= actualRowNum);
                                        if ((colOverlapInsert || colOverlapTarget) && rowOverlap) {
                                            toRemoveTwoCell.add(i);
                                        }
                                    }
                                }
                                Collections.sort(toRemoveTwoCell, Collections.reverseOrder());
                                for (int idx : toRemoveTwoCell) {
                                    ct.removeTwoCellAnchor(idx);
                                }
                                // 清除 OneCellAnchor
                                List<Integer> toRemoveOneCell = new ArrayList<>();
                                for (int i = 0; i < ct.sizeOfOneCellAnchorArray(); i++) {
                                    CTOneCellAnchor a = ct.getOneCellAnchorArray(i);
                                    if (a.getFrom() != null) {
                                        int fromCol = a.getFrom().getCol();
                                        int fromRow = a.getFrom().getRow();
                                        boolean isAtInsertCol = (fromCol == insertCol) && (fromRow == actualRowNum);
                                        boolean isAtTargetCol = (fromCol == actualTargetCol) && (fromRow == actualRowNum);
                                        if (isAtInsertCol || isAtTargetCol) {
                                            toRemoveOneCell.add(i);
                                        }
                                    }
                                }
                                Collections.sort(toRemoveOneCell, Collections.reverseOrder());
                                for (int idx : toRemoveOneCell) {
                                    ct.removeOneCellAnchor(idx);
                                }
                            } catch (Exception ignored) {}
                        }

                        // Determine cell pixel dimensions (approximate)
                        int cellPxW = getColumnWidthPixels(sheet, insertCol);  // 使用 insertCol 获取列宽
                        // Both sizes are read back through the same approximate conversions used
                        // to set them: 7 px per 256 width units, and 1.333 px per point.
                        int cellPxH = getRowHeightPixels(row);

                        // Fallback if cell has no width/height set (Excel default may be small, e.g. width=0)
                        if (cellPxW < 50 && imgForSize != null)
                            cellPxW = Math.max(imgForSize.getWidth(), 100);
                        // A narrow or short cell falls back to the image's own size, with floors
                        // of 100 and 50 px. A 30 px column with a 300x200 image gives cellPxW 300,
                        // so the full width is kept.
                        if (cellPxH < 20 && imgForSize != null)
                            cellPxH = Math.max(imgForSize.getHeight(), 50);
                        // Also ensure non-zero
                        if (cellPxW <= 0) cellPxW = imgForSize != null ? Math.max(imgForSize.getWidth(), 100) : 100;
                        if (cellPxH <= 0) cellPxH = imgForSize != null ? Math.max(imgForSize.getHeight(), 50) : 50;
                        logger.info("\u56fe\u7247\u5c3a\u5bf8: cellPxW={}, cellPxH={}", cellPxW, cellPxH);

                        int imgDisplayW, imgDisplayH;
                        if (lockAspectRatio && imgForSize != null) {
                            // Fit image into cell area preserving aspect ratio
                            int imgW = Math.max(1, imgForSize.getWidth());
                            int imgH = Math.max(1, imgForSize.getHeight());
                            // The scale is the smaller of the two fit ratios, capped at 1 so small
                            // images are never enlarged. A 400x200 image in a 100x80 cell scales
                            // by 0.25 to 100x50, while a 50x40 image stays 50x40.
                            double scale = Math.min((double) cellPxW / imgW, (double) cellPxH / imgH);
                            scale = Math.min(scale, 1.0); // don't enlarge beyond original
                            imgDisplayW = (int) Math.round(imgW * scale);
                            imgDisplayH = (int) Math.round(imgH * scale);
                        } else {
                            // Stretch/fill cell
                            imgDisplayW = cellPxW;
                            imgDisplayH = cellPxH;
                        }
                        logger.info("\u56fe\u7247\u663e\u793a\u5c3a\u5bf8: imgDisplayW={}, imgDisplayH={}", imgDisplayW, imgDisplayH);

                        // Create anchor with DX/DY computed from the display size
                        if (sheet instanceof HSSFSheet) {
                            // HSSF offsets are fractions of the cell, 0–1023 across and 0–255
                            // down. With col2 and row2 equal to col1 and row1, the picture ends
                            // inside the start cell. 50 px shown in a 100 px wide cell gives dx2 =
                            // round(511.5) = 512.
                            HSSFClientAnchor ha = new HSSFClientAnchor();
                            ha.setCol1(insertCol);
                            ha.setRow1(row.getRowNum());
                            ha.setCol2(insertCol);
                            ha.setRow2(row.getRowNum());
                            ha.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                            ha.setDx1(0);
                            ha.setDy1(0);
                            int dx2 = pixelsToDxHssf(imgDisplayW, cellPxW);
                            int dy2 = pixelsToDyHssf(imgDisplayH, cellPxH);
                            ha.setDx2(dx2);
                            ha.setDy2(dy2);
                            ((HSSFPatriarch) drawing).createPicture(ha, pictureIdx);
                        } else if (sheet instanceof XSSFSheet) {
                            XSSFSheet xs = (XSSFSheet) sheet;
                            XSSFDrawing xd = (XSSFDrawing) drawing;
                            // XSSF offsets are in EMUs from the corner of the start cell, 9525 per
                            // pixel, so a 100 px wide picture gets dx2 = 952500 whatever the cell
                            // width.
                            XSSFClientAnchor xa = new XSSFClientAnchor();
                            xa.setCol1(insertCol);
                            xa.setRow1(row.getRowNum());
                            xa.setCol2(insertCol);
                            xa.setRow2(row.getRowNum());
                            xa.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                            // Position to cell origin
                            xa.setDx1(0);
                            xa.setDy1(0);
                            // Compute dx2, dy2 so picture size equals imgDisplayW/H
                            int dx2 = pxToEmu(imgDisplayW);
                            int dy2 = pxToEmu(imgDisplayH);
                            xa.setDx2(dx2);
                            xa.setDy2(dy2);
                            xd.createPicture(xa, pictureIdx);
                        } else {
                            // Generic fallback
                            CreationHelper helper = workbook.getCreationHelper();
                            ClientAnchor anchor = helper.createClientAnchor();
                            anchor.setCol1(insertCol);
                            anchor.setRow1(row.getRowNum());
                            anchor.setCol2(insertCol);
                            anchor.setRow2(row.getRowNum());
                            anchor.setDx1(0);
                            anchor.setDy1(0);
                            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                            // 使用像素近似计算（不完美）
                            anchor.setDx2(pxToEmu(imgDisplayW));
                            anchor.setDy2(pxToEmu(imgDisplayH));
                            drawing.createPicture(anchor, pictureIdx);
                        }

                        // cover 模式下，除非 keepOriginalText=true，否则清空原单元格文本
                        boolean keepOriginalText = Boolean.parseBoolean(String.valueOf(params.getOrDefault("keepOriginalText", "false")));
                        // setBlank followed by an empty string leaves an empty string value in the
                        // cell. keepOriginalText keeps the source text under the picture.
                        if ("cover".equalsIgnoreCase(imagePosition) && !keepOriginalText) {
                            cell.setBlank();
                            cell.setCellValue("");
                        }

                        // Remove hyperlink from original cell
                        try {
                            if (cell.getHyperlink() != null) {
                                // The hyperlink is removed in every position mode, so the cell no
                                // longer links to the source.
                                cell.setHyperlink(null);
                            }
                        } catch (Exception ignored) {}

                        insertedCount++;
                    } catch (Exception e) {
                        // A failure after the image loaded is logged but is not counted in
                        // convertSkippedCount.
                        logger.warn("Failed to load image from " + value, e);
                    }
                }
            }
        }
        if (skippedCount > 0) {
            // Written only when non-zero, and a later sheet's value replaces one left by an
            // earlier sheet.
            params.put("convertSkippedCount", skippedCount);
        }
        if (firstFailedUrl != null) {
            params.put("convertFirstFailedUrl", firstFailedUrl);
        }
        return insertedCount;
    }

    /**
     * 安全解析正整数参数。
     * 用于解析 cellWidth/cellHeight 等尺寸参数。
     */
    private static Integer parsePositiveInt(Object raw) {
        // " 120 " gives 120, while "0", "-5", "" and "12px" give null, and fixed sizing is then
        // skipped.
        if (raw == null)
            return null;
        String s = String.valueOf(raw).trim();
        if (s.isEmpty())
            return null;
        try {
            int v = Integer.parseInt(s);
            return v > 0 ? v : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 设置列宽（像素 → Excel 列宽单位，约 7 像素对应 256 单位）。
     * 用于自动调整图片插入后的列宽，使其容纳完整图片。
     */
    private static void setColumnWidthPixels(Sheet sheet, int col, int pixels) {
        // Excel column width units ~ 7 px per character (256 units)
        int widthUnits = Math.max(0, (int) Math.round((pixels * 256.0) / 7.0));
        // 70 px gives round(70*256/7) = 2560 units. The result is capped at 255*256 = 65280, the
        // largest width setColumnWidth accepts.
        sheet.setColumnWidth(col, Math.min(widthUnits, 255 * 256));
    }

    /**
     * 设置行高（像素 → Pt，1pt≈1.333px）。
     * 用于自动调整图片插入后的行高，使其容纳完整图片。
     */
    private static void setRowHeightPixels(Row row, int pixels) {
        // Excel row height in points; pixel \approx pt * 1.333 (96 DPI)
        float points = (float) (pixels / 1.333);
        // 40 px gives 40/1.333 ≈ 30.0 pt and then 600 twips. The second call sets the same height
        // in twips, so the rounded value is what stays.
        row.setHeightInPoints(points);
        row.setHeight((short) Math.round(points * 20)); // HSSF expects twips (1/20 pt)
    }

    /**
     * 获取列宽（单位：像素）。
     * 用于计算图片插入时的尺寸限制。
     */
    private static int getColumnWidthPixels(Sheet sheet, int col) {
        try {
            // The inverse of setColumnWidthPixels, floored at 1: 2560 units give 70 px. An error
            // gives 1, so the caller's small-cell fallbacks take over.
            int widthUnits = sheet.getColumnWidth(col);
            return Math.max(1, (int) Math.round(widthUnits * 7.0 / 256.0));
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * 获取行高（单位：像素）。
     * 用于计算图片插入时的尺寸限制。
     */
    private static int getRowHeightPixels(Row row) {
        try {
            // A 15 pt row gives round(19.995) = 20 px.
            float points = row.getHeightInPoints();
            return Math.max(1, (int) Math.round(points * 1.333));
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * 像素转 DX（x 方向偏移量，范围 0-1023）。
     */
    private static int pixelsToDx(int px, int cellPxW) {
        // Clamped to 0–1023, so 120 px in a 100 px cell gives 1023.
        if (cellPxW <= 0)
            return 0;
        int v = (int) Math.round(px * 1023.0 / cellPxW);
        return Math.max(0, Math.min(1023, v));
    }

    /**
     * px as a share of the cell width, scaled to 1023: 25 px of 100 gives round(255.75) = 256. A
     * zero or negative cell width gives 0.
     */
    private static int pixelsToDxHssf(int px, int cellPxW) {
        if (cellPxW <= 0)
            return 0;
        int v = (int) Math.round(px * 1023.0 / cellPxW);
        return Math.max(0, Math.min(1023, v));
    }

    /**
     * px as a share of the cell height, scaled to 255: 30 of 60 px gives round(127.5) = 128,
     * clamped to 0–255.
     */
    private static int pixelsToDyHssf(int px, int cellPxH) {
        if (cellPxH <= 0)
            return 0;
        int v = (int) Math.round(px * 255.0 / cellPxH);
        return Math.max(0, Math.min(255, v));
    }

    /**
     * 像素转 DY（y 方向偏移量，范围 0-255）。
     */
    private static int pixelsToDy(int px, int cellPxH) {
        // Clamped at 255 for pictures taller than the cell, and 0 for a zero or negative cell
        // height.
        if (cellPxH <= 0)
            return 0;
        int v = (int) Math.round(px * 255.0 / cellPxH);
        return Math.max(0, Math.min(255, v));
    }

    /**
     * 像素转 EMU（English Metric Units）。
     * 1 像素 ≈ 9525 EMU（914400 EMU/英寸 ÷ 96 像素/英寸）。
     * 用于设置图片在 Excel 中的显示尺寸。
     */
    private static int pxToEmu(int px) {
        // EMU per px at 96 DPI is 9525
        long v = (long) px * 9525L;
        // Computed in long so large pixel counts saturate at Integer.MAX_VALUE instead of
        // wrapping; 100 px gives 952500.
        if (v > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        if (v < Integer.MIN_VALUE)
            return Integer.MIN_VALUE;
        return (int) v;
    }

    /**
     * 限制像素值在指定范围内。
     * 确保列宽/行高不会过小导致图片无法显示。
     */
    private static int clampPixels(int v, int min, int max) {
        // clampPixels(20, 30, 400) gives 30 and clampPixels(1200, 50, 1000) gives 1000.
        if (v < min)
            return min;
        if (v > max)
            return max;
        return v;
    }

    /**
     * 判断 XSSF 图片是否为二维码。
     *
     * @param picture XSSF 图片对象
     * @return 能解码出二维码时返回 true；图片数据不可读时返回 false
     */
    private static boolean isQrCode(XSSFPicture picture) {
        // Reads the picture data and passes it to isQrCodeBytes; any error counts as not a QR
        // code.
        try {
            XSSFPictureData data = picture.getPictureData();
            if (data == null)
                return false;
            return isQrCodeBytes(data.getData());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes the bytes with ImageIO and tries each prepared variant until one decodes as a QR
     * code. Empty or undecodable images are false, so formats ImageIO cannot read are never taken
     * for QR codes. Only the presence of a code matters; the decoded text is ignored.
     */
    private static boolean isQrCodeBytes(byte[] bytes) {
        try {
            if (bytes == null || bytes.length == 0)
                return false;
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null)
                return false;
            for (BufferedImage candidate : buildQrCandidates(image)) {
                if (canDecodeQr(candidate)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries up to six decodes with TRY_HARDER and QR as the only format. First the hybrid and
     * global-histogram binarisers run on the image, then the same pair on its inverted luminance
     * for light-on-dark codes, and last both binarisers with PURE_BARCODE for tightly cropped
     * codes. Any success returns true.
     */
    private static boolean canDecodeQr(BufferedImage image) {
        if (image == null)
            return false;
        Map<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        Map<DecodeHintType, Object> pureHints = new HashMap<>(hints);
        pureHints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

        BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(image);
        if (tryDecodeQr(new BinaryBitmap(new HybridBinarizer(source)), hints))
            return true;
        if (tryDecodeQr(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints))
            return true;

        LuminanceSource inverted = source.invert();
        if (tryDecodeQr(new BinaryBitmap(new HybridBinarizer(inverted)), hints))
            return true;
        if (tryDecodeQr(new BinaryBitmap(new GlobalHistogramBinarizer(inverted)), hints))
            return true;

        if (tryDecodeQr(new BinaryBitmap(new HybridBinarizer(source)), pureHints))
            return true;
        if (tryDecodeQr(new BinaryBitmap(new GlobalHistogramBinarizer(source)), pureHints))
            return true;
        return false;
    }

    /**
     * A new MultiFormatReader per attempt carries no state between hint sets. NotFoundException
     * and every other decode failure both mean false.
     */
    private static boolean tryDecodeQr(BinaryBitmap bitmap, Map<DecodeHintType, Object> hints) {
        try {
            Result result = new MultiFormatReader().decode(bitmap, hints);
            return result != null;
        } catch (NotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds variants in order: the image, a copy flattened on white, and a centred square crop.
     * Then, for each of these three bases, a copy with a white margin and, for small images,
     * nearest-neighbour upscales are added. A 200x300 image, with a short side of 200, gets 2x, 3x
     * and 4x copies of each base but no 6x, which applies only below 128 px.
     */
    private static List<BufferedImage> buildQrCandidates(BufferedImage image) {
        ArrayList<BufferedImage> candidates = new ArrayList<>();
        addQrCandidate(candidates, image);

        BufferedImage whiteBase = flattenOnWhite(image);
        addQrCandidate(candidates, whiteBase);

        BufferedImage square = centerCropSquare(whiteBase);
        addQrCandidate(candidates, square);

        ArrayList<BufferedImage> bases = new ArrayList<>();
        bases.add(image);
        bases.add(whiteBase);
        bases.add(square);

        for (BufferedImage base : bases) {
            if (base == null) continue;
            addQrCandidate(candidates, addQuietZone(base));

            int minDimension = Math.min(base.getWidth(), base.getHeight());
            if (minDimension > 0 && minDimension < 512) {
                addQrCandidate(candidates, scaleImage(base, 2.0));
                addQrCandidate(candidates, scaleImage(base, 3.0));
                addQrCandidate(candidates, scaleImage(base, 4.0));
            }
            if (minDimension > 0 && minDimension < 128) {
                addQrCandidate(candidates, scaleImage(base, 6.0));
            }
        }
        return candidates;
    }

    /**
     * Skips null or empty images and anything already in the list by identity. centerCropSquare
     * returns its input for square images, so that repeat is not tried twice.
     */
    private static void addQrCandidate(List<BufferedImage> candidates, BufferedImage image) {
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return;
        }
        for (BufferedImage existing : candidates) {
            if (existing == image) {
                return;
            }
        }
        candidates.add(image);
    }

    /**
     * Paints the image over white into an RGB copy, so transparent pixels become white for the
     * binarisers.
     */
    private static BufferedImage flattenOnWhite(BufferedImage image) {
        if (image == null) return null;
        BufferedImage flattened = new BufferedImage(
                image.getWidth(),
                image.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = flattened.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, flattened.getWidth(), flattened.getHeight());
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        return flattened;
    }

    /**
     * 300x200 gives side 200 at x 50, y 0, cutting 50 px from each side. Square or empty images
     * are returned as they are.
     */
    private static BufferedImage centerCropSquare(BufferedImage image) {
        if (image == null) return null;
        int width = image.getWidth();
        int height = image.getHeight();
        int side = Math.min(width, height);
        if (side <= 0 || width == height) {
            return image;
        }
        int x = Math.max(0, (width - side) / 2);
        int y = Math.max(0, (height - side) / 2);
        BufferedImage cropped = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = cropped.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, side, side);
            g.drawImage(image, 0, 0, side, side, x, y, x + side, y + side, null);
        } finally {
            g.dispose();
        }
        return cropped;
    }

    /**
     * Adds a white border on every side of 18% of the shorter side, with a minimum of 8 px.
     * 100x100 gets 18 px and becomes 136x136, while 20x30 gets 8 px and becomes 36x46. QR decoders
     * need a light margin around the code, which tight crops lack.
     */
    private static BufferedImage addQuietZone(BufferedImage image) {
        if (image == null) return null;
        int shortest = Math.min(image.getWidth(), image.getHeight());
        if (shortest <= 0) return image;
        int margin = Math.max(8, (int) Math.round(shortest * 0.18));
        BufferedImage padded = new BufferedImage(
                image.getWidth() + margin * 2,
                image.getHeight() + margin * 2,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = padded.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, padded.getWidth(), padded.getHeight());
            g.drawImage(image, margin, margin, null);
        } finally {
            g.dispose();
        }
        return padded;
    }

    /**
     * Nearest-neighbour interpolation keeps module edges hard instead of blurring them.
     * TYPE_CUSTOM cannot be used to create a new image, so such inputs are scaled into ARGB.
     * Factors of 1 or below return the input unchanged. 100x60 at 3.0 gives 300x180.
     */
    private static BufferedImage scaleImage(BufferedImage image, double scale) {
        if (image == null || scale <= 1.0) {
            return image;
        }
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height,
                image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
        Graphics2D g = scaled.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(image, 0, 0, width, height, null);
        } finally {
            g.dispose();
        }
        return scaled;
    }

    /**
     * expectedDigest must be the SHA-256 of the exact stored bytes, so a visually identical image
     * encoded differently does not match. Nulls and errors give false.
     */
    private static boolean digestEquals(byte[] imageBytes, byte[] expectedDigest) {
        try {
            if (imageBytes == null || expectedDigest == null)
                return false;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(imageBytes);
            return Arrays.equals(digest, expectedDigest);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Follows the relationship id from the drawing part. Returns null when the id is blank, points
     * at a part that is not picture data, or cannot be read, which leaves that picture out of
     * digest and QR tests.
     */
    private static byte[] safeReadPicBytes(XSSFDrawing drawing, String relId) {
        try {
            if (drawing == null || relId == null || relId.isBlank())
                return null;
            POIXMLDocumentPart part = drawing.getRelationById(relId);
            if (!(part instanceof XSSFPictureData))
                return null;
            return ((XSSFPictureData) part).getData();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for a shape without picture data or on any error.
     */
    private static byte[] safeReadHssfPicBytes(HSSFPicture pic) {
        try {
            if (pic == null)
                return null;
            HSSFPictureData data = pic.getPictureData();
            if (data == null)
                return null;
            return data.getData();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 图片数据封装类，包含字节数据和 Apache POI 图片类型常量。
     *
     * <p>Apache POI 的图片类型常量（Workbook.PICTURE_TYPE_*）：
     * <ul>
     *   <li>EMF = 2, WMF = 3, PNG = 6, JPEG = 5, DIB = 7</li>
     * </ul>
     */
    private static class ImageData {
        /** 原始图片字节数据（PNG/JPG/BMP 等）。 */
        final byte[] bytes;
        /** Apache POI 图片类型常量值。 */
        final int pictureType;
        /** 不支持直接插入的格式的标记值（非 POI 常量）。 */
        static final int IMAGE_TYPE_NONE = -1;

        /**
         * Returned instances always carry a POI PICTURE_TYPE constant; IMAGE_TYPE_NONE only passes
         * from detectPictureType to loadImageData.
         */
        ImageData(byte[] bytes, int pictureType) {
            this.bytes = bytes;
            this.pictureType = pictureType;
        }
    }

    /**
     * 加载图片数据并自动检测格式。WebP 及无法直接识别的格式通过 Java ImageIO 转为 PNG。
     * <p>
     * 流程：
     * 1. 获取原始字节（本地文件或 URL）
     * 2. 检测格式（WebP/不支持的格式 → 转 PNG，其他格式直接返回）
     * </p>
     *
     * @param pathOrUrl 图片路径或 URL
     * @return ImageData 实例，包含字节数据和图片类型；失败返回 null
     */
    private static ImageData loadImageData(String pathOrUrl) {
        // Cleared first so that a failure reason left by an earlier load on this thread is never
        // reported for this one.
        lastDownloadFailReason.remove();
        byte[] bytes = loadBytes(pathOrUrl);
        if (bytes == null || bytes.length == 0)
            return null;
        // WebP 格式需要转为 PNG
        if (isWebp(bytes)) {
            // WebP is recognised by its signature before detectPictureType runs, so it is
            // converted even when the name carries another extension.
            byte[] converted = tryConvertToPng(bytes);
            if (converted != null && converted.length > 0) {
                return new ImageData(converted, Workbook.PICTURE_TYPE_PNG);
            }
            lastDownloadFailReason.set("webp-decode-failed");
            return null;
        }
        // 使用 detectPictureType 检测格式
        int pictureType = detectPictureType(bytes, pathOrUrl);
        // A negative type means POI cannot take the bytes as they are, as with GIF, TIFF or
        // unknown data. These are re-encoded to PNG, or give null with no new failure reason if
        // ImageIO cannot read them.
        if (pictureType < 0) {
            // 其他无法直接插入的格式，尝试转成 PNG
            byte[] converted = tryConvertToPng(bytes);
            return (converted != null && converted.length > 0)
                ? new ImageData(converted, Workbook.PICTURE_TYPE_PNG) : null;
        }
        // The original bytes are kept for PNG, JPEG and BMP, which is stored as DIB.
        return new ImageData(bytes, pictureType);
    }

    /**
     * 检测字节数组是否为 WebP 格式（通过文件头签名识别）。
     * WebP 文件头：前 4 字节为 "RIFF"，第 8-11 字节为 "WEBP"。
     */
    private static boolean isWebp(byte[] bytes) {
        // Needs at least 12 bytes; bytes 4 to 7 are not checked.
        if (bytes == null || bytes.length < 12)
            return false;
        return bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P';
    }

    /**
     * 检测图片类型，返回 Apache POI 图片类型常量。
     * 优先按文件扩展名识别，其次按字节魔数识别。
     *<p>PNG=6, JPEG=5, BMP 按 DIB=7 处理；GIF/TIFF/WebP 等返回 -1。</p>
     */
    private static int detectPictureType(byte[] bytes, String pathOrUrl) {
        // The extension decides first, after cutting any query string, so a name ending in .png
        // gets the PNG type even if the bytes are JPEG. photo.JPG?x=1 becomes photo.jpg and gives
        // JPEG. Only without a known extension are the leading bytes checked; fewer than 8 bytes,
        // or no match, gives -1.
        try {
            if (pathOrUrl != null) {
                String lower = pathOrUrl.toLowerCase(Locale.ROOT);
                int qIdx = lower.indexOf('?');
                if (qIdx >= 0) lower = lower.substring(0, qIdx);
                if (lower.endsWith(".png")) return Workbook.PICTURE_TYPE_PNG;
                if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return Workbook.PICTURE_TYPE_JPEG;
                if (lower.endsWith(".gif")) return ImageData.IMAGE_TYPE_NONE;
                if (lower.endsWith(".bmp")) return Workbook.PICTURE_TYPE_DIB;
                if (lower.endsWith(".tif") || lower.endsWith(".tiff")) return ImageData.IMAGE_TYPE_NONE;
                if (lower.endsWith(".webp")) return ImageData.IMAGE_TYPE_NONE;
            }
        } catch (Exception ignored) {}
        // 按魔数（文件头签名）识别
        if (bytes != null && bytes.length >= 8) {
            if ((bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') return Workbook.PICTURE_TYPE_PNG;
            if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) return Workbook.PICTURE_TYPE_JPEG;
            if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') return ImageData.IMAGE_TYPE_NONE;
            if (bytes[0] == 'B' && bytes[1] == 'M') return Workbook.PICTURE_TYPE_DIB;
            // II and MM start TIFF files in either byte order.
            if ((bytes[0] == 'I' && bytes[1] == 'I') || (bytes[0] == 'M' && bytes[1] == 'M')) return ImageData.IMAGE_TYPE_NONE;
            if (isWebp(bytes)) return ImageData.IMAGE_TYPE_NONE;
        }
        return ImageData.IMAGE_TYPE_NONE;
    }

    /**
     * 用 Java ImageIO 读取图片并重新编码为 PNG 字节数组。
     * 处理所有 ImageIO 已注册的格式（WebP 需安装 WebP ImageReaderSpi JAR 后支持）。
     *
     * @param bytes 原始图片字节数据
     * @return PNG 格式字节数据；无法读取返回 null
     */
    private static byte[] tryConvertToPng(byte[] bytes) {
        // Loading the WebP reader class and rescanning plugins lets ImageIO see a reader provider
        // on the classpath it has not registered yet; when the class is absent, the
        // ClassNotFoundException is ignored. Returns null when neither the general read nor an
        // explicit WEBP reader produces an image.
        try {
            // 尝试加载 WebP 插件（确保 SPI 已注册）
            try {
                Class.forName("org.sejda.imageio.webp.WebPReadParam");
                ImageIO.scanForPlugins();
            } catch (Exception e) {
                // WebP SPI 不可用时继续尝试其他格式
            }
            // ImageIO 读取（支持所有 SPI 已注册的格式）
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) {
                // 尝试 WebP 专用读取器
                try {
                    // next() throws when no WEBP reader is registered, and the catch turns that
                    // into null.
                    ImageReader reader = ImageIO.getImageReadersByFormatName("WEBP").next();
                    ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
                    reader.setInput(iis);
                    img = reader.read(0);
                    iis.close();
                    reader.dispose();
                } catch (Exception e2) {
                    return null;
                }
            }
            if (img == null) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 加载图片原始字节数据（支持本地文件和 HTTP URL）。
     *
     * <p>本地路径支持：绝对路径、相对路径、Windows 反斜杠路径、file: URI。
     * URL 通过 loadBytesFromUrl 下载，含 SSRF 防护。</p>
     *
     * @param pathOrUrl 图片路径或 URL
     * @return 图片原始字节；失败返回 null
     */
    private static byte[] loadBytes(String pathOrUrl) {
        // The text is unwrapped first; http(s) values go to the downloader, and anything else must
        // resolve to an existing file. Only the local not-found case sets a failure reason here.
        // The downloader sets its own reasons, and a local read error leaves the reason unset.
        String normalized = normalizePathText(pathOrUrl);
        if (isHttpUrl(normalized)) {
            try {
                return loadBytesFromUrl(normalized);
            } catch (IOException e) {
                logger.error("Failed to load bytes from URL: " + normalized, e);
                return null;
            }
        }
        File f = resolveLocalReadableFile(normalized);
        if (f == null) {
            lastDownloadFailReason.set("local-file-not-found");
            return null;
        }
        try (FileInputStream is = new FileInputStream(f)) {
            return IOUtils.toByteArray(is);
        } catch (Exception e) {
            logger.error("Load bytes error", e);
            return null;
        }
    }

    /**
     * A case-insensitive prefix test after trimming; other schemes, including file:, are handled
     * as local paths.
     */
    private static boolean isHttpUrl(String value) {
        if (value == null) return false;
        String lower = value.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Returns the first candidate that exists and is a regular file, in the order
     * buildLocalPathCandidates produced; directories never match.
     */
    private static File resolveLocalReadableFile(String rawPath) {
        List<String> candidates = buildLocalPathCandidates(rawPath);
        for (String candidate : candidates) {
            try {
                File file = new File(candidate);
                if (file.exists() && file.isFile()) {
                    return file;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * 收集本地路径的所有可能变体，逐一尝试（提高路径兼容性）。
     *
     * <p>支持格式：
     * <ul>
     *   <li>原始路径本身（含百分编码）</li>
     *   <li>file: URI 解码后路径</li>
     *   <li>UNC \\server\share 路径</li>
     *   <li>百分编码解码后路径</li>
     *   <li>Windows 盘符路径及转义反斜杠路径</li>
     * </ul></p>
     */
    private static List<String> buildLocalPathCandidates(String rawPath) {
        // Order matters because the first existing file wins. Candidates come in this order: the
        // text as given, its drive-letter forms, then the URI-derived paths for file: values or
        // the percent-decoded forms otherwise, and last collapsed-backslash copies of everything
        // collected so far.
        ArrayList<String> candidates = new ArrayList<>();
        String normalized = normalizePathText(rawPath);
        if (normalized == null || normalized.isBlank()) {
            return candidates;
        }

        addPathCandidate(candidates, normalized);
        addWindowsDrivePathCandidates(candidates, normalized);

        if (normalized.regionMatches(true, 0, "file:", 0, 5)) {
            addFileUriCandidates(candidates, normalized);
        } else {
            addPathCandidate(candidates, decodePercentEncodedPath(normalized));
            addWindowsDrivePathCandidates(candidates, decodePercentEncodedPath(normalized));
        }

        int size = candidates.size();
        // size is fixed before the loop, so collapsed copies are not collapsed again. A path
        // written with doubled backslashes gains a copy with single ones.
        for (int i = 0; i < size; i++) {
            addPathCandidate(candidates, collapseEscapedBackslashes(candidates.get(i)));
        }
        return candidates;
    }

    private static void addFileUriCandidates(List<String> candidates, String value) {
        try {
            URI uri = new URI(value);
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                if (uri.getAuthority() != null && !uri.getAuthority().isBlank()) {
                    String path = uri.getPath() == null ? "" : uri.getPath().replace('/', '\\');
                    addPathCandidate(candidates, "\\\\" + uri.getAuthority() + path);
                } else {
                    try {
                        addPathCandidate(candidates, new File(uri).getPath());
                    } catch (Exception ignored) {
                    }
                    addPathCandidate(candidates, uri.getPath());
                    addWindowsDrivePathCandidates(candidates, uri.getPath());
                }
            }
        } catch (Exception ignored) {
        }

        // substring(5) is valid because the only caller passes values that start with file: in
        // some letter case.
        String withoutScheme = value.substring(5);
        if (withoutScheme.startsWith("///")) {
            addPathCandidate(candidates, withoutScheme.substring(3));
            addWindowsDrivePathCandidates(candidates, withoutScheme.substring(3));
        } else if (withoutScheme.startsWith("//")) {
            String rest = withoutScheme.substring(2);
            int slashIndex = firstSlashIndex(rest);
            if (slashIndex > 0) {
                String host = rest.substring(0, slashIndex);
                String path = rest.substring(slashIndex).replace('/', '\\');
                addPathCandidate(candidates, "\\\\" + host + path);
            }
            addPathCandidate(candidates, rest);
            addWindowsDrivePathCandidates(candidates, rest);
        } else {
            addPathCandidate(candidates, withoutScheme);
            addWindowsDrivePathCandidates(candidates, withoutScheme);
        }
    }

    /**
     * Position of the first forward or back slash, whichever comes first, or -1 when neither
     * occurs. Used to split a host from its path.
     */
    private static int firstSlashIndex(String value) {
        int forward = value.indexOf('/');
        int backward = value.indexOf('\\');
        if (forward < 0) return backward;
        if (backward < 0) return forward;
        return Math.min(forward, backward);
    }

    /**
     * Adds the unwrapped value and, if percent escapes decode to something different, the decoded
     * form too, both without duplicates. a%20b.png adds a%20b.png and then a b.png.
     */
    private static void addPathCandidate(List<String> candidates, String value) {
        String normalized = normalizePathText(value);
        if (normalized == null || normalized.isBlank()) {
            return;
        }
        if (!candidates.contains(normalized)) {
            candidates.add(normalized);
        }

        String decoded = decodePercentEncodedPath(normalized);
        if (decoded != null && !decoded.equals(normalized) && !decoded.isBlank() && !candidates.contains(decoded)) {
            candidates.add(decoded);
        }
    }

    /**
     * Removes byte-order marks, trims, and strips one matching pair of each wrapper kind per pass
     * — straight or typographic quotes, or angle brackets — until nothing changes. '"a.png"' loses
     * the single quotes in the first pass and the double quotes in the next. Text shorter than two
     * characters is only trimmed.
     */
    private static String normalizePathText(String value) {
        if (value == null) return null;

        String normalized = value.replace("\uFEFF", "").trim();
        boolean changed = true;
        while (changed && normalized.length() >= 2) {
            changed = false;
            String next = stripMatchingWrap(normalized, "\"", "\"");
            next = stripMatchingWrap(next, "'", "'");
            next = stripMatchingWrap(next, "\u201C", "\u201D");
            next = stripMatchingWrap(next, "\u2018", "\u2019");
            next = stripMatchingWrap(next, "<", ">");
            if (!next.equals(normalized)) {
                normalized = next.trim();
                changed = true;
            }
        }
        return normalized;
    }

    /**
     * The length test stops a lone character that is both the start and end wrapper from being cut
     * to an invalid range.
     */
    private static String stripMatchingWrap(String value, String start, String end) {
        if (value.startsWith(start) && value.endsWith(end) && value.length() >= start.length() + end.length()) {
            return value.substring(start.length(), value.length() - end.length());
        }
        return value;
    }

    /**
     * Decodes only when a % is present, and URLDecoder then also turns + into a space. Malformed
     * escapes leave the text unchanged.
     */
    private static String decodePercentEncodedPath(String value) {
        if (value == null || value.indexOf('%') < 0) {
            return value;
        }
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Tries the decoded form first and, if decoding changed the text, the raw form as well.
     */
    private static void addWindowsDrivePathCandidates(List<String> candidates, String value) {
        String normalized = normalizePathText(value);
        if (normalized == null || normalized.length() < 2) return;

        String decoded = decodePercentEncodedPath(normalized);
        addWindowsDrivePathCandidate(candidates, decoded);
        if (decoded != null && !decoded.equals(normalized)) {
            addWindowsDrivePathCandidate(candidates, normalized);
        }
    }

    /**
     * Normalises slash and pipe drive forms to backslash style and adds them only when they then
     * begin with a letter, a colon and a separator. /C:/dir/a.png and C|/dir/a.png both become
     * C:\dir\a.png. Relative text adds nothing.
     */
    private static void addWindowsDrivePathCandidate(List<String> candidates, String value) {
        if (value == null || value.length() < 2) return;

        String v = value.replace('/', '\\');
        if (v.length() >= 3 && v.charAt(0) == '\\' && isAsciiLetter(v.charAt(1))
                && (v.charAt(2) == ':' || v.charAt(2) == '|')) {
            v = v.substring(1);
        }
        if (v.length() >= 2 && isAsciiLetter(v.charAt(0)) && v.charAt(1) == '|') {
            v = v.charAt(0) + ":" + v.substring(2);
        }
        if (v.length() >= 3 && isAsciiLetter(v.charAt(0)) && v.charAt(1) == ':'
                && (v.charAt(2) == '\\' || v.charAt(2) == '/')) {
            addPathCandidate(candidates, v);
        }
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    /**
     * Reduces leading backslashes to at most two, which keeps a UNC prefix, and turns every
     * doubled backslash after them into one. Text copied from an escaped string literal thus maps
     * back to a real path. A value without a doubled backslash is returned as it is.
     */
    private static String collapseEscapedBackslashes(String value) {
        if (value == null || value.indexOf("\\\\") < 0) {
            return value;
        }
        int leadingBackslashes = 0;
        while (leadingBackslashes < value.length() && value.charAt(leadingBackslashes) == '\\') {
            leadingBackslashes++;
        }
        String prefix = "";
        if (leadingBackslashes >= 2) {
            prefix = "\\\\";
        } else if (leadingBackslashes == 1) {
            prefix = "\\";
        }
        String body = value.substring(leadingBackslashes).replace("\\\\", "\\");
        return prefix + body;
    }

    // --- SSRF Protection ---
    
    /**
     * 私有 IP/主机名前缀列表（内网、环回、链路本地等地址）。
     */
    private static final Set<String> BLOCKED_IP_PREFIXES = new HashSet<>(Arrays.asList(
        "10.", "172.16.", "172.17.", "172.18.", "172.19.", "172.20.", "172.21.",
        "172.22.", "172.23.", "172.24.", "172.25.", "172.26.", "172.27.",
        "172.28.", "172.29.", "172.30.", "172.31.", "192.168.",
        "127.", "localhost",
        "169.254.",  // link-local (incl. cloud metadata)
        "0.", "255.", "224.", "240."  // Special ranges
    ));
    
    /**
     * SSRF 安全检查：检查主机名、解析后的 IP 地址、协议以及云元数据端点。
     *
     * @param urlStr URL 字符串
     * @return true 表示 URL 安全可访问；false 表示触及 SSRF 风险（环回/内网/元数据地址）
     */
    private static boolean isUrlSafe(String urlStr) {
        // Returns false at the first check that rejects: literal local host names; then the
        // DNS-resolved address against the private, loopback, link-local, zero and 224-and-above
        // IPv4 ranges and the unique-local, link-local and loopback IPv6 ranges; then any scheme
        // other than http or https; then known cloud metadata host names. Parse and resolution
        // failures also give false, so an unresolvable host is never fetched.
        if (urlStr == null || urlStr.isBlank()) {
            return false;
        }
        try {
            URL url = new URL(urlStr);
            String host = url.getHost();
            
            // 检查主机名是否为本机地址
            if (host.equalsIgnoreCase("localhost") || 
                host.equals("127.0.0.1") || 
                host.equals("0.0.0.0") ||
                host.equals("::1")) {
                logger.warn("Blocked localhost URL: {}", urlStr);
                return false;
            }
            
            // 解析 IPv4/IPv6 地址并检查是否为私有地址
            InetAddress address = InetAddress.getByName(host);
            byte[] ipBytes = address.getAddress();
            String ipStr = address.getHostAddress();
            
            // IPv4 检查
            if (ipBytes.length == 4) {
                if (ipStr.startsWith("10.") ||
                    ipStr.startsWith("172.") && isInRange(ipStr, "172.16.0.0", "172.31.255.255") ||
                    ipStr.startsWith("192.168.") ||
                    ipStr.startsWith("127.") ||
                    ipStr.startsWith("169.254.") ||
                    ipStr.startsWith("0.") ||
                    isInRange(ipStr, "224.0.0.0", "255.255.255.255")) {
                    logger.warn("Blocked internal IP: {} from URL: {}", ipStr, urlStr);
                    return false;
                }
            }
            
            // IPv6 检查（localhost/link-local/unique-local）
            if (ipBytes.length == 16) {
                // Only the first eight bytes are formatted, which is enough for the prefix tests:
                // fc and fd for unique-local, fe80 for link-local.
                String ipHex = String.format("%02x%02x%02x%02x%02x%02x%02x%02x",
                    ipBytes[0], ipBytes[1], ipBytes[2], ipBytes[3],
                    ipBytes[4], ipBytes[5], ipBytes[6], ipBytes[7]);
                if (ipHex.startsWith("fc") || ipHex.startsWith("fd") || ipHex.startsWith("fe80") || ipStr.equals("::1")
                        || address.isLoopbackAddress()) {
                    logger.warn("Blocked internal IPv6: {} from URL: {}", ipStr, urlStr);
                    return false;
                }
            }
            
            // 检查协议（只允许 http/https）
            String protocol = url.getProtocol().toLowerCase();
            if (!protocol.equals("http") && !protocol.equals("https")) {
                logger.warn("Blocked disallowed protocol: {} from URL: {}", protocol, urlStr);
                return false;
            }
            
            // 检查是否为敏感元数据端点
            if (host.contains("metadata.google.internal") ||
                host.contains("metadata.azure.com") ||
                host.contains("aws.internal") ||
                host.contains("169.254.169.254")) {
                logger.warn("Blocked metadata endpoint: {}", urlStr);
                return false;
            }
            
            return true;
        } catch (Exception e) {
            logger.warn("Failed to parse/validate URL: {}", urlStr, e);
            return false;
        }
    }
    
    /**
     * Compares the addresses numerically as unsigned 32-bit values; malformed numbers give false.
     */
    private static boolean isInRange(String ip, String start, String end) {
        try {
            long ipNum = ipToLong(ip);
            long startNum = ipToLong(start);
            long endNum = ipToLong(end);
            return ipNum >= startNum && ipNum <= endNum;
        } catch (Exception e) {
            return false;
        }
    }
    
    private static long ipToLong(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return 0;
        return (Long.parseLong(parts[0]) << 24) |
               (Long.parseLong(parts[1]) << 16) |
               (Long.parseLong(parts[2]) << 8) |
               Long.parseLong(parts[3]);
    }
    
    // --- End SSRF Protection ---

    /**
     * URL 下载的最大响应大小（10MB）。
     */
    private static final long MAX_URL_DOWNLOAD_SIZE = 10 * 1024 * 1024;

    /**
     * 下载 URL 图片（含 SSRF 防护 + Referer 尝试 + 格式验证）。
     *
     * <p>SSRF 防护：在发起 HTTP 请求前先通过 {@link #isUrlSafe(String)} 检查目标地址，
     * 拒绝内网、环回、链路本地等不安全地址；重定向目标同样经过检查。</p>
     *
     * <p>Referer 尝试策略：依次尝试 4 种 Referer（bing.com → cn.bing.com → bing.com/images → 无）。</p>
     *
     * <p>重定向处理：最多 8 次跳转，处理所有 3xx 状态码。</p>
     *
     * <p>内容验证：支持图片 MIME 类型判断 + HTML 页面提取（Open Graph / meta 标签 / JSON 字段 /
     * img 标签中的图片 URL），提取后递归下载（再次经过 SSRF 检查）。</p>
     *
     * <p>大小限制：先检查 Content-Length Header，再验证下载后实际字节长度。</p>
     *
     * @param urlStr 图片 URL 字符串
     * @return 图片原始字节；下载失败返回 null（同时设置 lastDownloadFailReason ThreadLocal）
     */
    private static byte[] loadBytesFromUrl(String urlStr) throws IOException {
        // SSRF protection: check if URL is safe before making any request
        if (!isUrlSafe(urlStr)) {
            // The outer loop tries each Referer value, the last being none. The inner loop follows
            // up to 8 redirects by hand, so every hop passes isUrlSafe first. Any non-redirect
            // outcome ends the inner loop, and after a failure the next Referer starts again from
            // the original URL. The result is bytes with an image content type or an image
            // signature, or the result of following one image link found in an HTML page.
            // Otherwise null, with the last failure in lastDownloadFailReason.
            lastDownloadFailReason.set("URL blocked by security policy");
            logger.warn("SSRF protection: blocked unsafe URL: {}", urlStr);
            return null;
        }
        String current = urlStr;
        lastDownloadFailReason.set(null);
        logger.debug("download-image start: url=" + urlStr);
        String[] refererCandidates = new String[] {
                "https://www.bing.com/",
                "https://cn.bing.com/",
                "https://www.bing.com/images",
                ""
        };
        for (String referer : refererCandidates) {
            String tryUrl = current;
            lastDownloadFailReason.set("trying,referer=" + (referer == null ? "" : referer));
            logger.debug("download-image attempt: url=" + tryUrl + ", referer=" + (referer == null ? "" : referer));
            for (int redirect = 0; redirect < 8; redirect++) {
                HttpURLConnection http = null;
                try {
                    URL url = new URL(tryUrl);
                    http = (HttpURLConnection) url.openConnection();
                    http.setConnectTimeout(8000);
                    http.setReadTimeout(20000);
                    // Automatic redirects are off so that each Location can be checked before it
                    // is requested.
                    http.setInstanceFollowRedirects(false);
                    http.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36");
                    http.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8");
                    http.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
                    // The body arrives still encoded and is decoded below according to
                    // Content-Encoding.
                    http.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    http.setRequestProperty("Connection", "keep-alive");
                    if (referer != null && !referer.isEmpty()) {
                        http.setRequestProperty("Referer", referer);
                    }

                    int code = http.getResponseCode();
                    lastDownloadFailReason.set("http-status=" + code + ",ct=" + http.getContentType() + ",enc=" + http.getContentEncoding() + ",url=" + tryUrl);
                    // A redirect updates tryUrl and continues the inner loop, counting toward the
                    // 8-hop limit. A ninth redirect ends the attempt with the redirect as the last
                    // reason.
                    if (code >= 300 && code < 400) {
                        String loc = http.getHeaderField("Location");
                        if (loc == null || loc.isBlank()) {
                            lastDownloadFailReason.set("redirect-without-location,status=" + code + ",url=" + tryUrl);
                            break;
                        }
                        // A relative Location is resolved against the current URL.
                        tryUrl = resolveRedirectUrl(tryUrl, loc);
                        if (!isUrlSafe(tryUrl)) {
                            lastDownloadFailReason.set("URL blocked by security policy");
                            logger.warn("SSRF protection: blocked unsafe redirect: {}", tryUrl);
                            break;
                        }
                        lastDownloadFailReason.set("redirect,status=" + code + ",to=" + tryUrl);
                        continue;
                    }

                    if (code >= 400) {
                        lastDownloadFailReason.set("http-status=" + code + ",ct=" + http.getContentType() + ",url=" + tryUrl);
                    }
                    InputStream inputStream = null;
                    try {
                        // getInputStream throws for error statuses, so the error stream is read
                        // instead, and an error page that is an image or HTML is still handled.
                        inputStream = http.getInputStream();
                    } catch (IOException e) {
                        inputStream = http.getErrorStream();
                    }
                    if (inputStream == null) {
                        lastDownloadFailReason.set("no-response-body,status=" + code + ",ct=" + http.getContentType() + ",url=" + tryUrl);
                        logger.warn("\u65e0\u6cd5\u83b7\u53d6\u54cd\u5e94\u4f53\uff1astatus=" + code + ", url=" + tryUrl);
                        break;
                    }
                    // Check content length before download using HttpURLConnection header (faster)
                    long contentLength = http.getContentLength();
                    // getContentLength returns -1 when the length is unknown, which passes this
                    // check; the check after download still applies. Both limits compare the body
                    // as received, before decompression.
                    if (contentLength > MAX_URL_DOWNLOAD_SIZE) {
                        lastDownloadFailReason.set("response-too-large,size=" + contentLength + ",url=" + tryUrl);
                        logger.warn("Response too large ({} bytes) from URL: {}, max allowed: {}", 
                            contentLength, tryUrl, MAX_URL_DOWNLOAD_SIZE);
                        break;
                    }
                    
                    byte[] bytes = IOUtils.toByteArray(inputStream);
                    
                    // Verify actual downloaded size (double-check)
                    if (bytes.length > MAX_URL_DOWNLOAD_SIZE) {
                        lastDownloadFailReason.set("response-too-large-after-download,size=" + bytes.length);
                        logger.warn("Response too large after download ({} bytes) from URL: {}, max allowed: {}", 
                            bytes.length, tryUrl, MAX_URL_DOWNLOAD_SIZE);
                        break;
                    }
                    
                    String contentEncoding = http.getContentEncoding();
                    // A gzip or deflate failure throws into the per-attempt catch. Brotli bodies
                    // are left as received.
                    if ("gzip".equalsIgnoreCase(contentEncoding)) {
                        bytes = decompressGzip(bytes);
                    } else if ("br".equalsIgnoreCase(contentEncoding)) {
                        // brotli is not decoded
                    } else if ("deflate".equalsIgnoreCase(contentEncoding)) {
                        bytes = decompressDeflate(bytes);
                    }
                    if (bytes == null || bytes.length == 0) {
                        lastDownloadFailReason.set("empty-body,status=" + code + ",ct=" + http.getContentType() + ",url=" + tryUrl);
                        break;
                    }
                    String contentType = http.getContentType();
                    // An image content type is trusted without checking the bytes; otherwise the
                    // bytes' own signature decides.
                    if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                        return bytes;
                    }
                    if (looksLikeImage(bytes)) {
                        return bytes;
                    }
                    // An HTML page is searched for one image link, which a recursive call
                    // downloads with all checks applied again. The chain set holds this page and
                    // the link for the duration of that call, so pages linking to each other are
                    // not followed in circles. Only a result with an image signature is accepted.
                    if (looksLikeHtml(bytes)) {
                        String html = safeToUtf8(bytes);
                        String extracted = extractImageUrlFromHtml(html);
                        Set<String> followChain = htmlFollowChain.get();
                        if (isValidHttpUrl(extracted) && !followChain.contains(extracted)) {
                            logger.info("\u4ece HTML \u89e3\u6790\u5230\u56fe\u7247\u76f4\u94fe\uff0c\u51c6\u5907\u4e8c\u6b21\u4e0b\u8f7d\uff1asrc=" + tryUrl + ", extracted=" + extracted);
                            // addedCurrent records whether this call inserted tryUrl, so only the
                            // call that added it removes it in the finally.
                            boolean addedCurrent = followChain.add(tryUrl);
                            followChain.add(extracted);
                            byte[] imgBytes;
                            try {
                                imgBytes = loadBytesFromUrl(extracted);
                            } finally {
                                followChain.remove(extracted);
                                if (addedCurrent) {
                                    followChain.remove(tryUrl);
                                }
                            }
                            if (imgBytes != null && looksLikeImage(imgBytes)) {
                                return imgBytes;
                            }
                        }
                        // After an HTML page, whether or not its link worked, this Referer attempt
                        // ends.
                        break;
                    }
                    // Bodies that are neither image nor HTML are logged with a text preview and
                    // the first 64 bytes in hex, and the attempt then ends at the break below.
                    logger.warn("URL \u8fd4\u56de\u5185\u5bb9\u975e\u56fe\u7247/HTML\uff1astatus=" + code
                            + ", contentType=" + http.getContentType()
                            + ", encoding=" + contentEncoding
                            + ", contentLength=" + bytes.length
                            + ", url=" + tryUrl
                            + ", head=" + safePreview(bytes, 200)
                            + ", hex=" + bytesToHex(bytes, 64));
                } catch (Exception e) {
                    try {
                        // The reason includes the exception type and message. The break after the
                        // finally then moves on to the next Referer.
                        lastDownloadFailReason.set("exception:" + e.getClass().getSimpleName() + ":" + e.getMessage() + ",url=" + tryUrl);
                    } catch (Exception ignore) {
                    }
                    logger.error("\u4e0b\u8f7d URL \u5931\u8d25: " + tryUrl, e);
                } finally {
                    if (http != null) {
                        http.disconnect();
                    }
                }
                // Reached after every non-redirect outcome, so each Referer gets at most one full
                // response.
                break;
            }
        }
        // Reached only after every Referer failed; lastDownloadFailReason keeps the reason from
        // the last attempt.
        return null;
    }

    /**
     * gzip 解压。
     * 用于处理 HTTP 响应中 Content-Encoding: gzip 的响应体。
     */
    private static byte[] decompressGzip(byte[] compressed) throws IOException {
        // Data that is not gzip throws IOException, which reaches the per-attempt catch.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
                GZIPInputStream gis = new GZIPInputStream(bis)) {
            return IOUtils.toByteArray(gis);
        }
    }

    /**
     * deflate 解压（zlib 格式）。
     * 用于处理 HTTP 响应中 Content-Encoding: deflate 的响应体。
     */
    private static byte[] decompressDeflate(byte[] compressed) throws IOException {
        // Expects zlib-wrapped data; a stream without the zlib header throws and ends the attempt.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
                InflaterInputStream iis = new InflaterInputStream(bis)) {
            return IOUtils.toByteArray(iis);
        }
    }

    /**
     * Lowercase hex of at most limit bytes, for log lines; a limit of 64 gives at most 128
     * characters.
     */
    private static String bytesToHex(byte[] bytes, int limit) {
        if (bytes == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length && i < limit; i++) {
            sb.append(String.format("%02x", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Decodes up to limit bytes as UTF-8 and replaces control and other non-printing characters
     * with spaces, so binary bodies do not garble log lines.
     */
    private static String safePreview(byte[] bytes, int limit) {
        if (bytes == null || bytes.length == 0)
            return "";
        int len = Math.min(bytes.length, Math.max(0, limit));
        try {
            String s = new String(bytes, 0, len, StandardCharsets.UTF_8);
            return s.replaceAll("\\p{C}", " ").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 解析 HTTP 重定向目标 URL。
     * 使用 URL 构造函数自动处理相对路径重定向。
     */
    private static String resolveRedirectUrl(String baseUrl, String location) {
        // A Location of ../c.png against a base path /a/b/page.html gives /a/c.png. When the base
        // or location cannot be parsed, location is returned as given, and isUrlSafe rejects it if
        // it is not a valid URL.
        try {
            URL base = new URL(baseUrl);
            URL resolved = new URL(base, location);
            return resolved.toString();
        } catch (Exception e) {
            return location;
        }
    }

    /**
     * 安全地将字节数组转为 UTF-8 字符串。
     */
    private static String safeToUtf8(byte[] bytes) {
        // Malformed UTF-8 sequences become replacement characters rather than errors.
        try {
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 从 HTML 响应中提取图片直链 URL。
     *
     * <p>优先级：
     * <ol>
     *   <li>Open Graph meta 标签（og:image）</li>
     *   <li>Twitter Card meta 标签（twitter:image）</li>
     *   <li>JSON 字段（murl / mediaurl / url）</li>
     *   <li>img 标签 src 属性（兜底）</li>
     * </ol></p>
     *
     * @param html HTML 页面内容
     * @return 提取到的图片 URL；未找到返回 null
     */
    private static String extractImageUrlFromHtml(String html) {
        if (html == null || html.isEmpty())
            return null;
        String lower = html.toLowerCase();
        String url = null;
        url = extractMetaContent(lower, html, "og:image");
        if (isValidHttpUrl(url))
            return url;
        url = extractMetaContent(lower, html, "twitter:image");
        if (isValidHttpUrl(url))
            return url;
        url = extractJsonUrl(html, "\"murl\"");
        if (isValidHttpUrl(url))
            return url;
        url = extractJsonUrl(html, "\"mediaurl\"");
        if (isValidHttpUrl(url))
            return url;
        url = extractJsonUrl(html, "\"url\"");
        if (isValidHttpUrl(url))
            return url;
        url = extractImgSrc(lower, html);
        if (isValidHttpUrl(url))
            return url;
        return null;
    }

    /**
     * 从 HTML 提取 og:image 等 meta 标签的 content 属性值。
     * 依次尝试 property="key" → name="key"。
     */
    private static String extractMetaContent(String lower, String raw, String key) {
        // Positions come from the lower-cased copy and the value is cut from raw, so the link
        // keeps its case. Only double-quoted attributes are found, and the value is taken from the
        // first content attribute at or after the key.
        String p1 = "property=\"" + key + "\"";
        String n1 = "name=\"" + key + "\"";
        int idx = lower.indexOf(p1);
        if (idx < 0)
            idx = lower.indexOf(n1);
        if (idx < 0)
            return null;
        int contentIdx = lower.indexOf("content=\"", idx);
        if (contentIdx < 0)
            return null;
        int start = contentIdx + "content=\"".length();
        int end = lower.indexOf('"', start);
        if (end < 0)
            return null;
        String v = raw.substring(start, end);
        return decodeHtml(v);
    }

    /**
     * Takes the first double-quoted string after the first colon following the key. JSON-escaped
     * slashes such as \/ are turned back into / by decodeHtml.
     */
    private static String extractJsonUrl(String raw, String key) {
        int idx = raw.indexOf(key);
        if (idx < 0)
            return null;
        int colon = raw.indexOf(':', idx);
        if (colon < 0)
            return null;
        int q1 = raw.indexOf('"', colon + 1);
        if (q1 < 0)
            return null;
        int q2 = raw.indexOf('"', q1 + 1);
        if (q2 < 0)
            return null;
        String v = raw.substring(q1 + 1, q2);
        return decodeHtml(v);
    }

    /**
     * 从 HTML 中提取第一个 img 标签的 src 属性作为兜底图片 URL。
     */
    private static String extractImgSrc(String lower, String raw) {
        // Only the first img tag is considered, and only a double-quoted src after it.
        int idx = lower.indexOf("<img");
        if (idx < 0)
            return null;
        int srcIdx = lower.indexOf("src=\"", idx);
        if (srcIdx < 0)
            return null;
        int start = srcIdx + "src=\"".length();
        int end = lower.indexOf('"', start);
        if (end < 0)
            return null;
        String v = raw.substring(start, end);
        return decodeHtml(v);
    }

    /**
     * HTML 实体解码与 URL 解码。
     * 处理 &amp; → &、\/ → / 以及百分编码解码。
     */
    private static String decodeHtml(String s) {
        // a&amp;b%20c becomes a&b c. Because full URL decoding runs, a + in the link also becomes
        // a space.
        if (s == null)
            return null;
        String v = s.replace("&amp;", "&").replace("\\/", "/");
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    /**
     * HTTP URL 合法性校验。
     * 要求以 http:// 或 https:// 开头，排除 data: URL。
     */
    private static boolean isValidHttpUrl(String url) {
        if (url == null)
            return false;
        String u = url.trim();
        if (u.isEmpty())
            return false;
        if (!u.startsWith("http://") && !u.startsWith("https://"))
            return false;
        if (u.startsWith("data:"))
            return false;
        return true;
    }

    /**
     * 判断字节是否为 HTML 页面（通过前 256 字节判断）。
     * 检测 doctype/html/head/body 等标志。
     */
    private static boolean looksLikeHtml(byte[] bytes) {
        // Needs at least 16 bytes, and only the first 256 are decoded, so a page with a long
        // preamble before its head tag is not recognised.
        if (bytes == null || bytes.length < 16)
            return false;
        int len = Math.min(bytes.length, 256);
        String head;
        try {
            head = new String(bytes, 0, len, StandardCharsets.UTF_8).trim().toLowerCase();
        } catch (Exception e) {
            return false;
        }
        return head.startsWith("<!doctype html") || head.startsWith("<html") || head.contains("<head")
                || head.contains("<body");
    }

    /**
     * 判断字节是否为图片格式（通过文件头魔数识别）。
     * 支持 PNG / JPEG / GIF / BMP / TIFF / WebP。
     */
    private static boolean looksLikeImage(byte[] bytes) {
        // Covers the same formats as the signature checks in detectPictureType, written as numeric
        // byte values. It needs at least 8 bytes, and the last test needs 12.
        if (bytes == null || bytes.length < 8)
            return false;
        if (bytes[0] == (byte) 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47) return true;
        if (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8) return true;
        if (bytes[0] == 0x47 && bytes[1] == 0x49 && bytes[2] == 0x46) return true;
        if (bytes[0] == 0x42 && bytes[1] == 0x4D) return true;
        if ((bytes[0] == 0x49 && bytes[1] == 0x49) || (bytes[0] == 0x4D && bytes[1] == 0x4D)) return true;
        if (bytes.length >= 12) {
            if (bytes[0] == 0x52 && bytes[1] == 0x49 && bytes[2] == 0x46 && bytes[3] == 0x46
                    && bytes[8] == 0x57 && bytes[9] == 0x45 && bytes[10] == 0x42 && bytes[11] == 0x50)
                return true;
        }
        return false;
    }

    /**
     * 字节数组转十六进制字符串（调试用）。
     */
    private static String bytesToHex(byte[] bytes) {
        // Unlimited lowercase hex, used to log whole SHA-256 digests as 64 characters.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
