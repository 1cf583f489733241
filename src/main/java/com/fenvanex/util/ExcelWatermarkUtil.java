/*
 * Adds, replaces and removes sheet-background watermarks in Excel workbooks, and stamps text or
 * image watermarks onto standalone image files or onto the pictures embedded in a workbook. Most
 * workbook entry points first convert legacy XLS input to XLSX next to the target file, render a
 * watermark into a BufferedImage with Java2D, then attach it to every sheet through POI's
 * worksheet XML, deleting the converted copy in a finally block. Text drawing shares one font
 * lookup, built once at class load from the installed fonts, plus alias groups and fallbacks that
 * are tried until the text's characters can be displayed. Every drawing option travels in a
 * WatermarkConfig.
 */
package com.fenvanex.util;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel水印工具类
 * 功能：为Excel文件添加、删除水印及设置背景
 */
public class ExcelWatermarkUtil {
    /**
     * Used wherever a requested font name is null or blank, so the lookup and fallback code always
     * has a non-empty name to work with.
     */
    private static final String DEFAULT_FONT_NAME = "Arial";
    /**
     * Names treated as one font: when a request matches any member of a group, the group's members
     * are tried in the order listed and the first one installed wins, so order inside a group is a
     * preference order.
     */
    private static final String[][] FONT_ALIASES = {
            {"Microsoft YaHei", "微软雅黑", "YaHei"},
            {"SimSun", "宋体", "NSimSun"},
            {"SimHei", "黑体"},
            {"KaiTi", "楷体", "Kaiti SC", "STKaiti"},
            {"Arial"},
            {"Times New Roman"}
    };
    /**
     * Maps trimmed, lower-cased family and face names to the installed family name; filled once
     * when the class loads and read by every font lookup afterwards.
     */
    private static final Map<String, String> INSTALLED_FONT_NAMES = loadInstalledFontNames();
	
	 /**
	  * Draws the text either as a grid of copies over the whole canvas rotated about its centre,
	  * or as one copy placed by position and offsets and rotated about the text's own centre. Only
	  * the transform is restored at the end; the composite, font, colour and stroke stay changed
	  * on g2d, which each caller disposes right after.
	  */
	 private static void drawExcelStyleTextWatermark(Graphics2D g2d, int width, int height, WatermarkConfig config) {
	        String text = config.getContent() == null ? "" : config.getContent();
	        // Empty or missing content falls back to a fixed word, so there is always something to
	        // measure and draw.
	        if (text.isEmpty()) text = "WATERMARK";

	        // AlphaComposite.getInstance rejects alpha outside 0..1, so an out-of-range opacity
	        // such as 1.5 is pinned to 1 instead of failing.
	        float alpha = clampOpacity(config.getOpacity());
	        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

	        Color color = config.getColor() != null ? config.getColor() : new Color(180, 180, 180);
	        // Passing the text lets the lookup skip fonts that cannot show every character, for
	        // example a Latin-only face asked to draw CJK text.
	        Font font = resolveFont(config.getFontName(), Font.BOLD, config.getFontSize(), text);
	        g2d.setFont(font);

	        // Saved so that both rotation branches can be undone at the end.
	        AffineTransform orig = g2d.getTransform();
	        // Metrics are read after setFont so they describe the resolved font; getHeight covers
	        // ascent, descent and leading.
	        int textWidth = g2d.getFontMetrics().stringWidth(text);
	        int textHeight = g2d.getFontMetrics().getHeight();
	        int ascent = g2d.getFontMetrics().getAscent();

	        if (config.isTile()) {
	            // One rotation of the whole canvas about its centre gives every tile the same
	            // angle and keeps the grid symmetric.
	            g2d.rotate(Math.toRadians(config.getRotation()), width / 2.0, height / 2.0);
	            // Spacing grows with the text but never drops below 420 by 320 pixels. Example:
	            // text 200 wide and 42 high gives stepX max(480 + 220, 420) = 700 and stepY
	            // max(109 + 220, 320) = 329.
	            int stepX = Math.max((int) (textWidth * 2.4) + 220, 420);
	            int stepY = Math.max((int) (textHeight * 2.6) + 220, 320);

	            // The grid spans three canvas widths and heights starting at minus one canvas, so
	            // after rotation the corners are still covered. With width 1200 and stepX 700, x
	            // runs -1200, -500, 200, 900, 1600, 2300: six columns.
	            for (int x = -width; x < width * 2; x += stepX) {
	                for (int y = -height; y < height * 2; y += stepY) {
	                    drawTextWithStroke(g2d, text, x, y, color, config.isStroke(), config.getStrokeWidth());
	                }
	            }
	        } else {
	            // x is the left end of the baseline and y is the baseline itself, which is what
	            // drawString and getOutline expect.
	            int x = computePositionX(width, textWidth, config.getPosition(), config.getOffsetX());
	            int y = computePositionY(height, textHeight, config.getPosition(), config.getOffsetY(), g2d);

	            // Baseline minus ascent is the top of the text box, so cy is its vertical middle;
	            // rotating about this point tilts the text in place instead of swinging it around
	            // the canvas centre.
	            double cx = x + textWidth / 2.0;
	            double cy = y - ascent + textHeight / 2.0;
	            g2d.rotate(Math.toRadians(config.getRotation()), cx, cy);
	            drawTextWithStroke(g2d, text, x, y, color, config.isStroke(), config.getStrokeWidth());
	        }
	        // Without this, anything drawn later on the same Graphics2D would inherit the
	        // rotation.
	        g2d.setTransform(orig);
	 }
	 
