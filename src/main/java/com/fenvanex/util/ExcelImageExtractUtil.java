/*
 * Writes the embedded pictures of a workbook to an output directory and returns how many it saved.
 * extractImages walks the sheets, applies the hidden-sheet and sheet-name filters, and descends
 * through each sheet's drawing shapes and their groups for both .xlsx and .xls. When the whole
 * workbook was processed and no hidden sheet was skipped, it also saves pictures from the
 * workbook's picture list that no shape reached. All paths share one set of SHA-256 digests, so
 * identical bytes are saved once, and one running index that numbers file names across sheets.
 */
package com.fenvanex.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFShapeGroup;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFShapeGroup;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel图片提取工具类
 * 支持 xlsx (XSSF) 和 xls (HSSF) 格式
 */
public class ExcelImageExtractUtil {

    private static final Logger logger = LoggerFactory.getLogger(ExcelImageExtractUtil.class);

    /**
     * 提取图片
     * @param sourceFile 源文件
     * @param outputDir 输出目录
     * @param compress 是否压缩 (仅jpg/jpeg/png)
     * @param rename 是否按序号重命名
     * @param sheetName 指定工作表 (null或空为全部)
     * @param includeHidden 是否包含隐藏工作表
     * @return 提取的图片数量
     */
    public static int extractImages(File sourceFile, File outputDir, boolean compress, boolean rename, String sheetName, boolean includeHidden) {
        // Sums the per-sheet results plus the pictures from the workbook-level pass; this is the
        // value returned.
        int count = 0;
        logger.info("Starting image extraction for file: {}, sheet: {}, includeHidden: {}", sourceFile.getName(), sheetName, includeHidden);
        try (Workbook workbook = WorkbookFactory.create(sourceFile)) {
            // 已提取图片的摘要，用于去重
            Set<String> extractedDigests = new HashSet<>();

            logger.info("Workbook created. Number of sheets: {}", workbook.getNumberOfSheets());

            // 全局图片计数器，确保文件名唯一
            AtomicInteger imageIndex = new AtomicInteger(0);
            // Set whenever a hidden sheet is passed over; it turns off the workbook-level pass
            // below, because that picture list also holds pictures used on hidden sheets.
            boolean skippedHidden = false;

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                logger.info("Processing sheet {}: {}", i, sheet.getSheetName());

                // 过滤隐藏工作表
                if (!includeHidden && workbook.isSheetHidden(i)) {
                    logger.info("Skipping hidden sheet: {}", sheet.getSheetName());
                    skippedHidden = true;
                    continue;
                }

                // 过滤指定工作表
                if (sheetName != null && !sheetName.isEmpty() && !sheet.getSheetName().equals(sheetName)) {
                    // Names are compared exactly, case included. The hidden check above runs
                    // first, so a hidden sheet named here is still skipped unless includeHidden is
                    // true.
                    continue;
                }

                // 处理 XSSF (Excel 2007+)
                if (sheet instanceof XSSFSheet) {
                    int sheetCount = extractFromXSSFSheet((XSSFSheet) sheet, outputDir, compress, rename, extractedDigests, imageIndex);
                    logger.info("Extracted {} images from XSSF sheet: {}", sheetCount, sheet.getSheetName());
                    count += sheetCount;
                }
                // 处理 HSSF (Excel 97-2003)
                else if (sheet instanceof HSSFSheet) {
                    int sheetCount = extractFromHSSFSheet((HSSFSheet) sheet, outputDir, compress, rename, extractedDigests, imageIndex);
                    logger.info("Extracted {} images from HSSF sheet: {}", sheetCount, sheet.getSheetName());
                    count += sheetCount;
                }
            }

            // 如果提取整个工作簿，额外补充从WorkbookParts中未经过绘图层直接关联的图片
            if ((sheetName == null || sheetName.isEmpty()) && !skippedHidden) {
                // getAllPictures lists every picture stored in the workbook, whichever sheet uses
                // it. Pictures already saved through drawing shapes fail the digest check, so only
                // pictures that no shape led to are added here.
                List<? extends PictureData> allPictures = workbook.getAllPictures();
                logger.info("Supplementing workbook-level images. Workbook has {} pictures.", allPictures != null ? allPictures.size() : 0);
                if (allPictures != null && !allPictures.isEmpty()) {
                    for (PictureData pic : allPictures) {
                        byte[] data = pic.getData();
                        String digest = digest(data);
                        if (!extractedDigests.add(digest)) {
                            continue;
                        }
                        // The index is taken only after the digest check, so duplicates use up no
                        // numbers. Example with rename: the fourth new picture, a PNG, becomes
                        // image_004.png. %03d pads to at least three digits without cutting, so
                        // the thousandth becomes image_1000.png.
                        int idx = imageIndex.incrementAndGet();
                        String ext = pic.suggestFileExtension();
                        String fileName = rename
                                ? String.format("image_%03d.%s", idx, ext)
                                : String.format("image_%s_%d.%s", UUID.randomUUID().toString().substring(0, 8), idx, ext);

                        if (!outputDir.exists()) outputDir.mkdirs();
                        File destFile = FileUtil.resolveOutputFile(outputDir, fileName);
                        saveImage(data, destFile, compress);
                        count++;
                    }
                    logger.info("Fallback extraction completed. Extracted {} images.", count);
                }
            } else {
                logger.info("Extraction completed. Total images found: {}", count);
            }

        } catch (Exception e) {
            logger.error("Extract images failed: {}", sourceFile.getName(), e);
            throw new RuntimeException("提取图片失败: " + e.getMessage());
        }
        return count;
    }

    /**
     * 从XSSF工作表提取图片
     */
    private static int extractFromXSSFSheet(XSSFSheet sheet, File sheetDir, boolean compress, boolean rename, Set<String> extractedDigests, AtomicInteger imageIndex) {
        // A sheet without a drawing has no shapes to reach pictures through and contributes zero.
        XSSFDrawing drawing = sheet.getDrawingPatriarch();
        if (drawing == null) {
            logger.info("No drawing patriarch found for XSSF sheet: {}", sheet.getSheetName());
            return 0;
        }

        // Serves as a counter that the recursive processXSSFShape calls can all increment.
        AtomicInteger count = new AtomicInteger(0);

        // 遍历所有形状 (包括组合形状)
        List<XSSFShape> shapes = drawing.getShapes();
        logger.info("Found {} shapes in XSSF sheet: {}", shapes.size(), sheet.getSheetName());
        for (XSSFShape shape : shapes) {
            processXSSFShape(shape, sheetDir, compress, rename, count, extractedDigests, imageIndex);
        }

        return count.get();
    }

    /**
     * Pictures are saved and groups are walked recursively to any depth; every other kind of shape
     * is ignored.
     */
    private static void processXSSFShape(XSSFShape shape, File sheetDir, boolean compress, boolean rename, AtomicInteger count, Set<String> extractedDigests, AtomicInteger imageIndex) {
        if (shape instanceof XSSFPicture) {
            XSSFPicture picture = (XSSFPicture) shape;
            XSSFPictureData pictureData = picture.getPictureData();
            // A picture whose data cannot be resolved is skipped and not counted.
            if (pictureData == null) return;
            byte[] data = pictureData.getData();
            String digest = digest(data);
            // Set.add returns false for a digest already seen, on this sheet or an earlier one, so
            // the same bytes are written only once.
            if (!extractedDigests.add(digest)) return;
            String ext = pictureData.suggestFileExtension();

            // The directory is created only when a picture is about to be written, so an
            // extraction that finds no pictures creates nothing.
            if (!sheetDir.exists()) sheetDir.mkdirs();

            int idx = imageIndex.incrementAndGet();
            // Without rename the name joins the first 8 characters of a random UUID with the
            // running index, e.g. image_XXXXXXXX_4.png, so names stay unique even when repeated
            // extractions share a directory.
            String fileName = rename
                    ? String.format("image_%03d.%s", idx, ext)
                    : String.format("image_%s_%d.%s", UUID.randomUUID().toString().substring(0, 8), idx, ext);

            File destFile = FileUtil.resolveOutputFile(sheetDir, fileName);
            saveImage(data, destFile, compress);
            count.incrementAndGet();
        } else if (shape instanceof XSSFShapeGroup) {
            for (XSSFShape child : (XSSFShapeGroup) shape) {
                processXSSFShape(child, sheetDir, compress, rename, count, extractedDigests, imageIndex);
            }
        }
    }

    /**
     * 从HSSF工作表提取图片
     */
    private static int extractFromHSSFSheet(HSSFSheet sheet, File sheetDir, boolean compress, boolean rename, Set<String> extractedDigests, AtomicInteger imageIndex) {
        // Without a drawing patriarch the sheet contributes zero.
        HSSFPatriarch patriarch = sheet.getDrawingPatriarch();
        if (patriarch == null) return 0;

        AtomicInteger count = new AtomicInteger(0);

        for (HSSFShape shape : patriarch.getChildren()) {
            processHSSFShape(shape, sheetDir, compress, rename, count, extractedDigests, imageIndex);
        }

        return count.get();
    }

    /**
     * Follows the same steps as processXSSFShape for .xls shapes: digest check, lazy directory
     * creation, naming from the shared index, and recursion into groups.
     */
    private static void processHSSFShape(HSSFShape shape, File sheetDir, boolean compress, boolean rename, AtomicInteger count, Set<String> extractedDigests, AtomicInteger imageIndex) {
        if (shape instanceof HSSFPicture) {
            HSSFPicture picture = (HSSFPicture) shape;
            HSSFPictureData pictureData = picture.getPictureData();
            if (pictureData == null) return;
            byte[] data = pictureData.getData();
            String digest = digest(data);
            if (!extractedDigests.add(digest)) return;
            String ext = pictureData.suggestFileExtension();

            if (!sheetDir.exists()) sheetDir.mkdirs();

            int idx = imageIndex.incrementAndGet();
            String fileName = rename
                    ? String.format("image_%03d.%s", idx, ext)
                    : String.format("image_%s_%d.%s", UUID.randomUUID().toString().substring(0, 8), idx, ext);

            File destFile = FileUtil.resolveOutputFile(sheetDir, fileName);
            saveImage(data, destFile, compress);
            count.incrementAndGet();
        } else if (shape instanceof HSSFShapeGroup) {
            for (HSSFShape child : ((HSSFShapeGroup) shape).getChildren()) {
                processHSSFShape(child, sheetDir, compress, rename, count, extractedDigests, imageIndex);
            }
        }
    }

    /**
     * Hex-encodes the SHA-256 hash of the bytes as 64 lowercase characters, two per byte via %02x.
     * If the algorithm cannot be obtained, a random UUID is returned instead; it matches no other
     * entry, so that picture is never treated as a duplicate.
     */
    private static String digest(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * Compression applies only when it is requested and the name ends in .jpg, .jpeg or .png.
     * scale(1.0) keeps the pixel size while Thumbnailator re-encodes the image at output quality
     * 0.7. All other files get their raw bytes. An IOException is logged and not rethrown, so
     * extraction carries on with the next picture.
     */
    private static void saveImage(byte[] data, File destFile, boolean compress) {
        try {
            if (compress && isCompressible(destFile.getName())) {
                try (ByteArrayInputStream bis = new ByteArrayInputStream(data)) {
                    Thumbnails.of(bis).scale(1.0)
                        .outputQuality(0.7)
                        .toFile(destFile);
                }
            } else {
                try (FileOutputStream fos = new FileOutputStream(destFile)) {
                    fos.write(data);
                }
            }
        } catch (IOException e) {
            logger.error("Save image failed", e);
        }
    }

    /**
     * The ending is checked ignoring case, so a name such as PHOTO.JPG also qualifies.
     */
    private static boolean isCompressible(String fileName) {
        String lower = fileName.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }
}