	    /**
	     * With stroke on, the glyph outline is stroked in white and then filled in the chosen
	     * colour; the fill covers the inner half of the stroke, leaving a white rim. The width is
	     * clamped to 0.5..8 again because this method takes a raw float.
	     */
	    private static void drawTextWithStroke(Graphics2D g2d, String text, int x, int y, Color color, boolean stroke, float strokeWidth) {
	        if (stroke) {
	            // The outline is built at the baseline point in user space, so the rotation
	            // already set on g2d still applies when it is drawn and filled.
	            GlyphVector gv = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), text);
	            Shape shape = gv.getOutline(x, y);
	            g2d.setColor(Color.WHITE);
	            g2d.setStroke(new BasicStroke(Math.max(0.5f, Math.min(8f, strokeWidth))));
	            g2d.draw(shape);
	            g2d.setColor(color);
	            g2d.fill(shape);
	        } else {
	            g2d.setColor(color);
	            g2d.drawString(text, x, y);
	        }
	    }
	    
	    // 位置计算方法
	    private static int computePositionX(int canvasWidth, int textWidth, String position, int offsetX) {
	        // Null means centre, and Locale.ROOT keeps the lower-casing independent of the default
	        // locale. Any unknown value falls through to centre, as do "top" and "bottom", which
	        // carry no horizontal side.
	        String pos = position == null ? "center" : position.toLowerCase(Locale.ROOT);
	        int result;
	        switch (pos) {
	            case "top_left":
	            case "left_top":
	            case "left":
	            case "bottom_left":
	            case "left_bottom":
	                result = 0;
	                break;
	            case "top_right":
	            case "right_top":
	            case "right":
	            case "bottom_right":
	            case "right_bottom":
	                // Right-aligns the text: canvas 1200 and text 300 give 900; text wider than
	                // the canvas gives a negative x and is clipped on the left.
	                result = canvasWidth - textWidth;
	                break;
	            case "center":
	            default:
	                // Example: (1200 - 300) / 2 = 450; the offset is added afterwards, so offsetX
	                // always shifts from the chosen anchor.
	                result = (canvasWidth - textWidth) / 2;
	                break;
	        }
	        return result + offsetX;
	    }

	    /**
	     * Returns a baseline y: top placement uses the ascent so glyph tops touch the edge, bottom
	     * uses height minus descent so descenders end on the edge. "left", "right", "left_top" and
	     * similar fall through to the vertical centre.
	     */
	    private static int computePositionY(int canvasHeight, int textHeight, String position, int offsetY, Graphics2D g2d) {
	        String pos = position == null ? "center" : position.toLowerCase(Locale.ROOT);
	        int ascent = g2d.getFontMetrics().getAscent();
	        int descent = g2d.getFontMetrics().getDescent();
	        int result;
	        switch (pos) {
	            case "top_left":
	            case "top":
	            case "top_center":
	            case "top_right":
	                result = ascent;
	                break;
	            case "bottom_left":
	            case "bottom":
	            case "bottom_center":
	            case "bottom_right":
	                result = canvasHeight - descent;
	                break;
	            case "center":
	            default:
	                // Centres the text box and converts its top to a baseline: height 800, text
	                // height 42, ascent 33 gives 379 + 33 = 412.
	                result = (canvasHeight - textHeight) / 2 + ascent;
	                break;
	        }
	        return result + offsetY;
	    }

    /**
     * The name is first mapped to an installed family; if none is found it is passed through and
     * the Font constructor substitutes the Dialog logical font.
     */
    private static Font resolveFont(String fontName, int style, int fontSize) {
        String name = fontName == null || fontName.trim().isEmpty() ? DEFAULT_FONT_NAME : fontName.trim();
        String resolvedName = resolveInstalledFontName(name);
        return new Font(resolvedName, style, fontSize);
    }

    /**
     * Tries the resolved request, then each fallback in order, returning the first font that can
     * show the whole text; if none can, the first choice is kept so drawing still happens,
     * possibly with missing glyphs.
     */
    private static Font resolveFont(String fontName, int style, int fontSize, String text) {
        Font primary = resolveFont(fontName, style, fontSize);
        if (canDisplayText(primary, text)) {
            return primary;
        }
        for (String fallback : buildFallbackFontNames(fontName)) {
            Font candidate = resolveFont(fallback, style, fontSize);
            if (canDisplayText(candidate, text)) {
                return candidate;
            }
        }
        return primary;
    }

    /**
     * Null or empty text counts as displayable so the first choice is kept. Line breaks and tabs
     * become spaces so they do not make every font fail; canDisplayUpTo returns -1 only when all
     * characters can be shown.
     */
    private static boolean canDisplayText(Font font, String text) {
        if (font == null || text == null || text.isEmpty()) {
            return true;
        }
        String displayText = text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
        return font.canDisplayUpTo(displayText) < 0;
    }

    /**
     * Lookup order: exact normalised match, then alias groups, then the name unchanged. A face
     * name such as a bold variant resolves to its family because face names are keys too.
     */
    private static String resolveInstalledFontName(String requested) {
        String name = requested == null || requested.trim().isEmpty() ? DEFAULT_FONT_NAME : requested.trim();
        String exact = INSTALLED_FONT_NAMES.get(normalizeFontKey(name));
        if (exact != null) {
            return exact;
        }
        // Groups are checked in declared order and a matching group without any installed member
        // lets later matching groups be tried.
        for (String[] group : FONT_ALIASES) {
            if (fontNameMatchesGroup(name, group)) {
                for (String alias : group) {
                    String family = INSTALLED_FONT_NAMES.get(normalizeFontKey(alias));
                    if (family != null) {
                        return family;
                    }
                }
            }
        }
        // Unresolved names are returned as given so the Font constructor makes the final choice.
        return name;
    }

    /**
     * Builds an ordered, duplicate-free candidate list: the request, the members of the first
     * matching alias group, a fixed set of CJK families, then the Dialog and SansSerif logical
     * fonts. LinkedHashSet keeps insertion order and drops repeats, so a request that is already a
     * CJK family is not tried twice.
     */
    private static String[] buildFallbackFontNames(String requested) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        String requestedName = requested == null || requested.trim().isEmpty() ? DEFAULT_FONT_NAME : requested.trim();
        names.add(requestedName);
        for (String[] group : FONT_ALIASES) {
            if (fontNameMatchesGroup(requestedName, group)) {
                Collections.addAll(names, group);
                break;
            }
        }
        names.add("SimSun");
        names.add("宋体");
        names.add("Microsoft YaHei");
        names.add("SimHei");
        names.add("KaiTi");
        names.add("Dialog");
        names.add("SansSerif");
        return names.toArray(new String[0]);
    }

    /**
     * Matches case-insensitively in either direction by substring: "Arial Black" contains "arial",
     * and a short name such as "sim" is contained in "simsun". A one-letter name can match an
     * early group by accident, since most aliases contain common letters.
     */
    private static boolean fontNameMatchesGroup(String name, String[] group) {
        String lower = normalizeFontKey(name);
        for (String alias : group) {
            String aliasLower = normalizeFontKey(alias);
            if (lower.equals(aliasLower) || lower.contains(aliasLower) || aliasLower.contains(lower)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Family names go in first so a family key maps to itself; then each font face adds its family
     * and face names, both pointing at the family. putIfAbsent keeps the first entry for a key.
     * Any exception from the graphics environment leaves whatever was collected so far, and
     * lookups then fall back to returning names unchanged.
     */
    private static Map<String, String> loadInstalledFontNames() {
        HashMap<String, String> fonts = new HashMap<>();
        try {
            GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            for (String family : environment.getAvailableFontFamilyNames(Locale.ROOT)) {
                fonts.putIfAbsent(normalizeFontKey(family), family);
            }
            for (Font font : environment.getAllFonts()) {
                fonts.putIfAbsent(normalizeFontKey(font.getFamily(Locale.ROOT)), font.getFamily(Locale.ROOT));
                fonts.putIfAbsent(normalizeFontKey(font.getFontName(Locale.ROOT)), font.getFamily(Locale.ROOT));
            }
        } catch (Exception ignored) {
        }
        // Read-only because it is shared by every call and never changes after loading.
        return Collections.unmodifiableMap(fonts);
    }

    /**
     * Applied to both keys and queries so that spacing and case differences do not affect
     * matching; null becomes an empty key.
     */
    private static String normalizeFontKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * 添加文本水印（使用图片覆盖方式）
     */
    public static void addTextWatermark(File sourceFile, File targetFile, WatermarkConfig config) {
        // XLS input is converted to an XLSX file in the target's folder, or the working directory
        // if the target has none, because the background is set through XSSF classes only.
        ExcelTypeEnum type = SheetProcessUtil.detectExcelType(sourceFile);
        File toProcess = sourceFile;
        File converted = null;
        if (type == ExcelTypeEnum.XLS) {
            converted = FormatConvertUtil.convertXlsToXlsx(
                    sourceFile,
                    targetFile.getParentFile() != null ? targetFile.getParentFile() : new File(".")
            );
            toProcess = converted;
        }

        try {
            // 创建水印背景图片
            BufferedImage bg = createTextWatermarkBackground(config);
            addBackgroundImageToXlsxSheets(toProcess, targetFile, bg);
        } catch (Exception e) {
            // Any failure, I/O or POI, is rethrown unchecked; the finally block still removes the
            // converted copy.
            throw new RuntimeException("添加文字水印失败", e);
        } finally {
            if (converted != null) {
                FileUtil.deleteFile(converted);
            }
        }
    }

    /**
     * 添加图片水印（图片只检测并铺到背景）
     */
    public static void addImageWatermarkToSheets(File sourceFile, File targetFile, WatermarkConfig config, File watermarkImageFile) {
        // The watermark is checked and decoded before any conversion, so a bad image fails without
        // creating a converted copy. ImageIO.read returns null when no installed reader recognises
        // the format.
        if (watermarkImageFile == null) {
            throw new RuntimeException("请提供水印图片 watermarkImage");
        }
        if (!watermarkImageFile.exists()) {
            throw new RuntimeException("请提供水印图片 watermarkImage");
        }

        BufferedImage watermark;
        try {
            watermark = ImageIO.read(watermarkImageFile);
        } catch (IOException e) {
            throw new RuntimeException("读取水印图片失败", e);
        }
        if (watermark == null) {
            throw new RuntimeException("无法解析水印图片，请更换图片格式（建议 PNG/JPG）");
        }

        // Built once and attached to every sheet.
        BufferedImage bg = createTiledWatermarkBackground(watermark, config);

        ExcelTypeEnum type = SheetProcessUtil.detectExcelType(sourceFile);
        File toProcess = sourceFile;
        File converted = null;
        if (type == ExcelTypeEnum.XLS) {
            converted = FormatConvertUtil.convertXlsToXlsx(
                    sourceFile,
                    targetFile.getParentFile() != null ? targetFile.getParentFile() : new File(".")
            );
            toProcess = converted;
        }

        try {
            addBackgroundImageToXlsxSheets(toProcess, targetFile, bg);
            if (converted != null) {
                FileUtil.deleteFile(converted);
            }
        } catch (OLE2NotOfficeXmlFileException e) {
            throw new RuntimeException("文件不是有效的 .xlsx（实际为旧版 OLE2 格式或文件已损坏）。请用 Excel/WPS 重新另存为 .xlsx 后再处理", e);
        } catch (Exception e) {
            throw new RuntimeException("添加图片水印失败", e);
        } finally {
            if (converted != null) {
                FileUtil.deleteFile(converted);
            }
        }
    }

    /**
     * Encodes the image as PNG once, stores it once in the workbook, then gives each sheet a
     * relationship to that same picture and points the sheet's background picture element at it.
     * An existing background element is reused, so its old reference is replaced. The whole
     * workbook is then written to targetFile.
     */
    private static void addBackgroundImageToXlsxSheets(File sourceFile, File targetFile, BufferedImage bg) throws Exception {
        byte[] png = bufferedImageToPng(bg);
        try (FileInputStream fis = new FileInputStream(sourceFile);
             XSSFWorkbook workbook = new XSSFWorkbook(fis);
             FileOutputStream fos = new FileOutputStream(targetFile)) {

            // addPicture returns the index of the new entry in getAllPictures, which is why it can
            // be used to fetch the picture data back.
            int picIdx = workbook.addPicture(png, Workbook.PICTURE_TYPE_PNG);
            XSSFPictureData picData = workbook.getAllPictures().get(picIdx);

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = workbook.getSheetAt(i);
                // The returned relationship id is what the worksheet XML stores; the sheet needs
                // its own relationship even though the picture is shared.
                String relId = sheet.addRelation(null, XSSFRelation.IMAGES, picData).getRelationship().getId();
                (sheet.getCTWorksheet().isSetPicture() ? sheet.getCTWorksheet().getPicture() : sheet.getCTWorksheet().addNewPicture()).setId(relId);
            }
            workbook.write(fos);
        }
    }

    
    /**
     * 为Excel中的图片添加文字水印
     */
    public static void addWatermarkToImagesInExcel(File sourceFile, File targetFile, WatermarkConfig config) {
        // A null watermark file selects text drawing in the shared method below.
        addWatermarkToImagesInExcel(sourceFile, targetFile, config, null);
    }

    /**
     * 为Excel中的图片添加图片水印
     */
    public static void addImageWatermarkToImagesInExcel(File sourceFile, File targetFile, WatermarkConfig config, File watermarkImageFile) {
        // Same path as the text variant; the non-null file selects image drawing.
        addWatermarkToImagesInExcel(sourceFile, targetFile, config, watermarkImageFile);
    }

    /**
     * Rewrites every embedded picture in place: decode, draw the watermark at the picture's own
     * pixel size, re-encode in the same format and overwrite the picture's bytes. Pictures are
     * stored once per workbook, so an image shown on several sheets is stamped once. XLS input is
     * converted first, as in the other entry points.
     */
    private static void addWatermarkToImagesInExcel(File sourceFile, File targetFile, WatermarkConfig config, File watermarkImageFile) {
        File toProcess = sourceFile;
        File converted = null;
        ExcelTypeEnum type = SheetProcessUtil.detectExcelType(sourceFile);
        if (type == ExcelTypeEnum.XLS) {
            converted = FormatConvertUtil.convertXlsToXlsx(
                    sourceFile,
                    targetFile.getParentFile() != null ? targetFile.getParentFile() : new File(".")
            );
            toProcess = converted;
        }

        // Decoded once, before the workbook is opened, and reused for each picture; a null file
        // leaves this null, which means text mode.
        BufferedImage watermarkImg = null;
        if (watermarkImageFile != null) {
            try {
                watermarkImg = ImageIO.read(watermarkImageFile);
            } catch (IOException e) {
                throw new RuntimeException("读取水印图片失败", e);
            }
            if (watermarkImg == null) {
                throw new RuntimeException("无法解析水印图片，请更换图片格式（建议 PNG/JPG）");
            }
        }

        int processedPictures = 0;
        try (FileInputStream fis = new FileInputStream(toProcess);
             XSSFWorkbook workbook = new XSSFWorkbook(fis);
             FileOutputStream fos = new FileOutputStream(targetFile)) {
            
            // 遍历所有图片
            for (XSSFPictureData pictureData : workbook.getAllPictures()) {
                // The extension comes from the picture's content type; only PNG, JPEG and BMP are
                // handled, so other formats are left as they are.
                String ext = pictureData.suggestFileExtension();
                if (ext == null) continue;
                
                // 处理常见格式
                String lower = ext.toLowerCase();
                if ("png".equals(lower) || "jpeg".equals(lower) || "jpg".equals(lower) || "bmp".equals(lower)) {
                    byte[] data = pictureData.getData();
                    // Empty or missing data is skipped rather than decoded.
                    if (data == null || data.length == 0) continue;

                    // 读取并处理图片
                    BufferedImage base = ImageIO.read(new ByteArrayInputStream(data));
                    // A picture ImageIO cannot decode keeps its original bytes; only a line is
                    // printed.
                    if (base == null) {
                        // 图片解码可能失败，跳过这张图
                        System.out.println("Warning: Failed to decode image data for type: " + lower);
                        continue;
                    }

                    // Both branches size their drawing to this picture, so position, offsets and
                    // font size are measured in the picture's own pixels.
                    BufferedImage out = (watermarkImg != null)
                            ? overlayImageWatermark(base, watermarkImg, config)
                            : addTextWatermarkToImage(base, config);

                    // 编码
                    byte[] encoded = encodeImage(out, lower);
                    // When encoding fails the original bytes stay, so a format without a writer
                    // never empties a picture.
                    if (encoded == null || encoded.length == 0) {
                        System.out.println("Warning: Failed to encode image back to format: " + lower);
                        continue;
                    }

                    // 写回 —— 使用图片 PackagePart 的输出流替换原图片数据
                    try (OutputStream os = pictureData.getPackagePart().getOutputStream()) {
                        os.write(encoded);
                    }
                    // Counts pictures that were actually replaced.
                    processedPictures++;
                }
            }
            
            // 写入工作簿
            workbook.write(fos);
        } catch (OLE2NotOfficeXmlFileException e) {
            throw new RuntimeException("文件不是有效的 .xlsx（实际为旧版 OLE2 格式或文件已损坏）。请用 Excel/WPS 重新另存为 .xlsx 后再处理", e);
        } catch (Exception e) {
            throw new RuntimeException("给Excel图片添加水印失败", e);
        } finally {
            if (converted != null) {
                FileUtil.deleteFile(converted);
            }
        }
    }
    
    /**
     * 为图片添加水印
     */
    public static void addWatermarkToImageFile(File sourceFile, File targetFile, WatermarkConfig config) {
        // The output format is taken from the text after the last dot of the source name. A source
        // ImageIO cannot decode reads as null, which addTextWatermarkToImage rejects with an
        // exception that is wrapped here.
        try {
            BufferedImage image = ImageIO.read(sourceFile);
            BufferedImage watermarked = addTextWatermarkToImage(image, config);
            
            // 保存图片
            String format = sourceFile.getName().substring(sourceFile.getName().lastIndexOf(".") + 1);
            // The watermarked image is ARGB, so it is flattened onto white first when the format
            // is JPEG or BMP.
            ImageIO.write(withoutAlpha(watermarked, format), format, targetFile);
        } catch (Exception e) {
            throw new RuntimeException("图片添加水印失败", e);
        }
    }

    /**
     * 为图片添加图片水印（水印图铺满或按位置放置单图）
     */
    public static void addImageWatermarkToImageFile(File sourceFile, File targetFile, WatermarkConfig config, File watermarkImageFile) {
        // Both images must decode; a null from either raises an exception that the catch below
        // wraps with a generic message.
        try {
            BufferedImage image = ImageIO.read(sourceFile);
            BufferedImage wm = ImageIO.read(watermarkImageFile);
            if (image == null) throw new RuntimeException("无法解析源图片");
            if (wm == null) throw new RuntimeException("无法解析水印图片");

            BufferedImage out = overlayImageWatermark(image, wm, config);
            String format = sourceFile.getName().substring(sourceFile.getName().lastIndexOf(".") + 1);
            ImageIO.write(withoutAlpha(out, format), format, targetFile);
        } catch (Exception e) {
            throw new RuntimeException("图片添加水印失败", e);
        }
    }
    
    
    /**
     * 创建文本水印背景图片
     */
    private static BufferedImage createTextWatermarkBackground(WatermarkConfig config) {
        // Fixed tile size; Excel repeats a sheet background picture across the sheet, so this 1200
        // by 800 image tiles.
        int width = 1200;
        int height = 800;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        applyQuality(g2d);
        // SRC with an opaque white fill makes every pixel solid white, so the watermark's opacity
        // blends against white rather than transparency; the text drawing then switches to
        // SRC_OVER.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, width, height);
        drawExcelStyleTextWatermark(g2d, width, height, config);
        g2d.dispose();
        return image;
    }

    /**
     * 创建图片水印背景：
     * - 铺满模式：对水印图按缩放铺满整张 1200x800
     * - 单图模式：在背景中间或指定位置放一张缩放后的水印图
     * 透明度取自配置
     */
    private static BufferedImage createTiledWatermarkBackground(BufferedImage watermark, WatermarkConfig config) {
        // 平铺模式使用 1200x800 画布，单图模式使用 5000x5000 大画布
        int logicalWidth = 1200;
        int logicalHeight = 800;
        // A 5000 by 5000 canvas makes the repeated background recur only every 5000 pixels, so a
        // single image shows once over a large area; its position is still computed in the 1200 by
        // 800 frame, near the canvas's top-left corner.
        int width = config.isTile() ? logicalWidth : 5000;
        int height = config.isTile() ? logicalHeight : 5000;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        applyQuality(g2d);

        // Opaque white base, as in the text background, so opacity blends against white.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, width, height);

        float alpha = clampOpacity(config.getOpacity());
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

        AffineTransform original = g2d.getTransform();
        // Used by tile mode; single mode undoes this and rotates about the image's own centre.
        g2d.rotate(Math.toRadians(config.getRotation()), width / 2.0, height / 2.0);

        // Scale is clamped to 10..200 percent inside scaleWatermarkImage.
        watermark = scaleWatermarkImage(watermark, config.getScale());
        int wmW = watermark.getWidth();
        int wmH = watermark.getHeight();
        // A degenerate watermark leaves the plain white canvas.
        if (wmW <= 0 || wmH <= 0) {
            g2d.setTransform(original);
            g2d.dispose();
            return image;
        }

        if (config.isTile()) {
            // At least a 160-pixel gap and a 320-pixel step: a 200 by 100 image gives stepX 360
            // and stepY max(260, 320) = 320.
            int stepX = Math.max(wmW + 160, 320);
            int stepY = Math.max(wmH + 160, 320);
            for (int x = -width; x < width * 2; x += stepX) {
                for (int y = -height; y < height * 2; y += stepY) {
                    g2d.drawImage(watermark, x, y, null);
                }
            }
        } else {
            // 单图居中/六宫格等
            int x, y;
            // 先按基准画布(1200x800)计算位置
            String pos = config.getPosition() == null ? "center" : config.getPosition().toLowerCase(Locale.ROOT);
            // Horizontal side is found anywhere in the string, vertical side only as a prefix, so
            // "left_top" lands at x 0 but is centred vertically.
            if (pos.contains("left")) {
                x = 0;
            } else if (pos.contains("right")) {
                // Right-aligns inside the 1200-wide frame: a 300-wide image gives x 900.
                x = logicalWidth - wmW;
            } else {
                x = (logicalWidth - wmW) / 2;
            }
            if (pos.startsWith("top")) {
                y = 0;
            } else if (pos.startsWith("bottom")) {
                y = logicalHeight - wmH;
            } else {
                y = (logicalHeight - wmH) / 2;
            }
            x += config.getOffsetX();
            y += config.getOffsetY();
            double cx = x + wmW / 2.0;
            double cy = y + wmH / 2.0;
            // Clears the canvas-centre rotation first; otherwise the two rotations would combine
            // and move the image off its computed spot.
            g2d.setTransform(original);
            g2d.rotate(Math.toRadians(config.getRotation()), cx, cy);
            g2d.drawImage(watermark, x, y, null);
        }

        g2d.setTransform(original);
        g2d.dispose();
        return image;
    }
    
    /**
     * 为图片添加文本水印
     */
    private static BufferedImage addTextWatermarkToImage(BufferedImage image, WatermarkConfig config) {
        // Catches a null from ImageIO.read before it reaches getWidth.
        if (image == null) {
            throw new RuntimeException("无法解析图片数据");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // An ARGB copy the size of the source, so the source image is not changed and the
        // watermark is measured in its pixels.
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = result.createGraphics();
        applyQuality(g2d);
        g2d.drawImage(image, 0, 0, null);
        drawExcelStyleTextWatermark(g2d, width, height, config);
        g2d.dispose();
        return result;
    }
    
    /**
     * 删除Excel中的背景图片
     */
    public static void removeBackground(File sourceFile, File targetFile) {
        // Converts XLS input, then clears the background picture element of each XLSX sheet and
        // writes the workbook to targetFile; the converted copy is deleted in finally.
        ExcelTypeEnum type = SheetProcessUtil.detectExcelType(sourceFile);
        File toProcess = sourceFile;
        File converted = null;
        if (type == ExcelTypeEnum.XLS) {
            converted = FormatConvertUtil.convertXlsToXlsx(
                    sourceFile,
                    targetFile.getParentFile() != null ? targetFile.getParentFile() : new File(".")
            );
            toProcess = converted;
        }

        try (FileInputStream is = new FileInputStream(toProcess);
             Workbook workbook = WorkbookFactory.create(is);
             FileOutputStream os = new FileOutputStream(targetFile)) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                // Sheets of any other kind are written back unchanged.
                if (sheet instanceof XSSFSheet) {
                    XSSFSheet xssfSheet = (XSSFSheet) sheet;
                    if (xssfSheet.getCTWorksheet().isSetPicture()) {
                        xssfSheet.getCTWorksheet().unsetPicture();
                    }
                }
            }
            workbook.write(os);
        } catch (Exception e) {
            throw new RuntimeException("删除背景失败", e);
        } finally {
            if (converted != null) {
                FileUtil.deleteFile(converted);
            }
        }
    }
    
    /**
     * 删除Excel水印（简化实现）
     */
    public static void removeWatermark(File sourceFile, File targetFile) {
        // Detaches the drawing of every XLSX sheet that has one, which removes all shapes,
        // pictures and charts on it, not just watermarks. No XLS conversion happens here, so the
        // sheets of a .xls input are written back unchanged.
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(is);
             FileOutputStream os = new FileOutputStream(targetFile)) {
            
            // 简化实现：移除所有绘图对象
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                if (sheet instanceof XSSFSheet) {
                    XSSFSheet xssfSheet = (XSSFSheet) sheet;
                    XSSFDrawing drawing = xssfSheet.getDrawingPatriarch();
                    // getDrawingPatriarch returns null when the sheet has no drawing, so sheets
                    // without one are left alone.
                    if (drawing != null) {
                        // 移除所有绘图对象
                        xssfSheet.getCTWorksheet().unsetDrawing();
                    }
                }
            }
            
            workbook.write(os);
        } catch (Exception e) {
            throw new RuntimeException("删除水印失败", e);
        }
    }
    
    /**
     * 设置Excel背景图片
     */
    public static void setBackground(File sourceFile, File targetFile, File imageFile) {
        // Same conversion and clean-up pattern as the other background methods; any failure,
        // including an undecodable image, is wrapped in one exception.
        ExcelTypeEnum type = SheetProcessUtil.detectExcelType(sourceFile);
        File toProcess = sourceFile;
        File converted = null;
        if (type == ExcelTypeEnum.XLS) {
            converted = FormatConvertUtil.convertXlsToXlsx(
                    sourceFile,
                    targetFile.getParentFile() != null ? targetFile.getParentFile() : new File(".")
            );
            toProcess = converted;
        }

        try {
            // Whatever its source format, the image is re-encoded as PNG when attached.
            BufferedImage bg = ImageIO.read(imageFile);
            if (bg == null) {
                throw new RuntimeException("无法解析背景图片，请更换图片格式（建议 PNG/JPG）");
            }
            addBackgroundImageToXlsxSheets(toProcess, targetFile, bg);
        } catch (Exception e) {
            throw new RuntimeException("设置背景失败", e);
        } finally {
            if (converted != null) {
                FileUtil.deleteFile(converted);
            }
        }
    }
    
    /**
     * 水印配置类
     */
    public static class WatermarkConfig {
        /**
         * Defaults give a tiled, light grey, 30% opaque text watermark at -45 degrees; empty or
         * null content draws a fixed word. Only scale and strokeWidth are clamped by their
         * setters; opacity is clamped when drawn.
         */
        private String content;           // 水印内容
        private String fontName = "Arial"; // 字体名称
        /**
         * Pixels of the target canvas: the 1200 by 800 background, or the picture's own size.
         */
        private int fontSize = 36;        // 字体大小
        private Color color = new Color(180, 180, 180); // 颜色：淡灰色
        private float opacity = 0.3f;     // 透明度：0.3
        /**
         * Degrees; with y pointing down, a negative angle turns anticlockwise on screen, so the
         * default text rises to the right.
         */
        private double rotation = -45;    // 旋转角度：-45度
        private boolean tile = true;      // 铺满整个页面
        /**
         * Case-insensitive; names such as top_center, bottom and left are also accepted by the
         * text placement code.
         */
        private String position = "center"; // 位置：center,top_left,top_right,bottom_left,bottom_right
        private int offsetX = 0;          // X轴偏移
        private int offsetY = 0;          // Y轴偏移
        /**
         * Percent, used only for image watermarks.
         */
        private int scale = 100;          // 缩放百分比
        private boolean stroke = false;   // 是否描白边
        private float strokeWidth = 1.0f; // 描边宽度
        
        // Getter和Setter方法
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public String getFontName() { return fontName; }
        public void setFontName(String fontName) { this.fontName = fontName; }
        public int getFontSize() { return fontSize; }
        public void setFontSize(int fontSize) { this.fontSize = fontSize; }
        public Color getColor() { return color; }
        public void setColor(Color color) { this.color = color; }
        public float getOpacity() { return opacity; }
        public void setOpacity(float opacity) { this.opacity = opacity; }
        public double getRotation() { return rotation; }
        public void setRotation(double rotation) { this.rotation = rotation; }
        public boolean isTile() { return tile; }
        public void setTile(boolean tile) { this.tile = tile; }
        public String getPosition() { return position; }
        public void setPosition(String position) { this.position = position; }
        public int getOffsetX() { return offsetX; }
        public void setOffsetX(int offsetX) { this.offsetX = offsetX; }
        public int getOffsetY() { return offsetY; }
        public void setOffsetY(int offsetY) { this.offsetY = offsetY; }
        public int getScale() { return scale; }
        /**
         * Example: 5 becomes 10 and 500 becomes 200.
         */
        public void setScale(int scale) { this.scale = Math.max(10, Math.min(200, scale)); }
        public boolean isStroke() { return stroke; }
        public void setStroke(boolean stroke) { this.stroke = stroke; }
        public float getStrokeWidth() { return strokeWidth; }
        /**
         * Kept within 0.5..8 pixels; the drawing code clamps again for the same range.
         */
        public void setStrokeWidth(float strokeWidth) { this.strokeWidth = Math.max(0.5f, Math.min(8f, strokeWidth)); }
    }

    // ===== 辅助方法 =====
    private static float clampOpacity(float opacity) {
        // Keeps alpha inside the range AlphaComposite accepts.
        if (opacity < 0f) return 0f;
        if (opacity > 1f) return 1f;
        return opacity;
    }

    /**
     * PNG keeps alpha, and every sheet background passes through here.
     */
    private static byte[] bufferedImageToPng(BufferedImage img) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /**
     * Must be set before drawing; the hints smooth text edges and rotated image edges.
     */
    private static void applyQuality(Graphics2D g2d) {
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Returns null when ImageIO has no writer for the format, which the caller treats as keeping
     * the original picture.
     */
    private static byte[] encodeImage(BufferedImage img, String ext) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String format = ext;
        if ("jpg".equalsIgnoreCase(format)) {
            format = "jpeg"; // ImageIO 实际写出的格式名
        }
        // An ARGB result is flattened first for JPEG and BMP, since those formats cannot hold
        // alpha.
        boolean success = ImageIO.write(withoutAlpha(img, format), format, bos);
        if (!success) {
            // 某些环境下部分格式可能不可写，记录并返回空以便调用者决定是否保留原图
            System.out.println("ImageIO failed to write format: " + format);
            return null;
        }
        return bos.toByteArray();
    }

    /**
     * JPEG and BMP have no alpha and ImageIO writes nothing for an ARGB image, so such an image is
     * drawn onto a white RGB canvas first.
     */
    private static BufferedImage withoutAlpha(BufferedImage img, String format) {
        // Examples: an ARGB image with "png" is returned as is; an ARGB image with "jpg" is copied
        // onto a white RGB canvas.
        String f = format.toLowerCase(Locale.ROOT);
        if (!img.getColorModel().hasAlpha() || !("jpg".equals(f) || "jpeg".equals(f) || "bmp".equals(f))) {
            return img;
        }
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        // The background colour argument fills transparent pixels with white while copying.
        g.drawImage(img, 0, 0, Color.WHITE, null);
        g.dispose();
        return rgb;
    }

    /**
     * Scales the image to a percentage clamped to 10..200. At 100 the same object is returned with
     * no copy. Example: 300 by 150 at 50% gives 150 by 75; a 4 by 4 image at 10% rounds to 0 and
     * is raised to 1 by 1.
     */
    private static BufferedImage scaleWatermarkImage(BufferedImage source, int scalePercent) {
        if (source == null) return null;
        int safeScale = Math.max(10, Math.min(200, scalePercent));
        if (safeScale == 100) return source;
        int targetWidth = Math.max(1, Math.round(source.getWidth() * safeScale / 100f));
        int targetHeight = Math.max(1, Math.round(source.getHeight() * safeScale / 100f));
        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = scaled.createGraphics();
        applyQuality(g2d);
        g2d.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        g2d.dispose();
        return scaled;
    }

    /**
     * 基于 base 图片生成带图片水印的新 BufferedImage
     * - tile=true：铺满全图（适配方格）
     * - tile=false：按位置放中间/角落（适配六宫格中间单图）
     */
    private static BufferedImage overlayImageWatermark(BufferedImage base, BufferedImage watermark, WatermarkConfig config) {
        // Works like the background version, but the canvas is the base picture itself, so
        // positions and tiling use its real width and height.
        int width = base.getWidth();
        int height = base.getHeight();
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = result.createGraphics();
        applyQuality(g2d);
        g2d.drawImage(base, 0, 0, null);

        float alpha = clampOpacity(config.getOpacity());
        // Set after drawing the base so only the watermark is translucent.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

        AffineTransform original = g2d.getTransform();
        g2d.rotate(Math.toRadians(config.getRotation()), width / 2.0, height / 2.0);

        watermark = scaleWatermarkImage(watermark, config.getScale());
        int wmW = watermark.getWidth();
        int wmH = watermark.getHeight();
        if (config.isTile()) {
            int stepX = Math.max(wmW + 160, 320);
            int stepY = Math.max(wmH + 160, 320);
            // Example: an 800 by 600 base and a 200 by 100 watermark give steps 360 and 320; x
            // runs from -800 in seven columns and y from -600 in six rows, 42 draws in all.
            for (int x = -width; x < width * 2; x += stepX) {
                for (int y = -height; y < height * 2; y += stepY) {
                    g2d.drawImage(watermark, x, y, null);
                }
            }
        } else {
            int x, y;
            String pos = config.getPosition() == null ? "center" : config.getPosition().toLowerCase(Locale.ROOT);
            if (pos.contains("left")) {
                x = 0;
            } else if (pos.contains("right")) {
                // Right edge of the base: 800 wide with a 200-wide watermark gives x 600; a wider
                // watermark gives a negative x.
                x = width - wmW;
            } else {
                x = (width - wmW) / 2;
            }
            if (pos.startsWith("top")) {
                y = 0;
            } else if (pos.startsWith("bottom")) {
                y = height - wmH;
            } else {
                y = (height - wmH) / 2;
            }
            x += config.getOffsetX();
            y += config.getOffsetY();
            double cx = x + wmW / 2.0;
            double cy = y + wmH / 2.0;
            // Drops the base-centre rotation so the single image turns about its own centre only.
            g2d.setTransform(original);
            g2d.rotate(Math.toRadians(config.getRotation()), cx, cy);
            g2d.drawImage(watermark, x, y, null);
        }

        g2d.setTransform(original);
        g2d.dispose();
        return result;
    }
}
