/*
 * Converts spreadsheet workbooks into CSV, TXT, JSON, XML, HTML, PDF, Word, SVG, raster images,
 * and between xls and xlsx. Apache POI handles cell access and copying, EasyExcel streams rows for
 * the line-based text formats, iText builds PDFs, and Java2D draws sheets into images.
 * renderSheetToImage is the shared renderer behind image, SVG and Word output, and behind HTML and
 * PDF output once any picture is found. Cell images are read from the workbook's zip and matched
 * to DISPIMG markers in cells. The only shared mutable state is the lazily cached PDF font,
 * guarded by fontLock, plus a fixed daemon thread pool that batchConvert uses to put a time limit
 * on PDF work.
 */
package com.fenvanex.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the class is used without creating an instance; the only state held
 * across calls is the cached PDF font and the conversion thread pool.
 */
public class FormatConvertUtil {
    private static final Logger logger = LoggerFactory.getLogger(FormatConvertUtil.class);
    /**
     * Group 1 captures the image id from a DISPIMG formula, with or without the _xlfn. prefix and
     * in any letter case; for example, _xlfn.DISPIMG("ID_7F3A",1) yields ID_7F3A. The id may not
     * contain a double quote.
     */
    private static final Pattern DISPIMG_PATTERN = Pattern.compile("(?i)(?:_xlfn\\.)?DISPIMG\\s*\\(\\s*\"([^\"]+)\"");
    /**
     * Case-insensitive with DOTALL, so one match spans a whole cellImage element across line
     * breaks, whatever its namespace prefix. The lazy .*? stops at the nearest closing cellImage
     * tag, so each image element becomes its own block.
     */
    private static final Pattern CELL_IMAGE_BLOCK_PATTERN =
            Pattern.compile("(?is)<[^>]*:?cellImage\\b.*?</[^>]*:?cellImage>");
    /**
     * Matches only the opening tag of each Relationship element; the Id, Target and TargetMode
     * attributes are then read from that tag text with XML_ATTR_PATTERN.
     */
    private static final Pattern RELATIONSHIP_PATTERN = Pattern.compile("(?is)<Relationship\\b[^>]*>");
    /**
     * Group 1 is the full attribute name, including any prefix such as r:embed, and group 2 is its
     * double-quoted value. Single-quoted attributes are not matched.
     */
    private static final Pattern XML_ATTR_PATTERN = Pattern.compile("(?i)\\b([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");
    
    /**
     * 大文件阈值常量
     */
    private static final long LARGE_FILE_THRESHOLD = 50L * 1024 * 1024;  // 50MB
    /**
     * Both thresholds are compared with a strict greater-than, so a file of exactly 50 MB counts
     * as ordinary and one of exactly 200 MB counts only as large.
     */
    private static final long VERY_LARGE_FILE_THRESHOLD = 200L * 1024 * 1024;  // 200MB
    private static final int SXSSF_ROW_WINDOW = 100;  // SXSSF内存窗口大小

    /**
     * 字体缓存（单例模式），避免每次生成 PDF 都重新加载字体文件
     */
    private static BaseFont cachedChineseFont = null;
    /**
     * Monitor for the locked branch of loadChineseFont and for clearFontCache; every write to
     * cachedChineseFont takes place while this lock is held.
     */
    private static final Object fontLock = new Object();
    
    /**
     * 资源文件中的字体路径列表（可放在 classpath 下）
     */
    private static final String[] FONT_RESOURCES = {
        "/fonts/simsun.ttf",
        "/fonts/simhei.ttf",
        "/fonts/msyh.ttf"
    };
    
    /**
     * 系统中可能的字体文件路径（按优先级排序），第二项为日志中显示的字体名称
     */
    private static final String[][] SYSTEM_FONT_PATHS = {
        // Windows 字体路径
        {"C:/Windows/Fonts/simsun.ttc", "宋体"},
        {"C:/Windows/Fonts/simhei.ttf", "黑体"},
        {"C:/Windows/Fonts/msyh.ttc", "微软雅黑"},
        {"C:/Windows/Fonts/simkai.ttf", "楷体"},
        // macOS 字体路径
        {"/System/Library/Fonts/PingFang.ttc", "苹方"},
        {"/Library/Fonts/Arial Unicode.ttf", "Arial Unicode"},
        // Linux 字体路径
        {"/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf", "Droid Sans"},
        {"/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc", "Noto Sans CJK"},
        {"/usr/share/fonts/truetype/wqy/wqy-microhei.ttc", "文泉驿微米黑"},
    };
    
    /**
     * 延迟加载中文字体（使用双重检查锁定）
     * 字体搜索顺序：资源文件 -> 系统字体路径
     */
    private static com.itextpdf.text.pdf.BaseFont loadChineseFont() {
        // 第一次检查（无锁）
        if (cachedChineseFont != null) {
            return cachedChineseFont;
        }
        
        // 第二次检查（加锁）
        synchronized (fontLock) {
            // Checked again after taking the lock because another thread may have finished loading
            // the font while this one was waiting, and loading twice would waste a full font read.
            if (cachedChineseFont != null) {
                return cachedChineseFont;
            }
            
            com.itextpdf.text.pdf.BaseFont baseFont = null;
            
            // 步骤1：尝试从资源文件加载字体
            for (String resourcePath : FONT_RESOURCES) {
                // getResourceAsStream returns null when the resource is not on the classpath, so
                // missing bundled fonts are skipped without raising an error.
                try (InputStream is = FormatConvertUtil.class.getResourceAsStream(resourcePath)) {
                    if (is == null) {
                        continue;
                    }
                    byte[] fontBytes = is.readAllBytes();
                    // 以内存中的字体字节创建内嵌字体
                    String fontName = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
                    baseFont = com.itextpdf.text.pdf.BaseFont.createFont(fontName, 
                        com.itextpdf.text.pdf.BaseFont.IDENTITY_H, 
                        com.itextpdf.text.pdf.BaseFont.EMBEDDED,
                        true,  // 缓存
                        fontBytes, 
                        null);
                    logger.info("成功从资源文件加载字体: {}", resourcePath);
                    // The first bundled font that loads wins, so the order of FONT_RESOURCES sets
                    // the priority.
                    break;
                } catch (Exception e) {
                    // A broken or unreadable resource only logs at debug level, and the loop moves
                    // on to the next candidate.
                    logger.debug("从资源文件加载字体失败: {} - {}", resourcePath, e.getMessage());
                }
            }
            
            // 步骤2：如果资源文件加载失败，尝试系统字体路径
            if (baseFont == null) {
                // System paths are searched only when no bundled font loaded, in the listed order:
                // Windows, then macOS, then Linux locations.
                for (String[] fontInfo : SYSTEM_FONT_PATHS) {
                    String fontPath = fontInfo[0];
                    String fontName = fontInfo[1];
                    File fontFile = new File(fontPath);
                    // Paths that do not exist on this machine are skipped silently; only an
                    // existing file that fails to parse is logged.
                    if (fontFile.exists()) {
                        try {
                            // 对于 .ttc 字体集合文件，需要指定字体索引
                            // iTextPDF 的 BaseFont.createFont 可以直接使用 fontPath + ",索引"
                            String basePath = fontPath;
                            if (fontPath.endsWith(".ttc")) {
                                // 使用索引 0 作为默认字体
                                basePath = fontPath + ",0";
                            }
                            baseFont = com.itextpdf.text.pdf.BaseFont.createFont(basePath,
                                com.itextpdf.text.pdf.BaseFont.IDENTITY_H,
                                com.itextpdf.text.pdf.BaseFont.EMBEDDED);
                            logger.info("成功加载系统字体: {} ({})", fontName, fontPath);
                            break;
                        } catch (Exception e) {
                            logger.debug("加载系统字体失败: {} - {}", fontPath, e.getMessage());
                            // 继续尝试下一个字体
                        }
                    }
                }
            }
            
            if (baseFont == null) {
                logger.warn("未找到中文字体，PDF 中的中文可能无法正确显示。建议将字体文件放到 resources/fonts/ 目录下");
            }
            
            // A null result is stored as well, but the unlocked check only returns non-null
            // values, so when no font was found every later call runs the whole search again.
            cachedChineseFont = baseFont;
            return cachedChineseFont;
        }
    }
    
    /**
     * 获取中文字体（用于 PDF 中文支持）
     */
    private static com.itextpdf.text.Font getChineseFont(float size) {
        // Each call wraps the shared BaseFont in a new Font of the requested size. Only the
        // fallback path returns a font without CJK glyphs.
        com.itextpdf.text.pdf.BaseFont baseFont = loadChineseFont();
        if (baseFont != null) {
            return new com.itextpdf.text.Font(baseFont, size);
        } else {
            // 降级方案：使用默认字体
            return com.itextpdf.text.FontFactory.getFont(com.itextpdf.text.FontFactory.HELVETICA, size);
        }
    }

    /**
     * Get a Chinese-capable PDF font by preset key. The key is resolved to a
     * fixed list of font paths; no caller-provided font path is used.
     */
    private static com.itextpdf.text.Font getChineseFont(float size, String fontKey, boolean embed) {
        // loadSelectedPdfFont itself falls back to the cached default font, so the call to
        // getChineseFont(size) below is reached only when no usable font exists at all, and it
        // then yields the Helvetica fallback.
        com.itextpdf.text.pdf.BaseFont baseFont = loadSelectedPdfFont(fontKey, embed);
        if (baseFont != null) {
            return new com.itextpdf.text.Font(baseFont, size);
        }
        return getChineseFont(size);
    }

    private static com.itextpdf.text.pdf.BaseFont loadSelectedPdfFont(String fontKey, boolean embed) {
        // A null, blank or "auto" key takes the shared cached font. The embed flag is ignored on
        // this path because the cached font is always created as embedded.
        if (fontKey == null || fontKey.trim().isEmpty() || "auto".equalsIgnoreCase(fontKey.trim())) {
            return loadChineseFont();
        }
        // Trimmed and lower-cased with the root locale, so " SimHei " and "simhei" select the same
        // preset.
        String key = fontKey.trim().toLowerCase(Locale.ROOT);
        String[] candidates;
        switch (key) {
            case "simsun":
                candidates = new String[] {
                    "C:/Windows/Fonts/simsun.ttc",
                    "/System/Library/Fonts/Supplemental/Songti.ttc",
                    "/usr/share/fonts/opentype/noto/NotoSerifCJK-Regular.ttc"
                };
                break;
            case "simhei":
                candidates = new String[] {
                    "C:/Windows/Fonts/simhei.ttf",
                    "/System/Library/Fonts/Supplemental/STHeiti Medium.ttc",
                    "/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc"
                };
                break;
            case "msyh":
                candidates = new String[] {
                    "C:/Windows/Fonts/msyh.ttc",
                    "C:/Windows/Fonts/msyh.ttf",
                    "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"
                };
                break;
            case "simkai":
                candidates = new String[] {
                    "C:/Windows/Fonts/simkai.ttf",
                    "/System/Library/Fonts/Supplemental/Kaiti.ttc"
                };
                break;
            default:
                // An unknown key gives an empty candidate list, so the loop does nothing and the
                // method drops straight to the default font.
                candidates = new String[0];
                break;
        }

        for (String fontPath : candidates) {
            File fontFile = new File(fontPath);
            if (fontFile.exists()) {
                try {
                    // A .ttc collection gets ",0" appended to choose its first face. Fonts picked
                    // here are not cached, so every PDF built with a preset key reads the font
                    // file again.
                    String basePath = fontPath.endsWith(".ttc") ? fontPath + ",0" : fontPath;
                    return com.itextpdf.text.pdf.BaseFont.createFont(basePath,
                            com.itextpdf.text.pdf.BaseFont.IDENTITY_H,
                            embed ? com.itextpdf.text.pdf.BaseFont.EMBEDDED : com.itextpdf.text.pdf.BaseFont.NOT_EMBEDDED);
                } catch (Exception e) {
                    logger.debug("PDF selected font load failed: {} - {}", fontPath, e.getMessage());
                }
            }
        }
        // Reached when no candidate path exists or loads. The default font returned here is
        // embedded whatever the embed flag said.
        return loadChineseFont();
    }
    
    /**
     * 清除字体缓存（用于测试或重新加载字体资源）
     */
    public static void clearFontCache() {
        // Taken under the same lock as the loader, so a reset cannot interleave with a load
        // already in progress; the next font request runs the full search again.
        synchronized (fontLock) {
            cachedChineseFont = null;
        }
    }
    
    /**
     * 检查文件是否为大文件
     * 
     * @param file 文件
     * @return 如果文件大于50MB返回true
     */
    public static boolean isLargeFile(File file) {
        // Null and non-existent files both give false instead of throwing an exception.
        return file != null && file.exists() && file.length() > LARGE_FILE_THRESHOLD;
    }
    
    /**
     * 检查文件是否为超大文件
     * 
     * @param file 文件
     * @return 如果文件大于200MB返回true
     */
    public static boolean isVeryLargeFile(File file) {
        return file != null && file.exists() && file.length() > VERY_LARGE_FILE_THRESHOLD;
    }
    
    /**
     * 获取文件大小的可读描述
     * 
     * @param file 文件
     * @return 文件大小描述（如 "15.5 MB"）
     */
    public static String getFileSizeDescription(File file) {
        // A missing or null file is described as "未知" instead of a size.
        if (file == null || !file.exists()) {
            return "未知";
        }
        long size = file.length();
        // Each band divides by its unit with one decimal place: for example, 1536 bytes gives "1.5
        // KB" and 16252928 bytes gives "15.5 MB". The constant 1024 * 1024 * 1024 is 1073741824,
        // which still fits in an int.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", size / (1024.0 * 1024));
        } else {
            return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
        }
    }
    
    /**
     * 判断文件大小并返回建议的处理方式
     * 
     * @param file 文件
     * @return 建议描述
     */
    public static String getProcessingSuggestion(File file) {
        // Returns an empty string, not a suggestion, for a null or missing file.
        if (file == null || !file.exists()) {
            return "";
        }
        long size = file.length();
        // The 200 MB test comes first because every very large file is also over 50 MB and would
        // otherwise get the large-file message.
        if (size > VERY_LARGE_FILE_THRESHOLD) {
            return "超大文件，建议分批处理或增加内存";
        } else if (size > LARGE_FILE_THRESHOLD) {
            return "大文件，将使用流式处理以节省内存";
        }
        return "普通文件，正常处理";
    }

    /**
     * 固定大小线程池，用于并行处理文件转换
     * 避免无限线程创建导致内存耗尽
     */
    private static final java.util.concurrent.ExecutorService conversionExecutor = 
        java.util.concurrent.Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors(),
            new java.util.concurrent.ThreadFactory() {
                // Counter for thread names, starting at 1, so workers appear as
                // conversion-worker-1, conversion-worker-2 and so on.
                private int count = 1;
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "conversion-worker-" + count++);
                    // Daemon workers do not keep the JVM alive, so a PDF task left running after a
                    // timeout cannot block shutdown.
                    t.setDaemon(true);
                    return t;
                }
            }
        );

    /**
     * 将 .xls 文件“转换”为 .xlsx 并返回新的 .xlsx File
     * 说明：该方法会创建新的输出文件（路径），不覆盖源文件，复制单元格值、公式、行高和图片，
     * 便于上游主流程继续处理
     *
     * @param xlsFile 源 xls 文件(File)
     * @param tempDir 临时输出目录
     * @return 新生成的 xlsx 文件（File）
     */
    public static File convertXlsToXlsx(File xlsFile, File tempDir) {
        // The source must exist and tempDir must be non-null; a missing tempDir is created before
        // the output file is named.
        if (xlsFile == null || !xlsFile.exists()) throw new IllegalArgumentException("xlsFile 不存在");
        if (tempDir == null) throw new IllegalArgumentException("tempDir 不能为空");
        if (!tempDir.exists()) tempDir.mkdirs();
        String baseName = FileUtil.getFileNameWithoutExtension(xlsFile.getName());
        // The millisecond timestamp keeps repeated conversions of the same file in the same
        // directory from overwriting each other, for example report_converted_<millis>.xlsx.
        File out = new File(tempDir, baseName + "_converted_" + System.currentTimeMillis() + ".xlsx");
        // The output stream is opened before any copying, so a failure part way through can leave
        // an empty or partial file at out while the exception is rethrown wrapped.
        try (FileInputStream is = new FileInputStream(xlsFile);
             Workbook srcWb = WorkbookFactory.create(is); // 兼容 HSSFWorkbook 等
             FileOutputStream os = new FileOutputStream(out);
             XSSFWorkbook destWb = new XSSFWorkbook()) {

            // 遍历 sheet 复制内容
            for (int i = 0; i < srcWb.getNumberOfSheets(); i++) {
                // Sheets are recreated in source order under the same names. The names are already
                // unique inside the source workbook, so createSheet accepts them.
                Sheet srcSheet = srcWb.getSheetAt(i);
                XSSFSheet destSheet = destWb.createSheet(srcSheet.getSheetName());

                // Values and row heights are copied first and pictures after, on a separate
                // drawing layer; styles and merged regions are not carried over.
                copySheetContent(srcSheet, destSheet);

                copyPictures(srcSheet, destSheet, destWb);
            }

            destWb.write(os);
        } catch (Exception e) {
            throw new RuntimeException("xls 转 xlsx 失败", e);
        }
        return out;
    }

    /**
     * 将源 sheet 的图片复制到目标 sheet
     * @param srcSheet 源 sheet
     * @param dstSheet 目标 sheet
     * @param dstWb 目标 workbook
     */
    private static void copyPictures(Sheet srcSheet, XSSFSheet dstSheet, XSSFWorkbook dstWb) {
        // Only legacy xls sheets have their pictures copied; for any other sheet type the method
        // returns without adding pictures.
        if (!(srcSheet instanceof HSSFSheet)) return; // 仅处理 xls 格式
        HSSFSheet hssfSheet = (HSSFSheet) srcSheet;
        HSSFPatriarch patriarch = hssfSheet.getDrawingPatriarch();
        if (patriarch == null) return;

        // createDrawingPatriarch gives the destination sheet the drawing layer that holds the
        // copied pictures.
        XSSFDrawing drawing = dstSheet.createDrawingPatriarch();
        CreationHelper creationHelper = dstWb.getCreationHelper();

        for (HSSFShape shape : patriarch.getChildren()) {
            if (shape instanceof HSSFPicture) {
                HSSFPicture pic = (HSSFPicture) shape;
                HSSFPictureData picData = pic.getPictureData();
                // 添加图片数据到目标 workbook
                int pictureIndex = dstWb.addPicture(picData.getData(), picData.getFormat());
                // 获取锚点位置
                ClientAnchor anchor = pic.getClientAnchor();
                // 创建新的锚点
                ClientAnchor newAnchor = creationHelper.createClientAnchor();
                // Only the cell corners are copied and every offset is reset to zero, so pictures
                // snap to cell edges. For example, an anchor from col1=1,row1=2 with dx1=200 to
                // col2=3,row2=5 becomes exactly B3's top-left to D6's top-left.
                newAnchor.setCol1(anchor.getCol1());
                newAnchor.setRow1(anchor.getRow1());
                newAnchor.setCol2(anchor.getCol2());
                newAnchor.setRow2(anchor.getRow2());
                newAnchor.setDx1(0);
                newAnchor.setDy1(0);
                newAnchor.setDx2(0);
                newAnchor.setDy2(0);
                // MOVE_AND_RESIZE makes the picture follow its cells when rows or columns are
                // resized in the new workbook.
                newAnchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                drawing.createPicture(newAnchor, pictureIndex);
            }
        }
    }

    /**
     * 将 src 的单元格内容复制到 dst（只复制值和行高，不复制样式与合并单元格）
     *
     * @param src 源 Sheet
     * @param dst 目标 Sheet
     */
    private static void copySheetContent(Sheet src, Sheet dst) {
        // Null sheets are ignored without an error, so callers need no guard of their own.
        if (src == null || dst == null) return;

        int maxRow = src.getLastRowNum();
        // Rows run from 0 to getLastRowNum inclusive. Rows absent in the source are skipped, so
        // they stay absent instead of becoming empty rows.
        for (int r = 0; r <= maxRow; r++) {
            Row srcRow = src.getRow(r);
            if (srcRow == null) continue;
            Row dstRow = dst.createRow(r);
            // Height is copied in twips as stored, so custom row heights survive; rows with the
            // default height keep it.
            dstRow.setHeight(srcRow.getHeight());
            int lastCell = srcRow.getLastCellNum();
            // getLastCellNum returns -1 for a row without cells. Its normal value is one past the
            // last cell index, which is why the loop below uses a strict less-than.
            if (lastCell < 0) continue;
            for (int c = 0; c < lastCell; c++) {
                Cell srcCell = srcRow.getCell(c);
                if (srcCell == null) continue;
                // The cell type is set at creation to match the source; copyCellValue then fills
                // in the value.
                Cell dstCell = dstRow.createCell(c, srcCell.getCellType());
                // 复制值
                copyCellValue(srcCell, dstCell);
            }
        }
    }

    /**
     * 将源单元格的值复制到目标单元格
     * @param src 源单元格
     * @param dst 目标单元格
     */
    private static void copyCellValue(Cell src, Cell dst) {
        if (src == null || dst == null) return;
        // STRING, NUMERIC and BOOLEAN values are copied directly, so dates keep their numeric
        // serial value. ERROR and any other type reach the default case and keep only the created
        // cell type.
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
                String formula = src.getCellFormula();
                // Image formulas such as DISPIMG or IMAGE are turned into blank cells. Any other
                // formula is copied as formula text without its cached result, so the destination
                // has to recalculate it.
                if (isCellImageFormula(formula)) {
                    dst.setBlank();
                } else {
                    dst.setCellFormula(formula);
                }
                break;
            case BLANK:
                dst.setBlank();
                break;
            default:
                break;
        }
    }

    /**
     * 将 HTML 转换为 Excel 文件（保存到 targetXlsx）
     * 说明：解析 HTML 中的第一个 table 标签，逐行逐列填充到 Workbook 的第一个 sheet
     *
     * @param htmlFile 源 html 文件
     * @param targetXlsx 目标 xlsx 文件
     */
    public static void convertHtmlToExcel(File htmlFile, File targetXlsx) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Sheet1");
            // The file is read as UTF-8 whatever the page declares, and a missing table surfaces
            // as an IllegalArgumentException.
            org.jsoup.nodes.Document doc = Jsoup.parse(htmlFile, "UTF-8");
            org.jsoup.nodes.Element table = doc.selectFirst("table");
            if (table == null) {
                // Thrown inside the try block, so the catch below wraps it, and the caller
                // receives a RuntimeException with this message as the cause.
                throw new IllegalArgumentException("HTML中未找到table标签");
            }
            // select("tr") finds every descendant row, so rows of tables nested inside the first
            // table are appended as well.
            org.jsoup.select.Elements rows = table.select("tr");
            int r = 0;
            for (org.jsoup.nodes.Element row : rows) {
                Row excelRow = sheet.createRow(r++);
                // th and td cells are both taken in document order. colspan and rowspan are
                // ignored, so each cell simply takes the next column.
                org.jsoup.select.Elements cells = row.select("th,td");
                int c = 0;
                for (org.jsoup.nodes.Element cell : cells) {
                    Cell excelCell = excelRow.createCell(c++);
                    // text() returns the cell's text with whitespace collapsed. Everything is
                    // stored as a string, so numbers in the HTML become text cells.
                    excelCell.setCellValue(cell.text());
                }
            }
            // The workbook is written only after every row is filled, so a parse failure does not
            // create the target file.
            try (FileOutputStream out = new FileOutputStream(targetXlsx)) {
                workbook.write(out);
            }
        } catch (Exception e) {
            throw new RuntimeException("HTML转Excel失败", e);
        }
    }

    /**
     * 批量转换Excel文件为多种格式
     * @param sourceFiles 源文件列表
     * @param outputDir  输出目录
     * @param formats 目标格式
     * @return List<File> 转换后的文件列表
     */
    public static List<File> batchConvert(List<File> sourceFiles, File outputDir, List<String> formats) {
        List<File> resultFiles = new ArrayList<>();
        // Every source file is converted to every requested format. A failure in one pair is
        // logged and the loop moves on to the next pair.
        for (File sourceFile : sourceFiles) {
            String baseName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());
            for (String format : formats) {
                long freeMem = Runtime.getRuntime().freeMemory() / (1024 * 1024);
                logger.debug("开始转换文件: {}, 格式: {}, 当前空闲内存: {}MB", sourceFile.getName(), format, freeMem);
                
                try {
                    // 格式清理，防止 NPE
                    String fileExt = format == null ? "" : format.toLowerCase(Locale.ROOT).trim();
                    // Aliases are mapped to file extensions, so "Word" becomes docx and "JPEG"
                    // becomes jpg. A null format becomes an empty extension and reaches the
                    // unsupported branch.
                    if ("word".equals(fileExt)) {
                        fileExt = "docx";
                    } else if ("jpeg".equals(fileExt)) {
                        fileExt = "jpg";
                    }
                    
                    File targetFile = FileUtil.resolveOutputFile(outputDir, baseName + "." + fileExt);
                    long startTime = System.currentTimeMillis();

                    // 特殊处理 PDF 以防止卡死或崩溃
                    if ("pdf".equalsIgnoreCase(fileExt)) {
                        // PDF work runs on the shared pool so that the wait below can be limited.
                        // Exceptions inside the task are logged there and rethrown so that get()
                        // reports them as an ExecutionException.
                        java.util.concurrent.Future<?> future = conversionExecutor.submit(() -> {
                            try {
                                logger.info("正在执行 PDF 转换: {}", sourceFile.getName());
                                convertToPdf(sourceFile, targetFile);
                                logger.info("PDF 转换执行完毕: {}", sourceFile.getName());
                            } catch (Exception e) {
                                logger.error("PDF 转换执行异常: {}", sourceFile.getName(), e);
                                throw new RuntimeException(e);
                            }
                        });

                        try {
                            // 设置 30 秒超时，避免长时间挂起
                            future.get(30, java.util.concurrent.TimeUnit.SECONDS);
                        } catch (java.util.concurrent.TimeoutException e) {
                            // cancel(true) interrupts the worker, and the pair is skipped without
                            // adding the target file to the results.
                            future.cancel(true);
                            logger.error("PDF 转换超时 (30s): {}", sourceFile.getName());
                            continue; // 跳过此文件
                        } catch (java.util.concurrent.ExecutionException e) {
                            logger.error("PDF 转换执行错误: {}", sourceFile.getName(), e.getCause());
                            // Task failures are logged with their cause and skipped. An
                            // InterruptedException from get() is not caught here and falls through
                            // to the Throwable handler below.
                            continue;
                        }
                    } else {
                        // Each case writes to targetFile; the time of each successful conversion
                        // is logged below before the file is recorded.
                        switch (fileExt) {
                            case "html":
                                convertToHtml(sourceFile, targetFile);
                                break;
                            case "csv":
                                convertToCsv(sourceFile, targetFile);
                                break;
                            case "txt":
                                convertToTxt(sourceFile, targetFile);
                                break;
                            case "svg":
                                convertToSvg(sourceFile, targetFile);
                                break;
                            case "xml":
                                convertToXml(sourceFile, targetFile);
                                break;
                            case "json":
                                convertToJson(sourceFile, targetFile);
                                break;
                            case "docx":
                                convertToWord(sourceFile, targetFile);
                                break;
                            case "xlsx":
                                convertToXlsx(sourceFile, targetFile);
                                break;
                            case "xls":
                                convertToXls(sourceFile, targetFile);
                                break;
                            case "jpg":
                            case "png":
                            case "bmp":
                                // Image formats write one file per sheet named from baseName and
                                // the sheet name, so targetFile is never used; continue skips
                                // adding it and the timing log.
                                List<File> imgFiles = convertToImage(sourceFile, outputDir, baseName, fileExt, null);
                                resultFiles.addAll(imgFiles);
                                continue; // 图片转换特殊处理，直接添加 imgFiles
                            default:
                                // Unknown formats produce only a warning, and nothing is added to
                                // the results.
                                logger.warn("不支持的转换格式: {}", format);
                                continue;
                        }
                    }

                    long duration = System.currentTimeMillis() - startTime;
                    logger.info("转换完成: {}, 格式: {}, 耗时: {}ms", sourceFile.getName(), format, duration);
                    // The target file is added without checking that it exists, since every branch
                    // reaching this line returned without an exception.
                    resultFiles.add(targetFile);
                } catch (Throwable e) {
                    // 捕获所有异常和错误，防止单个文件失败导致整个批量任务中断
                    logger.error("转换文件失败: {}, 格式: {}", sourceFile.getName(), format, e);
                    
                    // 严重的 Error (如 OutOfMemoryError) 额外记录，但不中断循环
                    if (e instanceof Error) {
                        logger.error("严重错误 (Error): {}", e.getMessage());
                    }
                }
            }
        }
        return resultFiles;
    }

    /**
     * 设置 Sheet 的页眉页脚
     */
    public static void setHeaderFooter(File sourceFile, File targetFile, String header, String footer) {
        // A null header or footer leaves that part unchanged. Only the centre section is set, so
        // the existing left and right sections stay as they were.
        try (Workbook workbook = WorkbookFactory.create(new java.io.FileInputStream(sourceFile));
             FileOutputStream out = new FileOutputStream(targetFile)) {

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                if (header != null) {
                    sheet.getHeader().setCenter(header);
                }
                if (footer != null) {
                    sheet.getFooter().setCenter(footer);
                }
            }
            workbook.write(out);
        } catch (Exception e) {
            throw new RuntimeException("设置页眉页脚失败", e);
        }
    }

    /**
     * 删除页眉页脚
     * 
     * @param sourceFile 源文件 (File)
     * @param targetFile 目标文件 (File)
     * @param deleteOptions 删除选项 (header, footer, firstPage, oddPages, evenPages)
     * @param sheetRange Sheet范围 (可选)
     */
    public static void deleteHeaderFooter(File sourceFile, File targetFile, List<String> deleteOptions, String sheetRange) {
        try (Workbook workbook = WorkbookFactory.create(new java.io.FileInputStream(sourceFile));
             FileOutputStream out = new FileOutputStream(targetFile)) {

            // 解析Sheet范围
            Set<Integer> targetSheets = getTargetSheets(workbook.getNumberOfSheets(), sheetRange);
            // Options are matched as exact lower-case strings, so "Header" is not recognised.
            boolean delHeader = deleteOptions.contains("header");
            boolean delFooter = deleteOptions.contains("footer");
            
            // 页眉/页脚的类型（首页、奇数页、偶数页）
            // 偶数页和首页的页眉页脚只在XSSFSheet中处理
            boolean specificScope = deleteOptions.contains("firstPage") || deleteOptions.contains("oddPages") || deleteOptions.contains("evenPages");

            // When no page scope option is given, all three variants are cleared. For example,
            // ["header"] clears the default, even-page and first-page headers, while
            // ["header","evenPages"] clears only the even-page header.
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                // targetSheets holds one-based numbers, hence i + 1.
                if (!targetSheets.contains(i + 1)) {
                    continue;
                }
                Sheet sheet = workbook.getSheetAt(i);
                
                if (delHeader) {
                    // 通用页眉（通常对应奇数页或全部）
                    if (!specificScope || deleteOptions.contains("oddPages")) {
                        // The default header is treated as the odd-page header; it is the only
                        // header that xls sheets have, so xls files never get even-page or
                        // first-page handling.
                        clearHeader(sheet.getHeader());
                    }
                    
                    // XSSF 特殊处理
                    if (sheet instanceof XSSFSheet) {
                        XSSFSheet xSheet = (XSSFSheet) sheet;
                        if (!specificScope || deleteOptions.contains("evenPages")) {
                            clearHeader(xSheet.getEvenHeader());
                        }
                        if (!specificScope || deleteOptions.contains("firstPage")) {
                            clearHeader(xSheet.getFirstHeader());
                        }
                    }
                }
                
                if (delFooter) {
                    if (!specificScope || deleteOptions.contains("oddPages")) {
                        clearFooter(sheet.getFooter());
                    }
                    
                    if (sheet instanceof XSSFSheet) {
                        XSSFSheet xSheet = (XSSFSheet) sheet;
                        if (!specificScope || deleteOptions.contains("evenPages")) {
                            clearFooter(xSheet.getEvenFooter());
                        }
                        if (!specificScope || deleteOptions.contains("firstPage")) {
                            clearFooter(xSheet.getFirstFooter());
                        }
                    }
                }
            }
            workbook.write(out);
        } catch (Exception e) {
            throw new RuntimeException("删除页眉页脚失败", e);
        }
    }
    
    /**
     * Blanks the left, centre and right sections. A null header, which can come from a sheet
     * without that variant, is ignored.
     */
    private static void clearHeader(org.apache.poi.ss.usermodel.Header header) {
        if (header != null) {
            header.setLeft("");
            header.setCenter("");
            header.setRight("");
        }
    }
    
    private static void clearFooter(org.apache.poi.ss.usermodel.Footer footer) {
        if (footer != null) {
            footer.setLeft("");
            footer.setCenter("");
            footer.setRight("");
        }
    }
    
    /**
     * 解析Sheet范围
     * @param totalSheets 总Sheet数量
     * @param range 范围字符串 (如 "1-3" 或 "1,3,5")
     * @return 目标Sheet索引集合 (从1开始)
     */
    private static Set<Integer> getTargetSheets(int totalSheets, String range) {
        // Returns one-based sheet numbers. For example, "1-3,5" gives {1,2,3,5}; numbers past
        // totalSheets are harmless because callers only test whether a number is in the set.
        Set<Integer> sheets = new HashSet<>();
        if (range == null || range.trim().isEmpty()) {
            for (int i = 1; i <= totalSheets; i++) {
                sheets.add(i);
            }
            return sheets;
        }
        
        try {
            String[] parts = range.split(",");
            for (String part : parts) {
                if (part.contains("-")) {
                    // A reversed range such as "3-1" adds nothing. A dangling range such as "1-"
                    // leaves bounds with one element and throws, which the catch below turns into
                    // all sheets.
                    String[] bounds = part.split("-");
                    int start = Integer.parseInt(bounds[0].trim());
                    int end = Integer.parseInt(bounds[1].trim());
                    for (int i = start; i <= end; i++) {
                        sheets.add(i);
                    }
                } else {
                    sheets.add(Integer.parseInt(part.trim()));
                }
            }
        } catch (Exception e) {
            // Numbers added before the failure stay in the set, but the loop below adds every
            // sheet anyway, so the result is always the full range.
            logger.warn("Sheet范围解析失败，默认处理所有Sheet: {}", range);
            // 解析失败默认全选
            for (int i = 1; i <= totalSheets; i++) {
                sheets.add(i);
            }
        }
        return sheets;
    }

    /**
     * 将Excel文件转换为CSV文件（保存到 targetFile）
     *
     * @param sourceFile 源Excel文件(File)
     * @param targetFile  目标CSV File
     */
    public static void convertToCsv(File sourceFile, File targetFile) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(targetFile), StandardCharsets.UTF_8))) {
            // 写入 UTF-8 BOM，防止 Excel 打开时中文乱码
            writer.write('\uFEFF');
            // headRowNumber(0) means no header rows, so the first row reaches invoke like every
            // other row. The no-argument sheet() reads only the first sheet.
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
                @Override
                public void invoke(Map<Integer, String> data, AnalysisContext context) {
                    try {
                        // Null values from empty cells become empty fields through escapeCsv, and
                        // fields are joined with commas in the map's iteration order.
                        String line = data.values().stream()
                                .map(FormatConvertUtil::escapeCsv)
                                .collect(Collectors.joining(","));
                        writer.write(line);
                        writer.newLine();
                    } catch (IOException e) {
                        // A write failure loses only that row; reading continues and no error
                        // reaches the caller.
                        logger.error("写入CSV行失败", e);
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {

                }
            }).sheet().headRowNumber(0).doRead();
        } catch (IOException e) {
            throw new RuntimeException("转换CSV失败", e);
        }
    }

    /**
     * 将Excel文件转换为HTML（保存到 targetFile）
     *
     * @param sourceFile Excel文件(File)
     * @param targetFile 目标 HTML 文件(File)
     */
    public static void convertToHtml(File sourceFile, File targetFile) {
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(is);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                     new FileOutputStream(targetFile), StandardCharsets.UTF_8))) {
            writer.write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>");
            DataFormatter formatter = new DataFormatter();
            // Cell images come straight from the file's zip structure; xls files and workbooks
            // without cell images give an empty map.
            Map<String, BufferedImage> embeddedCellImages = loadEmbeddedCellImages(sourceFile);
            // If any sheet has pictures or image markers, or the workbook has any cell images at
            // all, every sheet is written as an embedded PNG and the table path is skipped.
            if (workbookHasRenderableImages(workbook, embeddedCellImages)) {
                writeWorkbookAsHtmlImages(workbook, writer, formatter, embeddedCellImages);
                writer.write("</body></html>");
                return;
            }
            // The table path writes every row index from 0 to the last, so gaps in the sheet
            // become empty rows with the full column count.
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                writer.write("<h3>" );
                writer.write(escapeHtml(sheet.getSheetName()));
                writer.write("</h3>");
                writer.write("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">");
                int lastRow = sheet.getLastRowNum();
                // The column count is the widest row's getLastCellNum, so short rows are padded
                // with empty cells and the table stays rectangular.
                int maxCol = getMaxColumns(sheet);
                for (int r = 0; r <= lastRow; r++) {
                    Row row = sheet.getRow(r);
                    writer.write("<tr>");
                    for (int c = 0; c < maxCol; c++) {
                        String val = "";
                        Cell cell;
                        if (row != null && (cell = row.getCell(c)) != null) {
                            // DataFormatter returns the text as Excel would display it, for
                            // example a formatted date or percentage instead of the raw number.
                            val = formatter.formatCellValue(cell);
                        }
                        writer.write("<td>");
                        writer.write(escapeHtml(val));
                        writer.write("</td>");
                    }
                    writer.write("</tr>");
                }
                writer.write("</table>");
            }
            writer.write("</body></html>");
        } catch (Exception e) {
            throw new RuntimeException("HTML 转换失败", e);
        }
    }

    /**
     * 将Excel文件转换为PDF（直接将每个Sheet按表格绘制到PDF）
     * 含图片的工作簿按Sheet渲染为图片后写入PDF
     *
     * @param sourceFile Excel文件(File)
     * @param targetFile 目标PDF File
     */
    public static void convertToPdf(File sourceFile, File targetFile) {
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(is)) {
            try (FileOutputStream os = new FileOutputStream(targetFile)) {
                Map<String, BufferedImage> embeddedCellImages = loadEmbeddedCellImages(sourceFile);
                if (workbookHasRenderableImages(workbook, embeddedCellImages)) {
                    // The image path uses medium compression and no password.
                    // writeWorkbookAsPdfImages opens and closes its own document on os.
                    writeWorkbookAsPdfImages(workbook, os, embeddedCellImages, "medium", null);
                    return;
                }
                // The page is A4 turned to landscape, which leaves more width for wide sheets.
                com.itextpdf.text.Document pdf = new com.itextpdf.text.Document(
                        com.itextpdf.text.PageSize.A4.rotate());
                PdfWriter.getInstance(pdf, os);
                pdf.open();
                DataFormatter formatter = new DataFormatter();
                // 使用中文字体，解决中文乱码问题
                com.itextpdf.text.Font font = getChineseFont(10);

                // Each sheet after the first starts on a new page, and its name is printed as a
                // heading above its table.
                for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                    if (s > 0) {
                        pdf.newPage();
                    }
                    Sheet sheet = workbook.getSheetAt(s);
                    pdf.add(new com.itextpdf.text.Paragraph(sheet.getSheetName(), font));
                    int lastRow = sheet.getLastRowNum();
                    int maxCol = getMaxColumns(sheet);
                    // PdfPTable needs at least one column, so an empty sheet still yields a
                    // one-column table.
                    if (maxCol <= 0) maxCol = 1;
                    com.itextpdf.text.pdf.PdfPTable table = new com.itextpdf.text.pdf.PdfPTable(maxCol);
                    table.setWidthPercentage(100);
                    // Cells are added row by row. The table wraps after maxCol cells, so each
                    // sheet row fills exactly one table row, including blank cells for missing
                    // rows.
                    for (int r = 0; r <= lastRow; r++) {
                        Row row = sheet.getRow(r);
                        for (int c = 0; c < maxCol; c++) {
                            String val = "";
                            Cell cell;
                            if (row != null && (cell = row.getCell(c)) != null) {
                                val = formatter.formatCellValue(cell);
                            }
                            com.itextpdf.text.pdf.PdfPCell pdfCell = new com.itextpdf.text.pdf.PdfPCell(new com.itextpdf.text.Phrase(val, font));
                            pdfCell.setPadding(4);
                            table.addCell(pdfCell);
                        }
                    }
                    pdf.add(table);
                }
                pdf.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("PDF 转换失败", e);
        }
    }

    /**
     * 将Excel文件转换为SVG
     * 实现逻辑：先将Excel转换为图片，然后嵌入到SVG文件中
     *
     * @param sourceFile 源Excel文件(File)
     * @param targetFile  目标SVG File
     */
    public static void convertToSvg(File sourceFile, File targetFile) {
        // The temporary directory sits beside the target, or in the working directory when the
        // target has no parent, and carries a timestamp so that parallel runs do not collide.
        File tempDir = new File(targetFile.getParentFile() != null ? targetFile.getParentFile() : new File("."), "_svg_tmp_" + System.currentTimeMillis());
        if (!tempDir.exists()) tempDir.mkdirs();
        // Every sheet is rendered as a PNG, but only the first image is used below, so the SVG
        // shows only the first sheet.
        List<File> imgs = convertToImage(sourceFile, tempDir, FileUtil.getFileNameWithoutExtension(sourceFile.getName()), "png", null);
        if (imgs.isEmpty()) throw new RuntimeException("SVG转换失败：未生成任何图片");
        File first = imgs.get(0);
        try {
            // 读取中间图片尺寸，用于生成 SVG 宽高
            BufferedImage image = ImageIO.read(first);
            // ImageIO.read returns null when no reader recognises the file, which is turned into
            // an explicit failure here.
            if (image == null) throw new RuntimeException("SVG转换失败：无法读取中间图片");
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile))) {
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
                writer.write("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
                // The SVG size is the PNG's pixel size, so the embedded image is shown at one SVG
                // unit per pixel.
                writer.write("<svg width=\"" + image.getWidth() + "\" height=\"" + image.getHeight() + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">");
                byte[] bytes = Files.readAllBytes(first.toPath());
                String base64 = Base64.getEncoder().encodeToString(bytes);
                // The PNG is embedded as a base64 data URI, so the SVG needs no external file once
                // the temporary image is deleted.
                writer.write("<image width=\"" + image.getWidth() + "\" height=\"" + image.getHeight() + "\" xlink:href=\"data:image/png;base64," + base64 + "\"/>");
                writer.write("</svg>");
            }
        } catch (Exception e) {
            throw new RuntimeException("SVG转换失败", e);
        } finally {
            // 清理临时目录中的中间图片
            try {
                // listFiles returns null if the directory is gone; requireNonNull then throws, and
                // the surrounding ignored catch swallows it so that cleanup never hides the real
                // result.
                for (File f : Objects.requireNonNull(tempDir.listFiles())) {
                    try { f.delete(); } catch (Exception ignored) {}
                }
                tempDir.delete();
            } catch (Exception ignored) {}
        }
    }

    /**
     * 将Excel文件转换为XML（保存到 targetFile）
     *
     * @param sourceFile Excel文件(File)
     * @param targetFile 目标XML File
     */
    public static void convertToXml(File sourceFile, File targetFile) {
        try (FileInputStream is = new FileInputStream(sourceFile);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), StandardCharsets.UTF_8))) {
            // Output has the shape <workbook><sheet name><row><col>. Every row from 0 to the last
            // is written, padded to the widest row, with values as DataFormatter displays them.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.write("<workbook>");
            Workbook workbook = WorkbookFactory.create(is);
            DataFormatter formatter = new DataFormatter();
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                writer.write("<sheet name=\"" + escapeXml(sheet.getSheetName()) + "\">");
                int lastRow = sheet.getLastRowNum();
                int maxCol = getMaxColumns(sheet);
                // A sheet without cells still gets one empty col element per row.
                if (maxCol <= 0) maxCol = 1;
                for (int r = 0; r <= lastRow; r++) {
                    writer.write("<row>");
                    Row row = sheet.getRow(r);
                    for (int c = 0; c < maxCol; c++) {
                        String val = "";
                        Cell cell;
                        if (row != null && (cell = row.getCell(c)) != null) {
                            val = formatter.formatCellValue(cell);
                        }
                        writer.write("<col>" + escapeXml(val) + "</col>");
                    }
                    writer.write("</row>");
                }
                writer.write("</sheet>");
            }
            writer.write("</workbook>");
        } catch (Exception e) {
            throw new RuntimeException("XML 转换失败", e);
        }
    }

    /**
     * 将Excel文件转换为TXT（保存到 targetFile）
     *
     * @param sourceFile Excel文件(File)
     * @param targetFile 目标TXT File
     */
    public static void convertToTxt(File sourceFile, File targetFile) {
        // Unlike convertToCsv, no byte-order mark is written. Values are joined with tabs without
        // escaping, so a tab or line break inside a value is indistinguishable from the
        // separators.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), StandardCharsets.UTF_8))) {
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
                @Override
                public void invoke(Map<Integer, String> data, AnalysisContext context) {
                    try {
                        // Null values from empty cells become empty strings, so the column
                        // positions stay aligned.
                        String line = data.values().stream().map(val -> val == null ? "" : val).collect(Collectors.joining("\t"));
                        writer.write(line);
                        writer.newLine();
                    } catch (IOException e) {
                        logger.error("写入TXT行失败", e);
                    }
                }
                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {

                }
            }).sheet().headRowNumber(0).doRead();
        } catch (IOException e) {
            throw new RuntimeException("转换TXT失败", e);
        }
    }

    /**
     * 将Excel文件转换为JSON（保存到 targetFile）
     *
     * @param sourceFile Excel文件(File)
     * @param targetFile 目标JSON File
     */
    public static void convertToJson(File sourceFile, File targetFile) {
        // Every row of the first sheet is kept in memory before writing. Jackson turns each row's
        // Integer keys into strings, for example [{"0":"Name","1":"Age"}].
        List<Map<Integer, String>> list = new ArrayList<>();
        // The read is outside the try below, so reading errors reach the caller unwrapped, and
        // only write failures become "转换JSON失败".
        EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                list.add(data);
            }
            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {

            }
        }).sheet().headRowNumber(0).doRead();
        try {
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            mapper.writeValue(targetFile, list);
        } catch (IOException e) {
            throw new RuntimeException("转换JSON失败", e);
        }
    }

    /**
     * 将Excel文件转换为Word文档（保存到 targetFile）
     * 每个Sheet作为一页；含图片的Sheet渲染为图片，其余Sheet转换为表格
     *
     * @param sourceFile Excel文件(File)
     * @param targetFile 目标Word File
     */
    public static void convertToWord(File sourceFile, File targetFile) {
        try (XWPFDocument document = new XWPFDocument();
             Workbook workbook = WorkbookFactory.create(new FileInputStream(sourceFile));
             FileOutputStream out = new FileOutputStream(targetFile)) {

            Map<String, BufferedImage> embeddedCellImages = loadEmbeddedCellImages(sourceFile);
            DataFormatter formatter = new DataFormatter();
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                // Each sheet starts with a plain paragraph holding its name.
                document.createParagraph().createRun().setText(sheet.getSheetName());

                // The choice is made per sheet: only sheets with image markers or floating
                // pictures become images, while other sheets in the same document stay editable
                // tables.
                if (sheetHasCellImageMarker(sheet) || sheetHasFloatingPictures(sheet)) {
                    BufferedImage image = renderSheetToImage(sheet, formatter, false, embeddedCellImages);
                    if (image != null) {
                        ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
                        ImageIO.write(image, "png", pngOut);
                        byte[] pngBytes = pngOut.toByteArray();

                        int imageWidth = Math.max(1, image.getWidth());
                        int imageHeight = Math.max(1, image.getHeight());
                        // Fits the image within 650×900 pixels without ever enlarging it. For
                        // example, a 1300×600 render gives min(1.0, min(0.5, 1.5)) = 0.5, so it is
                        // placed at 650×300.
                        double scale = Math.min(1.0d, Math.min(650.0d / imageWidth, 900.0d / imageHeight));
                        int wordWidth = Math.max(1, (int) Math.round(imageWidth * scale));
                        int wordHeight = Math.max(1, (int) Math.round(imageHeight * scale));

                        XWPFRun imageRun = document.createParagraph().createRun();
                        imageRun.addPicture(new ByteArrayInputStream(pngBytes),
                                org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_PNG,
                                sheet.getSheetName() + ".png",
                                Units.pixelToEMU(wordWidth),
                                Units.pixelToEMU(wordHeight));
                    }
                } else {
                    // getLastRowNum is zero-based, so the count is one more; rows missing in the
                    // sheet still get a table row.
                    int maxRow = sheet.getLastRowNum() + 1;
                    int maxCol = 0;
                    // The column count comes only from rows that exist, each contributing
                    // getLastCellNum, which is one past its last cell index.
                    for (Row row : sheet) {
                        if (row.getLastCellNum() > maxCol) {
                            maxCol = row.getLastCellNum();
                        }
                    }

                    // An empty sheet gives zero rows or columns, so no table is created and only
                    // the sheet name appears.
                    if (maxRow > 0 && maxCol > 0) {
                        XWPFTable table = document.createTable(maxRow, maxCol);
                        for (int r = 0; r < maxRow; r++) {
                            Row row = sheet.getRow(r);
                            XWPFTableRow tableRow = table.getRow(r);
                            // Missing sheet rows leave the pre-created table row empty.
                            if (row == null) continue;
                            for (int c = 0; c < maxCol; c++) {
                                Cell cell = row.getCell(c);
                                String value = cell == null ? "" : formatter.formatCellValue(cell);
                                if (tableRow.getCell(c) != null) {
                                    tableRow.getCell(c).setText(value);
                                }
                            }
                        }
                    }
                }

                // A page break follows every sheet except the last, so the document does not end
                // with a blank page.
                if (i < workbook.getNumberOfSheets() - 1) {
                    document.createParagraph().createRun().addBreak(BreakType.PAGE);
                }
            }

            document.write(out);
        } catch (Exception e) {
            throw new RuntimeException("转换Word失败", e);
        }
    }

    /**
     * 将Excel文件转换为xlsx格式
     *
     * @param sourceFile 源Excel文件(File)
     * @param targetFile 目标xlsx File
     */
    public static void convertToXlsx(File sourceFile, File targetFile) {
        // Both the source and a non-null target are required before the type is detected.
        if (sourceFile == null || !sourceFile.exists()) {
            throw new IllegalArgumentException("源文件不存在");
        }
        if (targetFile == null) {
            throw new IllegalArgumentException("targetFile 不能为空");
        }
        ExcelTypeEnum type = SheetProcessUtil.detectExcelType(sourceFile);
        if (type == ExcelTypeEnum.XLS) {
            // xls input goes through convertXlsToXlsx into the target's directory and is then
            // copied over the target. The finally block deletes the intermediate file even when
            // the copy fails.
            File converted = convertXlsToXlsx(sourceFile, targetFile.getParentFile() != null ? targetFile.getParentFile() : new File("."));
            try {
                Files.copy(converted.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException("xls 转 xlsx 写入失败", e);
            } finally {
                FileUtil.deleteFile(converted);
            }
            return;
        }
        if (type == ExcelTypeEnum.XLSX) {
            try {
                // An xlsx source is copied byte for byte, and the copy is skipped when source and
                // target resolve to the same file, which leaves it unchanged.
                if (!sourceFile.getCanonicalPath().equals(targetFile.getCanonicalPath())) {
                    Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw new RuntimeException("xlsx 写入失败", e);
            }
            return;
        }
        // Any other type is opened with WorkbookFactory: an xlsx-model workbook is written out as
        // is, otherwise its values and row heights are copied sheet by sheet into a new xlsx
        // workbook.
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook wb = WorkbookFactory.create(is);
             FileOutputStream os = new FileOutputStream(targetFile)) {
            if (wb instanceof XSSFWorkbook) {
                ((XSSFWorkbook) wb).write(os);
            } else {
                try (XSSFWorkbook outWb = new XSSFWorkbook()) {
                    for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                        Sheet src = wb.getSheetAt(i);
                        XSSFSheet dst = outWb.createSheet(src.getSheetName());
                        copySheet(src, dst);
                    }
                    outWb.write(os);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("转换 xlsx 失败", e);
        }
    }

    public static void convertToXls(File sourceFile, File targetFile) {
        if (sourceFile == null || !sourceFile.exists()) {
            throw new IllegalArgumentException("源文件不存在");
        }
        if (targetFile == null) {
            throw new IllegalArgumentException("targetFile 不能为空");
        }
        ExcelTypeEnum type = SheetProcessUtil.detectExcelType(sourceFile);
        if (type == ExcelTypeEnum.XLS) {
            try {
                // An xls source is copied unchanged, so it keeps all its formatting.
                Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException("xls 写入失败", e);
            }
            return;
        }
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook wb = WorkbookFactory.create(is);
             HSSFWorkbook outWb = new HSSFWorkbook();
             FileOutputStream os = new FileOutputStream(targetFile)) {
            // Cell images of an xlsx source are loaded once and matched to DISPIMG cells in every
            // sheet.
            Map<String, BufferedImage> embeddedCellImages = loadEmbeddedCellImages(sourceFile);
            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                Sheet src = wb.getSheetAt(i);
                // Sheet names are made xls-safe and unique before creation, since names from the
                // source may need cleaning or shortening.
                Sheet dst = outWb.createSheet(createUniqueSheetName(outWb, src.getSheetName()));
                copySheet(src, dst);
                // Values are copied first so that copyCellImagesToHssf can blank the destination
                // cells that receive an image.
                copyPicturesToHssf(src, dst, outWb, embeddedCellImages);
            }
            outWb.write(os);
        } catch (Exception e) {
            throw new RuntimeException("转换 xls 失败", e);
        }
    }

    private static String createUniqueSheetName(Workbook workbook, String preferredName) {
        // Invalid characters are replaced by createSafeSheetName, and a null or blank name becomes
        // "Sheet".
        String baseName = WorkbookUtil.createSafeSheetName(preferredName == null || preferredName.trim().isEmpty()
                ? "Sheet" : preferredName);
        // Excel sheet names allow at most 31 characters, so the base is cut to that length.
        if (baseName.length() > 31) {
            baseName = baseName.substring(0, 31);
        }
        String sheetName = baseName;
        int index = 1;
        // Suffixes count up until the name is free: "Data" becomes "Data_1", then "Data_2". The
        // base is shortened to make room, so a 31-character name plus "_1" keeps 29 characters of
        // the base.
        while (workbook.getSheet(sheetName) != null) {
            String suffix = "_" + index++;
            int maxBaseLength = Math.max(1, 31 - suffix.length());
            sheetName = baseName.substring(0, Math.min(baseName.length(), maxBaseLength)) + suffix;
        }
        return sheetName;
    }

    /**
     * Copies row heights and cell values from rows 0 to last, skipping absent rows and cells, with
     * image formulas blanked by copyCellValue; styles and merges are not copied.
     */
    private static void copySheet(Sheet src, Sheet dst) {
        if (src == null || dst == null) return;
        int maxRow = src.getLastRowNum();
        for (int r = 0; r <= maxRow; r++) {
            Row srcRow = src.getRow(r);
            if (srcRow == null) continue;
            Row dstRow = dst.createRow(r);
            dstRow.setHeight(srcRow.getHeight());
            int lastCell = srcRow.getLastCellNum();
            if (lastCell < 0) continue;
            for (int c = 0; c < lastCell; c++) {
                Cell srcCell = srcRow.getCell(c);
                if (srcCell == null) continue;
                Cell dstCell = dstRow.createCell(c, srcCell.getCellType());
                copyCellValue(srcCell, dstCell);
            }
        }
    }

    private static void copyPicturesToHssf(Sheet src, Sheet dst, HSSFWorkbook dstWb,
                                           Map<String, BufferedImage> embeddedCellImages) {
        // Only xls destinations are handled, since the HSSF drawing layer is needed for both kinds
        // of picture.
        if (src == null || dst == null || dstWb == null || !(dst instanceof HSSFSheet)) {
            return;
        }
        HSSFSheet hssfSheet = (HSSFSheet) dst;
        // One drawing layer is created per sheet and shared by floating pictures and cell images.
        HSSFPatriarch patriarch = hssfSheet.createDrawingPatriarch();
        copyFloatingPicturesToHssf(src, patriarch, dstWb);
        copyCellImagesToHssf(src, dst, patriarch, dstWb, embeddedCellImages);
    }

    private static void copyFloatingPicturesToHssf(Sheet src, HSSFPatriarch patriarch, HSSFWorkbook dstWb) {
        Drawing<?> drawing = src.getDrawingPatriarch();
        // Only xlsx-model sources have floating pictures copied here; other sources return without
        // adding any.
        if (!(drawing instanceof XSSFDrawing)) {
            return;
        }
        for (XSSFShape shape : ((XSSFDrawing) drawing).getShapes()) {
            if (!(shape instanceof XSSFPicture)) {
                continue;
            }
            try {
                XSSFPicture picture = (XSSFPicture) shape;
                XSSFPictureData data = picture.getPictureData();
                XSSFClientAnchor xssfAnchor = picture.getClientAnchor();
                if (data == null || xssfAnchor == null) {
                    continue;
                }
                int pictureIndex = dstWb.addPicture(data.getData(), data.getPictureType());
                // xlsx anchor offsets in EMU become xls fractions of the cell. A column width of
                // 2560 units gives 2560/256*7 = 70 px, and dx 333375 EMU is 35 px, so 35*1024/70
                // gives 512.
                HSSFClientAnchor hssfAnchor = new HSSFClientAnchor(
                        xssfDxToHssf(xssfAnchor.getDx1(), src.getColumnWidth(xssfAnchor.getCol1()) / 256 * 7),
                        xssfDyToHssf(xssfAnchor.getDy1(), getRowHeightPixels(src, xssfAnchor.getRow1())),
                        xssfDxToHssf(xssfAnchor.getDx2(), src.getColumnWidth(xssfAnchor.getCol2()) / 256 * 7),
                        xssfDyToHssf(xssfAnchor.getDy2(), getRowHeightPixels(src, xssfAnchor.getRow2())),
                        xssfAnchor.getCol1(),
                        xssfAnchor.getRow1(),
                        (short) Math.max(xssfAnchor.getCol1() + 1, xssfAnchor.getCol2()),
                        Math.max(xssfAnchor.getRow1() + 1, xssfAnchor.getRow2()));
                hssfAnchor.setAnchorType(xssfAnchor.getAnchorType());
                patriarch.createPicture(hssfAnchor, pictureIndex);
            } catch (Exception e) {
                // A picture that fails to convert is logged at debug level and skipped, so the
                // other pictures are still copied.
                logger.debug("XSSF floating picture copy to XLS failed", e);
            }
        }
    }

    private static void copyCellImagesToHssf(Sheet src, Sheet dst, HSSFPatriarch patriarch, HSSFWorkbook dstWb,
                                             Map<String, BufferedImage> embeddedCellImages) {
        // Without loaded cell images there is nothing to place, so marker cells keep whatever
        // copyCellValue left in them.
        if (embeddedCellImages == null || embeddedCellImages.isEmpty()) {
            return;
        }
        for (int r = src.getFirstRowNum(); r <= src.getLastRowNum(); r++) {
            Row srcRow = src.getRow(r);
            if (srcRow == null || srcRow.getLastCellNum() < 0) {
                continue;
            }
            for (int c = 0; c < srcRow.getLastCellNum(); c++) {
                Cell srcCell = srcRow.getCell(c);
                // Passing null as the formatted value makes extractDispimgId read the formula or,
                // for string cells, the raw text.
                String imageId = extractDispimgId(srcCell, null);
                BufferedImage image = imageId == null ? null : embeddedCellImages.get(imageId);
                if (image == null) {
                    continue;
                }
                try {
                    ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", pngOut);
                    int pictureIndex = dstWb.addPicture(pngOut.toByteArray(), Workbook.PICTURE_TYPE_PNG);
                    // Anchored from the top-left of cell (c, r), with end column c + 1 and end row
                    // r + 1 at the largest offsets xls units allow (1023 and 255).
                    HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 1023, 255,
                            (short) c, r, (short) (c + 1), r + 1);
                    anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                    patriarch.createPicture(anchor, pictureIndex);
                    Row dstRow = dst.getRow(r);
                    Cell dstCell = dstRow == null ? null : dstRow.getCell(c);
                    // The destination cell is blanked, which also clears string cells that held a
                    // marker, so the marker text is not shown under the picture.
                    if (dstCell != null) {
                        dstCell.setBlank();
                    }
                } catch (Exception e) {
                    // A failure for one image is logged with its id and does not stop the other
                    // cells.
                    logger.debug("Cell image copy to XLS failed: {}", imageId, e);
                }
            }
        }
    }

    /**
     * EMU are divided by 9525 to get pixels and then scaled to 1024ths of the column width,
     * clamped to 0..1023. Zero or negative inputs give 0.
     */
    private static int xssfDxToHssf(int dx, int colWidthPx) {
        if (dx <= 0 || colWidthPx <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1023, Math.round((dx / 9525.0f) * 1024f / colWidthPx)));
    }

    /**
     * Same conversion as for dx but in 256ths of the row height; for example, 123825 EMU is 13 px,
     * and in a 26 px row that gives 13*256/26 = 128.
     */
    private static int xssfDyToHssf(int dy, int rowHeightPx) {
        if (dy <= 0 || rowHeightPx <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(255, Math.round((dy / 9525.0f) * 256f / rowHeightPx)));
    }

    /**
     * A missing row uses the sheet's default height. Points are converted at 1.33 px each, so 15
     * pt gives 19 px, and the result is at least 1.
     */
    private static int getRowHeightPixels(Sheet sheet, int rowIndex) {
        Row row = sheet == null ? null : sheet.getRow(rowIndex);
        float points = row == null ? sheet.getDefaultRowHeightInPoints() : row.getHeightInPoints();
        return Math.max(1, (int) (points * 1.33f));
    }

    /**
     * 将Excel文件转换为图片（BMP/PNG/JPG/WEBP）
     *
     * @param sourceFile 源Excel文件(File)
     * @param outputDir  输出目录
     * @param baseName   输出文件基础名
     * @param imageFormat 图片格式(bmp/png/jpg/webp)
     * @param dpi         DPI(未使用)
     * @return 生成的图片文件列表
     */
    public static List<File> convertToImage(File sourceFile, File outputDir, String baseName, String imageFormat, Integer dpi) {
        // Keeps one file per sheet, with no merged image and autoRowHeight false.
        return convertToImage(sourceFile, outputDir, baseName, imageFormat, dpi, false, false);
    }

    /**
     * 将Excel文件转换为图片（BMP/PNG/JPG/WEBP/TIF），可配置合并输出
     */
    public static List<File> convertToImage(File sourceFile, File outputDir, String baseName, String imageFormat, Integer dpi, boolean mergeAllSheets, boolean autoRowHeight) {
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        String fmt = imageFormat == null ? "png" : imageFormat.toLowerCase(Locale.ROOT);
        // jpeg maps to jpg and tiff to tif; any unrecognised format, for example gif, falls back
        // to png, so outFmt is always one of five values.
        String outFmt = "jpg".equals(fmt) || "jpeg".equals(fmt) ? "jpg" : ("bmp".equals(fmt) ? "bmp" : ("webp".equals(fmt) ? "webp" : ("tif".equals(fmt) || "tiff".equals(fmt) ? "tif" : "png")));
        try (FileInputStream is = new FileInputStream(sourceFile); Workbook workbook = WorkbookFactory.create(is)) {
            List<File> files = new ArrayList<>();
            DataFormatter formatter = new DataFormatter();
            List<BufferedImage> sheetImages = new ArrayList<>();
            Map<String, BufferedImage> embeddedCellImages = loadEmbeddedCellImages(sourceFile);
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                // Each sheet is rendered with the cell images loaded once from the file above.
                BufferedImage image = renderSheetToImage(sheet, formatter, autoRowHeight, embeddedCellImages);
                if (mergeAllSheets) {
                    sheetImages.add(image);
                } else {
                    // Characters not allowed in Windows file names are replaced with underscores,
                    // so "Q1/Q2" becomes "Q1_Q2".
                    String safeSheetName = sheet.getSheetName() == null ? ("sheet" + (s + 1)) : sheet.getSheetName().replaceAll("[\\\\/:*?\"<>|]", "_");
                    File out = FileUtil.resolveOutputFile(outputDir, baseName + "_" + safeSheetName + "." + outFmt);
                    saveImage(image, outFmt, out);
                    files.add(out);
                }
            }
            // The merged image is written only when merging was requested and at least one sheet
            // was rendered.
            if (mergeAllSheets && !sheetImages.isEmpty()) {
                BufferedImage merged = mergeImagesVertically(sheetImages);
                File out = FileUtil.resolveOutputFile(outputDir, baseName + "_all." + outFmt);
                saveImage(merged, outFmt, out);
                files.add(out);
            }
            return files;
        } catch (Exception e) {
            throw new RuntimeException("图片转换失败", e);
        }
    }

    private static void saveImage(BufferedImage image, String format, File file) throws IOException {
        // The image is made opaque on white for jpg and bmp before writing, since those formats
        // have no alpha channel.
        BufferedImage toWrite = normalizeImageForFormat(image, format);
        if ("webp".equals(format)) {
            // WebP uses a fixed quality of 85 here.
            saveWebpImage(toWrite, file, 85);
            return;
        }
        boolean written = ImageIO.write(toWrite, format, file);
        // ImageIO.write returns false when no writer exists for the format, and the existence and
        // size check also catches writers that produced no bytes.
        if (!written || !file.exists() || file.length() == 0) {
            throw new IOException("No ImageIO writer produced output for format: " + format);
        }
    }

    /**
     * The canvas is as wide as the widest image and as tall as all images together: for example,
     * 800×300 and 600×200 give 800×500, with narrower images left-aligned on white.
     */
    private static BufferedImage mergeImagesVertically(List<BufferedImage> images) {
        if (images == null || images.isEmpty()) return null;
        int width = 0;
        int height = 0;
        for (BufferedImage img : images) {
            width = Math.max(width, img.getWidth());
            height += img.getHeight();
        }
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        int y = 0;
        for (BufferedImage img : images) {
            g.drawImage(img, 0, y, null);
            y += img.getHeight();
        }
        g.dispose();
        return result;
    }

    /**
     * 将Sheet内容渲染为图片
     */
    private static BufferedImage renderSheetToImage(Sheet sheet, DataFormatter formatter, boolean autoRowHeight) {
        // Renders without any cell image map, so DISPIMG cells appear blank.
        return renderSheetToImage(sheet, formatter, autoRowHeight, new HashMap<String, BufferedImage>());
    }

    private static BufferedImage renderSheetToImage(Sheet sheet, DataFormatter formatter, boolean autoRowHeight,
                                                    Map<String, BufferedImage> embeddedCellImages) {
        // 1. Determine dimensions
        int lastRow = sheet.getLastRowNum();
        // Columns and rows come from the cell data, with at least one column and a row index of at
        // least 0 even for an empty sheet.
        int cols = getMaxColumns(sheet);
        if (cols <= 0) cols = 1;
        if (lastRow < 0) lastRow = 0;

        // The bounds are widened to cover floating pictures, so a picture anchored below or right
        // of the data still has a grid to sit on.
        int[] pictureBounds = getFloatingPictureBounds(sheet);
        lastRow = Math.max(lastRow, pictureBounds[0]);
        cols = Math.max(cols, pictureBounds[1]);
        
        int rows = lastRow + 1;
        
        // 2. Measure Columns
        int[] colWidths = new int[cols + 1];
        // Arrays hold one extra column and row beyond the drawn grid, so anchors that end at index
        // cols or rows still find a size, and the canvas keeps a blank margin.
        int totalWidth = 0;
        for (int c = 0; c <= cols; c++) {
            // POI widths are 1/256 of a character, taken as 7 px each with integer division: 2048
            // gives 56 px. Anything under 10 px, including hidden columns, becomes 50 px.
            int w = sheet.getColumnWidth(c) / 256 * 7; 
            if (w < 10) w = 50; 
            colWidths[c] = w;
            totalWidth += w;
        }
        
        // 3. Measure Rows
        int[] rowHeights = new int[rows + 1];
        int totalHeight = 0;
        for (int r = 0; r <= rows; r++) {
            Row row = sheet.getRow(r);
            // Missing rows and rows reporting zero height use 24 px; otherwise points times 1.33
            // gives pixels, so 20 pt gives 26 px.
            int h = 24; 
            if (row != null) {
                float points = row.getHeightInPoints();
                if (points > 0) h = (int) (points * 1.33f);
            }
            rowHeights[r] = h;
            totalHeight += h;
        }

        // drawRect covers one pixel past its width and height, so the extra pixel keeps the right
        // and bottom borders of the last cells on the canvas.
        totalWidth += 1;
        totalHeight += 1;

        // The canvas has an alpha channel but is painted fully white below, so no part of a render
        // starts out transparent.
        BufferedImage img = new BufferedImage(totalWidth, totalHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Enable Antialiasing for text
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, totalWidth, totalHeight);
            
            // 4. Draw Cells
            Map<String, CellRangeAddress> mergedRegions = new HashMap<>();
            // Every cell covered by a merged region is mapped under its "row,col" key to that
            // region, so the loop below can look up membership in constant time; a very large
            // merge creates one entry per covered cell.
            for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
                CellRangeAddress region = sheet.getMergedRegion(i);
                for (int r = region.getFirstRow(); r <= region.getLastRow(); r++) {
                    for (int c = region.getFirstColumn(); c <= region.getLastColumn(); c++) {
                        mergedRegions.put(r + "," + c, region);
                    }
                }
            }

            int currentY = 0;
            for (int r = 0; r < rows; r++) {
                int h = rowHeights[r];
                Row row = sheet.getRow(r);
                int currentX = 0;
                
                for (int c = 0; c < cols; c++) {
                    int w = colWidths[c];
                    
                    // Merged Cell Logic
                    CellRangeAddress region = mergedRegions.get(r + "," + c);
                    boolean isTopLeft = false;
                    boolean isMerged = false;
                    int drawW = w;
                    int drawH = h;
                    
                    // Non-top-left cells of a merge draw nothing, and the top-left cell draws
                    // across the merge's summed width and height; the loops stop at the array
                    // lengths so oversized merges are clipped.
                    if (region != null) {
                        isMerged = true;
                        if (region.getFirstRow() == r && region.getFirstColumn() == c) {
                            isTopLeft = true;
                            // Calculate merged dimensions
                            drawW = 0;
                            drawH = 0;
                            for (int mc = region.getFirstColumn(); mc <= region.getLastColumn() && mc < colWidths.length; mc++) drawW += colWidths[mc];
                            for (int mr = region.getFirstRow(); mr <= region.getLastRow() && mr < rowHeights.length; mr++) drawH += rowHeights[mr];
                        }
                    }

                    if (!isMerged || isTopLeft) {
                        Cell cell = (row == null) ? null : row.getCell(c);
                        
                        // --- Draw Background ---
                        Color bgColor = null;
                        // Only solid fills with RGB colours from the xlsx model are painted; other
                        // fills and all xls fill colours leave the cell white.
                        if (cell != null) {
                            CellStyle style = cell.getCellStyle();
                            if (style != null) {
                                if (style.getFillPattern() == FillPatternType.SOLID_FOREGROUND) {
                                    org.apache.poi.ss.usermodel.Color poiColor = style.getFillForegroundColorColor();
                                    if (poiColor instanceof XSSFColor) {
                                        byte[] rgb = ((XSSFColor)poiColor).getRGB();
                                        if (rgb != null) {
                                            // Java bytes are signed, so & 0xFF turns a value such
                                            // as -1 into 255 before it builds the AWT colour.
                                            bgColor = new Color(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
                                        }
                                    }
                                }
                            }
                        }
                        
                        if (bgColor != null) {
                            g.setColor(bgColor);
                            g.fillRect(currentX, currentY, drawW, drawH);
                        }
                        
                        // --- Draw Border ---
                        g.setColor(new Color(220, 220, 220));
                        // Every drawn cell, merged or not, gets a light grey border.
                        g.drawRect(currentX, currentY, drawW, drawH);
                        
                        // --- Draw Text ---
                        String val = "";
                        if (cell != null) {
                            val = formatter.formatCellValue(cell);
                        }
                        // If the cell holds a DISPIMG marker, its text is cleared even when no
                        // matching image was loaded, so the raw formula text never appears.
                        String cellImageId = extractDispimgId(cell, val);
                        BufferedImage cellImage = cellImageId == null || embeddedCellImages == null
                                ? null : embeddedCellImages.get(cellImageId);
                        if (cellImageId != null) {
                            val = "";
                        }
                        if (cellImage != null) {
                            // The image is fitted one pixel inside the border so that the grid
                            // lines stay visible.
                            drawImageInside(g, cellImage, currentX + 1, currentY + 1,
                                    Math.max(1, drawW - 2), Math.max(1, drawH - 2));
                        }
                        if (val != null && !val.isEmpty()) {
                            g.setColor(Color.BLACK);
                            // Simple font handling
                            int fontSize = 12;
                            // Defaults of 12 pt, plain, are used when the cell or its style is
                            // missing; otherwise the workbook font's size, bold and italic are
                            // used.
                            boolean isBold = false;
                            boolean isItalic = false;
                            if (cell != null) {
                                CellStyle style = cell.getCellStyle();
                                if (style != null) {
                                    org.apache.poi.ss.usermodel.Font font = sheet.getWorkbook().getFontAt(style.getFontIndex());
                                    if (font != null) {
                                        fontSize = font.getFontHeightInPoints();
                                        isBold = font.getBold();
                                        isItalic = font.getItalic();
                                    }
                                }
                            }
                            
                            int fontStyle = java.awt.Font.PLAIN;
                            if (isBold) fontStyle |= java.awt.Font.BOLD;
                            if (isItalic) fontStyle |= java.awt.Font.ITALIC;
                            
                            java.awt.Font awtFont;
                            try {
                                // Try to use system Chinese font names
                                awtFont = new java.awt.Font("Microsoft YaHei", fontStyle, fontSize);
                                // The first family is kept only if it can draw a Chinese
                                // character; otherwise a second CJK family is tried, and font
                                // creation errors also fall back to it.
                                if (!awtFont.canDisplay('中')) {
                                     awtFont = new java.awt.Font("SimSun", fontStyle, fontSize);
                                }
                            } catch (Exception ex) {
                                awtFont = new java.awt.Font("SimSun", fontStyle, fontSize);
                            }
                            
                            g.setFont(awtFont);
                            
                            // Alignment logic
                            int stringWidth = g.getFontMetrics().stringWidth(val);
                            // The baseline is placed using the ascent. With drawH 24 and ascent
                            // 12, the default textY is currentY + (24 + 12)/2 - 2 = currentY + 16,
                            // with text 4 px from the left edge.
                            int stringHeight = g.getFontMetrics().getAscent();
                            
                            int textX = currentX + 4; // Left padding
                            int textY = currentY + (drawH + stringHeight) / 2 - 2; // Vertical center
                            
                            if (cell != null) {
                                CellStyle style = cell.getCellStyle();
                                if (style != null) {
                                    // Centre and right alignment use the measured text width.
                                    // Right-aligned text keeps a 4 px margin, and text wider than
                                    // the cell gives a negative offset that the clip below trims.
                                    if (style.getAlignment() == HorizontalAlignment.CENTER) {
                                        textX = currentX + (drawW - stringWidth) / 2;
                                    } else if (style.getAlignment() == HorizontalAlignment.RIGHT) {
                                        textX = currentX + drawW - stringWidth - 4;
                                    }
                                    
                                    if (style.getVerticalAlignment() == VerticalAlignment.TOP) {
                                        textY = currentY + stringHeight + 2;
                                    } else if (style.getVerticalAlignment() == VerticalAlignment.BOTTOM) {
                                        textY = currentY + drawH - 4;
                                    }
                                }
                            }
                            
                            Shape oldClip = g.getClip();
                            // Clipping to the cell interior stops long text from spilling into
                            // neighbouring cells; the previous clip is restored so that later
                            // drawing is not limited.
                            g.setClip(currentX + 1, currentY + 1, drawW - 2, drawH - 2); // Clip to cell
                            g.drawString(val, textX, textY);
                            g.setClip(oldClip);
                        }
                    }
                    
                    // The x position advances by this column's own width even after a merged draw,
                    // so the following columns stay aligned with the grid.
                    currentX += w;
                }
                currentY += h;
            }

            // Floating pictures are drawn after all cells, so they sit on top of cell text and
            // fills.
            drawFloatingPictures(g, sheet, colWidths, rowHeights, totalWidth, totalHeight);
        } finally {
            g.dispose();
        }
        return img;
    }

    private static String extractDispimgId(Cell cell, String formattedValue) {
        // A formula cell is matched on its formula text; a string cell is matched on its raw text
        // only when no formatted value was given; otherwise the given text is used.
        String marker = formattedValue;
        try {
            if (cell != null && cell.getCellType() == CellType.FORMULA) {
                marker = cell.getCellFormula();
            } else if ((marker == null || marker.isEmpty()) && cell != null && cell.getCellType() == CellType.STRING) {
                marker = cell.getStringCellValue();
            }
        } catch (Exception ignored) {
        }
        if (marker == null || marker.isEmpty()) {
            return null;
        }
        Matcher matcher = DISPIMG_PATTERN.matcher(marker);
        // Only the first DISPIMG call in the text is used; text without one gives null.
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Matched in upper case. A bare IMAGE( counts only at the start, so IMAGE(A1) matches but
     * MYIMAGE(A1) does not, while DISPIMG( and _XLFN.IMAGE( match anywhere in the formula.
     */
    private static boolean isCellImageFormula(String formula) {
        if (formula == null) return false;
        String upper = formula.toUpperCase(Locale.ROOT);
        return upper.contains("DISPIMG(") || upper.contains("_XLFN.IMAGE(") || upper.startsWith("IMAGE(");
    }

    private static Map<String, BufferedImage> loadEmbeddedCellImages(File sourceFile) {
        Map<String, BufferedImage> images = new HashMap<>();
        // Legacy xls files are not zip archives, so they give an empty map without any attempt to
        // open them.
        if (sourceFile == null || !sourceFile.exists() || !isZipFile(sourceFile)) {
            return images;
        }
        try (ZipFile zip = new ZipFile(sourceFile)) {
            ZipEntry cellImagesEntry = findZipEntry(zip, "xl/cellimages.xml");
            ZipEntry relsEntry = findZipEntry(zip, "xl/_rels/cellimages.xml.rels");
            // The cell image part and its relationships file are both required; if either is
            // missing there are no cell images.
            if (cellImagesEntry == null || relsEntry == null) {
                return images;
            }

            String cellImagesXml = new String(readZipEntry(zip, cellImagesEntry), StandardCharsets.UTF_8);
            String relsXml = new String(readZipEntry(zip, relsEntry), StandardCharsets.UTF_8);
            // Relationship targets are resolved against xl, so a target media/image1.png is looked
            // up as xl/media/image1.png.
            Map<String, String> relTargets = parseRelationshipTargets(relsXml, "xl");
            Matcher blockMatcher = CELL_IMAGE_BLOCK_PATTERN.matcher(cellImagesXml);
            while (blockMatcher.find()) {
                String block = blockMatcher.group();
                String imageId = findCellImageId(block);
                // The relationship id is read from r:embed first and then from an unprefixed embed
                // attribute, because attribute names are matched in full.
                String relId = findXmlAttribute(block, "r:embed");
                if (relId == null) {
                    relId = findXmlAttribute(block, "embed");
                }
                if (imageId == null || relId == null) {
                    continue;
                }
                String imagePath = relTargets.get(relId);
                if (imagePath == null) {
                    continue;
                }
                ZipEntry imageEntry = findZipEntry(zip, imagePath);
                if (imageEntry == null) {
                    continue;
                }
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(readZipEntry(zip, imageEntry)));
                if (image != null) {
                    // A later block with the same image id replaces the earlier one. Data that
                    // ImageIO cannot decode is skipped.
                    images.put(imageId, image);
                }
            }
        } catch (Exception e) {
            // Any failure ends the scan, but images loaded before it are still returned.
            logger.debug("读取单元格图片失败: {}", sourceFile.getName(), e);
        }
        return images;
    }

    private static boolean isZipFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[4];
            // A file must have at least four bytes and begin with the zip signature PK to count as
            // a zip file; read errors count as not zip.
            return fis.read(header) == 4
                    && (header[0] & 0xFF) == 'P'
                    && (header[1] & 0xFF) == 'K';
        } catch (Exception e) {
            return false;
        }
    }

    private static ZipEntry findZipEntry(ZipFile zip, String path) {
        if (zip == null || path == null) return null;
        // Backslashes are changed to forward slashes first. An exact lookup is tried before a
        // case-insensitive scan of all entries, so xl/CellImages.xml is still found for
        // xl/cellimages.xml.
        String normalized = path.replace('\\', '/');
        ZipEntry exact = zip.getEntry(normalized);
        if (exact != null) {
            return exact;
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        return zip.stream()
                .filter(entry -> entry.getName() != null && entry.getName().toLowerCase(Locale.ROOT).equals(lower))
                .findFirst()
                .orElse(null);
    }

    private static byte[] readZipEntry(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream input = zip.getInputStream(entry)) {
            return input.readAllBytes();
        }
    }

    private static Map<String, String> parseRelationshipTargets(String relsXml, String baseDir) {
        Map<String, String> targets = new HashMap<>();
        if (relsXml == null) {
            return targets;
        }
        Matcher relMatcher = RELATIONSHIP_PATTERN.matcher(relsXml);
        while (relMatcher.find()) {
            String rel = relMatcher.group();
            String id = findXmlAttribute(rel, "Id");
            String target = findXmlAttribute(rel, "Target");
            String targetMode = findXmlAttribute(rel, "TargetMode");
            // External targets and relationships without an Id or Target are skipped, so only
            // parts inside the package are resolved.
            if (id == null || target == null || "External".equalsIgnoreCase(targetMode)) {
                continue;
            }
            targets.put(id, normalizeZipPath(baseDir, target));
        }
        return targets;
    }

    private static String findCellImageId(String xmlBlock) {
        String fallback = null;
        Matcher attrMatcher = XML_ATTR_PATTERN.matcher(xmlBlock);
        // Scans every attribute in the block, including those on nested elements, and looks only
        // at names ending in name or descr.
        while (attrMatcher.find()) {
            String name = attrMatcher.group(1);
            String value = attrMatcher.group(2);
            if (name == null || value == null || value.isEmpty()) {
                continue;
            }
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith("name") || lower.endsWith("descr")) {
                // A value starting with ID_ wins at once. Otherwise the first non-empty name or
                // descr value is kept as a fallback, so name="Picture 1" descr="ID_AB" gives
                // ID_AB.
                if (value.startsWith("ID_")) {
                    return value;
                }
                if (fallback == null) {
                    fallback = value;
                }
            }
        }
        return fallback;
    }

    private static String findXmlAttribute(String xml, String attrName) {
        if (xml == null || attrName == null) {
            return null;
        }
        String wanted = attrName.toLowerCase(Locale.ROOT);
        Matcher attrMatcher = XML_ATTR_PATTERN.matcher(xml);
        while (attrMatcher.find()) {
            String name = attrMatcher.group(1);
            // Compares whole names without case, so asking for embed does not match r:embed. The
            // first matching attribute's value is returned.
            if (name != null && name.toLowerCase(Locale.ROOT).equals(wanted)) {
                return attrMatcher.group(2);
            }
        }
        return null;
    }

    private static String normalizeZipPath(String baseDir, String target) {
        String raw = target.replace('\\', '/');
        String combined;
        // A leading slash means the target is relative to the package root, so /xl/media/a.png
        // becomes xl/media/a.png and baseDir is ignored.
        if (raw.startsWith("/")) {
            combined = raw.substring(1);
        } else if (baseDir != null && !baseDir.isEmpty()) {
            combined = baseDir + "/" + raw;
        } else {
            combined = raw;
        }

        List<String> parts = new ArrayList<>();
        for (String part : combined.split("/+")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            // Each .. removes the previous segment and is ignored at the root: xl plus
            // ../media/image1.png gives media/image1.png. Empty and . segments are dropped.
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    private static void drawFloatingPictures(Graphics2D g, Sheet sheet, int[] colWidths, int[] rowHeights,
                                             int totalWidth, int totalHeight) {
        Drawing<?> drawing = sheet == null ? null : sheet.getDrawingPatriarch();
        // xlsx-model anchors are in EMU and xls anchors in fractions of a cell, so the flag passed
        // below tells drawAnchoredPicture how to read the offsets.
        if (drawing instanceof XSSFDrawing) {
            for (XSSFShape shape : ((XSSFDrawing) drawing).getShapes()) {
                if (!(shape instanceof XSSFPicture)) continue;
                XSSFPicture picture = (XSSFPicture) shape;
                XSSFPictureData data = picture.getPictureData();
                XSSFClientAnchor anchor = picture.getClientAnchor();
                if (data == null || anchor == null) continue;
                drawAnchoredPicture(g, data.getData(), anchor, colWidths, rowHeights, false, totalWidth, totalHeight);
            }
        } else if (drawing instanceof HSSFPatriarch) {
            for (HSSFShape shape : ((HSSFPatriarch) drawing).getChildren()) {
                if (!(shape instanceof HSSFPicture)) continue;
                HSSFPicture picture = (HSSFPicture) shape;
                HSSFPictureData data = picture.getPictureData();
                HSSFClientAnchor anchor = picture.getClientAnchor();
                if (data == null || anchor == null) continue;
                drawAnchoredPicture(g, data.getData(), anchor, colWidths, rowHeights, true, totalWidth, totalHeight);
            }
        }
    }

    private static void drawAnchoredPicture(Graphics2D g, byte[] bytes, ClientAnchor anchor,
                                            int[] colWidths, int[] rowHeights, boolean hssfAnchor,
                                            int totalWidth, int totalHeight) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) return;
            // Both corners are turned into pixel positions on the same grid used for drawing the
            // cells.
            int x1 = anchorX(anchor.getCol1(), anchor.getDx1(), colWidths, hssfAnchor);
            int y1 = anchorY(anchor.getRow1(), anchor.getDy1(), rowHeights, hssfAnchor);
            int x2 = anchorX(anchor.getCol2(), anchor.getDx2(), colWidths, hssfAnchor);
            int y2 = anchorY(anchor.getRow2(), anchor.getDy2(), rowHeights, hssfAnchor);
            // An end corner that is not right of or below the start, as in a one-cell anchor, gets
            // the picture's own pixel size instead.
            if (x2 <= x1) x2 = x1 + image.getWidth();
            if (y2 <= y1) y2 = y1 + image.getHeight();
            // Corners are clamped into the canvas and kept at least one pixel apart, so a picture
            // placed past the grid is squeezed to the edge rather than dropped.
            x1 = Math.max(0, Math.min(x1, totalWidth - 1));
            y1 = Math.max(0, Math.min(y1, totalHeight - 1));
            x2 = Math.max(x1 + 1, Math.min(x2, totalWidth));
            y2 = Math.max(y1 + 1, Math.min(y2, totalHeight));
            g.drawImage(image, x1, y1, x2 - x1, y2 - y1, null);
        } catch (Exception e) {
            logger.debug("绘制浮动图片失败", e);
        }
    }

    private static int anchorX(int col, int dx, int[] colWidths, boolean hssfAnchor) {
        // The position is the sum of the widths of the earlier columns plus the offset: with 70 px
        // columns, col 2 and dx 190500 EMU (20 px) give 140 + 20 = 160.
        int base = cumulativeSize(colWidths, col);
        int width = col >= 0 && col < colWidths.length ? colWidths[col] : 0;
        return base + anchorOffset(dx, width, hssfAnchor, 1024);
    }

    private static int anchorY(int row, int dy, int[] rowHeights, boolean hssfAnchor) {
        // Same as anchorX, with row heights and xls offsets in 256ths of the row.
        int base = cumulativeSize(rowHeights, row);
        int height = row >= 0 && row < rowHeights.length ? rowHeights[row] : 0;
        return base + anchorOffset(dy, height, hssfAnchor, 256);
    }

    private static int cumulativeSize(int[] sizes, int exclusiveEnd) {
        if (sizes == null || exclusiveEnd <= 0) {
            return 0;
        }
        int sum = 0;
        // Indexes past the end contribute only the sizes that exist, so anchors beyond the
        // measured grid stop at its edge.
        int end = Math.min(exclusiveEnd, sizes.length);
        for (int i = 0; i < end; i++) {
            sum += sizes[i];
        }
        return sum;
    }

    private static int anchorOffset(int offset, int size, boolean hssfAnchor, int hssfUnits) {
        if (offset <= 0 || size <= 0) {
            return 0;
        }
        if (hssfAnchor) {
            // xls offsets are fractions: dx 512 in a 70 px column gives 512*70/1024 = 35 px.
            return Math.round((float) offset * (float) size / (float) hssfUnits);
        }
        // xlsx offsets are EMU, 9525 per pixel, and do not depend on the cell size; the size check
        // above still returns 0 for zero-sized cells.
        return Math.round(offset / 9525f);
    }

    private static void drawImageInside(Graphics2D g, BufferedImage image, int x, int y, int width, int height) {
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        // Scaled to fit while keeping the aspect ratio, then centred: a 200×100 image in a 50×50
        // box scales by 0.25 to 50×25 and starts 12 px down.
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        int drawW = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int drawH = Math.max(1, (int) Math.round(image.getHeight() * scale));
        int drawX = x + (width - drawW) / 2;
        int drawY = y + (height - drawH) / 2;
        g.drawImage(image, drawX, drawY, drawW, drawH, null);
    }

    private static boolean workbookHasRenderableImages(Workbook workbook, Map<String, BufferedImage> embeddedCellImages) {
        // Any loaded cell image is enough, even one that no cell refers to.
        if (embeddedCellImages != null && !embeddedCellImages.isEmpty()) {
            return true;
        }
        if (workbook == null) {
            return false;
        }
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet sheet = workbook.getSheetAt(i);
            if (sheetHasCellImageMarker(sheet) || sheetHasFloatingPictures(sheet)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sheetHasCellImageMarker(Sheet sheet) {
        if (sheet == null) return false;
        // Scans every cell for a DISPIMG marker; IMAGE formulas alone do not count here.
        for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null || row.getLastCellNum() < 0) {
                continue;
            }
            for (int c = 0; c < row.getLastCellNum(); c++) {
                Cell cell = row.getCell(c);
                if (cell != null && extractDispimgId(cell, null) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean sheetHasFloatingPictures(Sheet sheet) {
        Drawing<?> drawing = sheet == null ? null : sheet.getDrawingPatriarch();
        if (drawing instanceof XSSFDrawing) {
            for (XSSFShape shape : ((XSSFDrawing) drawing).getShapes()) {
                if (shape instanceof XSSFPicture) {
                    return true;
                }
            }
        } else if (drawing instanceof HSSFPatriarch) {
            for (HSSFShape shape : ((HSSFPatriarch) drawing).getChildren()) {
                if (shape instanceof HSSFPicture) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void writeWorkbookAsHtmlImages(Workbook workbook, BufferedWriter writer, DataFormatter formatter,
                                                  Map<String, BufferedImage> embeddedCellImages) throws IOException {
        for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
            Sheet sheet = workbook.getSheetAt(s);
            BufferedImage image = renderSheetToImage(sheet, formatter, false, embeddedCellImages);
            ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
            // Each sheet is rendered to PNG in memory and embedded as a base64 data URI under an
            // escaped heading, so the HTML needs no separate image files.
            ImageIO.write(image, "png", pngOut);
            writer.write("<h3>");
            writer.write(escapeHtml(sheet.getSheetName()));
            writer.write("</h3><img alt=\"" + escapeHtml(sheet.getSheetName()) + "\" style=\"max-width:100%;height:auto;display:block;margin-bottom:16px\" src=\"data:image/png;base64,");
            writer.write(Base64.getEncoder().encodeToString(pngOut.toByteArray()));
            writer.write("\">");
        }
    }

    private static void writeWorkbookAsWordImages(XWPFDocument document, Workbook workbook,
                                                  Map<String, BufferedImage> embeddedCellImages) throws Exception {
        DataFormatter formatter = new DataFormatter();
        for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
            Sheet sheet = workbook.getSheetAt(s);
            XWPFRun titleRun = document.createParagraph().createRun();
            titleRun.setBold(true);
            titleRun.setText(sheet.getSheetName());

            BufferedImage image = renderSheetToImage(sheet, formatter, false, embeddedCellImages);
            ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
            ImageIO.write(image, "png", pngOut);
            byte[] pngBytes = pngOut.toByteArray();
            int imageWidth = Math.max(1, image.getWidth());
            int imageHeight = Math.max(1, image.getHeight());
            // Uses the same fit as convertToWord: at most 650×900 pixels and never enlarged.
            double scale = Math.min(1.0d, Math.min(650.0d / imageWidth, 900.0d / imageHeight));
            int wordWidth = Math.max(1, (int) Math.round(imageWidth * scale));
            int wordHeight = Math.max(1, (int) Math.round(imageHeight * scale));

            XWPFRun imageRun = document.createParagraph().createRun();
            imageRun.addPicture(new ByteArrayInputStream(pngBytes),
                    org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_PNG,
                    sheet.getSheetName() + ".png",
                    Units.pixelToEMU(wordWidth),
                    Units.pixelToEMU(wordHeight));

            // A page break follows every sheet except the last.
            if (s < workbook.getNumberOfSheets() - 1) {
                document.createParagraph().createRun().addBreak(BreakType.PAGE);
            }
        }
    }

    private static void writeWorkbookAsPdfImages(Workbook workbook, OutputStream os,
                                                 Map<String, BufferedImage> embeddedCellImages,
                                                 String compression, String password) throws Exception {
        com.itextpdf.text.Document pdf = new com.itextpdf.text.Document(
                com.itextpdf.text.PageSize.A4.rotate(), 20, 20, 20, 20);
        PdfWriter writer = PdfWriter.getInstance(pdf, os);
        // high maps to level 9 and low to 3; anything else, including null, maps to 6.
        if ("high".equals(compression)) {
            writer.setCompressionLevel(9);
        } else if ("low".equals(compression)) {
            writer.setCompressionLevel(3);
        } else {
            writer.setCompressionLevel(6);
        }
        // The same password is used as user and owner password, allowing printing and copying with
        // 128-bit standard encryption; it has to be set before open() for iText to apply it.
        if (password != null && !password.trim().isEmpty()) {
            writer.setEncryption(password.getBytes(), password.getBytes(),
                    com.itextpdf.text.pdf.PdfWriter.ALLOW_PRINTING | com.itextpdf.text.pdf.PdfWriter.ALLOW_COPY,
                    com.itextpdf.text.pdf.PdfWriter.STANDARD_ENCRYPTION_128);
        }
        pdf.open();

        DataFormatter formatter = new DataFormatter();
        for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
            if (s > 0) {
                pdf.newPage();
            }
            BufferedImage image = renderSheetToImage(workbook.getSheetAt(s), formatter, false, embeddedCellImages);
            ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
            ImageIO.write(image, "png", pngOut);
            com.itextpdf.text.Image pdfImage = com.itextpdf.text.Image.getInstance(pngOut.toByteArray());
            // A4 landscape is 842×595 pt, so with 20 pt margins each sheet image is fitted into
            // 802×555 pt.
            float maxWidth = pdf.getPageSize().getWidth() - pdf.leftMargin() - pdf.rightMargin();
            float maxHeight = pdf.getPageSize().getHeight() - pdf.topMargin() - pdf.bottomMargin();
            // scaleToFit keeps the aspect ratio of the image.
            pdfImage.scaleToFit(maxWidth, maxHeight);
            pdfImage.setAlignment(com.itextpdf.text.Image.ALIGN_CENTER);
            pdf.add(pdfImage);
        }
        pdf.close();
    }

    /**
     * Returns {largest row index, column count} across picture anchors: an anchor from col 2,row 3
     * to col 5,row 10 gives {10, 5}. The row is an index and the column a count, matching how
     * renderSheetToImage uses each.
     */
    private static int[] getFloatingPictureBounds(Sheet sheet) {
        int maxRow = 0;
        int maxCol = 0;
        Drawing<?> drawing = sheet == null ? null : sheet.getDrawingPatriarch();
        if (drawing instanceof XSSFDrawing) {
            for (XSSFShape shape : ((XSSFDrawing) drawing).getShapes()) {
                if (!(shape instanceof XSSFPicture)) continue;
                ClientAnchor anchor = ((XSSFPicture) shape).getClientAnchor();
                if (anchor == null) continue;
                maxRow = Math.max(maxRow, Math.max(anchor.getRow1(), anchor.getRow2()));
                maxCol = Math.max(maxCol, Math.max(anchor.getCol1() + 1, anchor.getCol2()));
            }
        } else if (drawing instanceof HSSFPatriarch) {
            for (HSSFShape shape : ((HSSFPatriarch) drawing).getChildren()) {
                if (!(shape instanceof HSSFPicture)) continue;
                ClientAnchor anchor = ((HSSFPicture) shape).getClientAnchor();
                if (anchor == null) continue;
                maxRow = Math.max(maxRow, Math.max(anchor.getRow1(), anchor.getRow2()));
                maxCol = Math.max(maxCol, Math.max(anchor.getCol1() + 1, anchor.getCol2()));
            }
        }
        return new int[]{maxRow, maxCol};
    }

    private static int getMaxColumns(Sheet sheet) {
        if (sheet == null) return 0;
        // The result is the largest getLastCellNum, one past the last used index in that row, and
        // 0 for an empty sheet.
        short max = 0;
        int lastRow = sheet.getLastRowNum();
        for (int r = 0; r <= lastRow; r++) {
            Row row = sheet.getRow(r);
            if (row != null) {
                short last = row.getLastCellNum();
                if (last > max) max = last;
            }
        }
        return max;
    }

    private static String escapeHtml(String s) {
        if (s == null) return "";
        // & is replaced first so the entities added later are not escaped again: a<b & "c" becomes
        // a&lt;b &amp; &quot;c&quot;.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String escapeXml(String s) {
        // The HTML escaping also serves XML, where &#39; is a valid character reference.
        return escapeHtml(s);
    }

    /**
     * CSV字段转义
     * @param value 原始值
     * @return 转义后的值
     */
    private static String escapeCsv(String value) {
        if (value == null) return "";
        // Fields with a comma, quote or line feed are quoted and inner quotes doubled: He said
        // "hi", ok becomes "He said ""hi"", ok". A lone carriage return does not trigger quoting.
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * 获取单元格值的简单实现
     */
    private static String getCellValue(Cell cell) {
        if (cell == null) return "";
        // A new formatter is created on each call, so no formatting state carries over between
        // cells.
        DataFormatter formatter = new DataFormatter();
        return formatter.formatCellValue(cell);
    }


    /**
     * 图片转换（带参数）
     */
    public static List<File> convertToImageWithOptions(File sourceFile, File outputDir, String baseName, 
                                                       String imageFormat, Integer dpi, 
                                                       boolean mergeAllSheets, boolean autoRowHeight, int quality,
                                                       String colorMode, int scale, boolean transparentBg) {
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        // Formats map as in convertToImage, so unrecognised names fall back to png.
        String fmt = imageFormat == null ? "png" : imageFormat.toLowerCase(Locale.ROOT);
        String outFmt;
        if ("jpg".equals(fmt) || "jpeg".equals(fmt)) {
            outFmt = "jpg";
        } else if ("bmp".equals(fmt)) {
            outFmt = "bmp";
        } else if ("webp".equals(fmt)) {
            outFmt = "webp";
        } else if ("tif".equals(fmt) || "tiff".equals(fmt)) {
            outFmt = "tif";
        } else {
            outFmt = "png";
        }
        
        try (FileInputStream is = new FileInputStream(sourceFile)) {
            Workbook workbook = WorkbookFactory.create(is);
            List<File> files = new ArrayList<>();
            DataFormatter formatter = new DataFormatter();
            List<BufferedImage> sheetImages = new ArrayList<>();
            Map<String, BufferedImage> embeddedCellImages = loadEmbeddedCellImages(sourceFile);
            
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                BufferedImage image = renderSheetToImage(sheet, formatter, autoRowHeight, embeddedCellImages);
                // Each rendered image is scaled and colour-converted before being saved or merged.
                if (image != null) {
                    // 应用自定义参数到图片
                    image = processImage(image, colorMode, scale, transparentBg);
                    if (mergeAllSheets) {
                        sheetImages.add(image);
                    } else {
                        String safeSheetName = sheet.getSheetName() == null ? ("sheet" + (s + 1)) : sheet.getSheetName().replaceAll("[\\\\/:*?\"<>|]", "_");
                        File out = FileUtil.resolveOutputFile(outputDir, baseName + "_" + safeSheetName + "." + outFmt);
                        // The quality value affects only jpg and webp output; png, bmp and tif
                        // ignore it.
                        saveImageWithQuality(image, outFmt, out, quality, transparentBg);
                        files.add(out);
                    }
                }
            }
            if (mergeAllSheets && !sheetImages.isEmpty()) {
                BufferedImage merged = mergeImagesVertically(sheetImages);
                File out = FileUtil.resolveOutputFile(outputDir, baseName + "_all." + outFmt);
                saveImageWithQuality(merged, outFmt, out, quality, transparentBg);
                files.add(out);
            }
            // The workbook is closed on success; files already written stay on disk if a later
            // sheet fails.
            workbook.close();
            return files;
        } catch (Exception e) {
            throw new RuntimeException("图片转换失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 处理图片（颜色模式、缩放、背景）
     */
    private static BufferedImage processImage(BufferedImage image, String colorMode, int scale, boolean transparentBg) {
        // 应用缩放
        int width = image.getWidth();
        // scale is a percentage: 50 halves each side. A result under one pixel, for example scale
        // 0, makes the BufferedImage constructor throw, which the caller wraps as a conversion
        // failure.
        int height = image.getHeight();
        double scaleFactor = scale / 100.0;
        int newWidth = (int)(width * scaleFactor);
        int newHeight = (int)(height * scaleFactor);
        
        // 根据颜色模式选择图片类型
        int imageType;
        // gray wins over transparency. An alpha channel is kept only when transparentBg is set and
        // the source has one; every other case gives opaque RGB.
        if ("gray".equals(colorMode)) {
            imageType = BufferedImage.TYPE_BYTE_GRAY;
        } else if (transparentBg && image.getColorModel() != null && image.getColorModel().hasAlpha()) {
            imageType = BufferedImage.TYPE_INT_ARGB;
        } else {
            imageType = BufferedImage.TYPE_INT_RGB;
        }
        
        BufferedImage result = new BufferedImage(newWidth, newHeight, imageType);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // 是否填充背景
        if (imageType != BufferedImage.TYPE_INT_ARGB) {
            // Images without alpha are filled white first, so any transparent source pixels end up
            // white, not black.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, newWidth, newHeight);
        }
        
        g.drawImage(image, 0, 0, newWidth, newHeight, null);
        g.dispose();
        return result;
    }
    
    /**
     * 保存图片（带质量参数）
     */
    private static void saveImageWithQuality(BufferedImage image, String format, File file, 
                                            int quality, boolean transparentBg) throws IOException {
        BufferedImage toWrite = normalizeImageForFormat(image, format);
        // For jpg the quality is passed to an explicit JPEG writer; when none is found, the code
        // falls through to the generic ImageIO.write at the end.
        if ("jpg".equals(format)) {
            // JPEG 质量设置
            if (toWrite.getColorModel() != null && toWrite.getColorModel().hasAlpha()) {
                BufferedImage rgb = new BufferedImage(toWrite.getWidth(), toWrite.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = rgb.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
                g.drawImage(toWrite, 0, 0, null);
                g.dispose();
                toWrite = rgb;
            }
            // Quality is a percentage, 85 gives 0.85. It is not clamped, so values outside 0..100
            // make setCompressionQuality throw.
            float qualityFloat = quality / 100f;
            javax.imageio.ImageWriter writer = null;
            java.util.Iterator<javax.imageio.ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
            if (iter.hasNext()) {
                writer = iter.next();
                javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(qualityFloat);
                try (FileOutputStream fos = new FileOutputStream(file);
                     javax.imageio.stream.ImageOutputStream ios = ImageIO.createImageOutputStream(fos)) {
                    writer.setOutput(ios);
                    writer.write(null, new javax.imageio.IIOImage(toWrite, null, null), param);
                }
                writer.dispose();
                return;
            }
        }
        if ("webp".equals(format)) {
            saveWebpImage(toWrite, file, quality);
            return;
        }
        // PNG/BMP/TIFF format: no quality parameter
        boolean written = ImageIO.write(toWrite, format, file);
        if (!written || !file.exists() || file.length() == 0) {
            throw new IOException("No ImageIO writer produced output for format: " + format);
        }
    }

    private static void saveWebpImage(BufferedImage image, File file, int quality) throws IOException {
        BufferedImage toWrite = normalizeImageForFormat(image, "webp");
        java.util.Iterator<javax.imageio.ImageWriter> writers = ImageIO.getImageWritersByFormatName("webp");
        if (!writers.hasNext()) {
            // Rescanning the classpath lets a WebP plugin added after ImageIO first loaded its
            // registry be found.
            ImageIO.scanForPlugins();
            writers = ImageIO.getImageWritersByFormatName("webp");
        }
        if (!writers.hasNext()) {
            throw new IOException("当前运行环境缺少 WebP 图片写入器，无法生成 WebP 文件");
        }
        javax.imageio.ImageWriter writer = writers.next();
        try {
            javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
            // Quality is clamped into 0.01..1, so 0 gives 0.01 and 150 gives 1.0.
            float qualityFloat = Math.max(0.01f, Math.min(1f, quality / 100f));
            // The plugin's own parameter type is checked first; other writers get explicit
            // compression only if they support it.
            if (param instanceof com.luciad.imageio.webp.WebPWriteParam) {
                ((com.luciad.imageio.webp.WebPWriteParam) param).setCompressionQuality(qualityFloat);
            } else if (param.canWriteCompressed()) {
                param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(qualityFloat);
            }
            try (FileOutputStream fos = new FileOutputStream(file);
                 javax.imageio.stream.ImageOutputStream ios = ImageIO.createImageOutputStream(fos)) {
                writer.setOutput(ios);
                writer.write(null, new javax.imageio.IIOImage(toWrite, null, null), param);
            }
        } catch (IOException e) {
            // IOExceptions pass through unchanged, while any other failure from the encoder,
            // including errors, is wrapped so that callers only deal with IOException.
            throw e;
        } catch (Throwable t) {
            throw new IOException("WebP 图片编码失败: " + t.getMessage(), t);
        } finally {
            writer.dispose();
        }
        // The written file is checked for a real WebP header and deleted if it fails, so a bad
        // file is not left behind.
        if (!isValidWebpFile(file)) {
            try {
                Files.deleteIfExists(file.toPath());
            } catch (IOException ignored) {
            }
            throw new IOException("WebP 文件写入失败：生成内容不是有效的 WebP 图片");
        }
    }

    private static boolean isValidWebpFile(File file) throws IOException {
        if (file == null || !file.exists() || file.length() < 12) {
            return false;
        }
        byte[] header = new byte[12];
        try (FileInputStream is = new FileInputStream(file)) {
            if (is.read(header) != header.length) {
                return false;
            }
        }
        // Bytes 0-3 must be RIFF and bytes 8-11 WEBP; the size field in bytes 4-7 is not checked.
        return header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
                && header[8] == 'W' && header[9] == 'E' && header[10] == 'B' && header[11] == 'P';
    }

    private static BufferedImage normalizeImageForFormat(BufferedImage image, String format) {
        if (image == null) {
            return null;
        }
        String fmt = format == null ? "" : format.toLowerCase(Locale.ROOT);
        // jpg and bmp need opaque pixels. bmp is also converted whenever its type is not 3-byte
        // BGR or int RGB, since ImageIO may not write other types to BMP.
        boolean needsOpaque = "jpg".equals(fmt) || "jpeg".equals(fmt) || "bmp".equals(fmt);
        boolean hasAlpha = image.getColorModel() != null && image.getColorModel().hasAlpha();
        if ((needsOpaque && hasAlpha) || ("bmp".equals(fmt) && image.getType() != BufferedImage.TYPE_3BYTE_BGR
                && image.getType() != BufferedImage.TYPE_INT_RGB)) {
            // bmp gets 3-byte BGR and jpg gets int RGB, both painted on white so that transparent
            // areas become white. Other formats, such as png, are returned unchanged.
            int type = "bmp".equals(fmt) ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_INT_RGB;
            BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), type);
            Graphics2D g = converted.createGraphics();
            try {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, converted.getWidth(), converted.getHeight());
                g.drawImage(image, 0, 0, null);
            } finally {
                g.dispose();
            }
            return converted;
        }
        return image;
    }
    
    /**
     * 批量转换（带配置参数）
     */
    public static List<File> batchConvertWithOptions(List<File> sourceFiles, File outputDir, 
                                                    List<String> formats, Map<String, String> options,
                                                    AsyncTaskManager taskManager, String taskId) {
        List<File> resultFiles = new ArrayList<>();
        
        // Missing options fall back to utf-8, a comma delimiter, medium compression and the auto
        // font. A missing password leaves PDFs unencrypted.
        final String encoding = options.getOrDefault("encoding", "utf-8");
        final String delimiter = options.getOrDefault("delimiter", ",");
        final String compression = options.getOrDefault("compression", "medium");
        final String password = options.get("password");
        final String pdfFont = options.getOrDefault("pdfFont", "auto");
        // parseBoolean gives true only for "true" in any case, so any other value disables font
        // embedding.
        final boolean pdfFontEmbed = Boolean.parseBoolean(options.getOrDefault("pdfFontEmbed", "true"));
        
        int totalFiles = sourceFiles.size();
        int processedFiles = 0;
        
        for (File sourceFile : sourceFiles) {
            String baseName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());
            
            for (String format : formats) {
                try {
                    String fileExt = format == null ? "" : format.toLowerCase(Locale.ROOT).trim();
                    if ("word".equals(fileExt)) {
                        fileExt = "docx";
                    } else if ("jpeg".equals(fileExt)) {
                        fileExt = "jpg";
                    }
                    
                    File targetFile = FileUtil.resolveOutputFile(outputDir, baseName + "." + fileExt);
                    
                    // 更新进度
                    if (taskManager != null && taskId != null) {
                        // Progress runs from 30 to just under 90 by files finished: 2 of 4 done
                        // gives 30 + 0.5*60 = 60. With no files the loop never runs, so the
                        // division is never reached.
                        int progress = 30 + (int)((float)processedFiles / totalFiles * 60);
                        taskManager.updateTaskStatus(taskId, "running", progress, 
                            "正在转换: " + sourceFile.getName(), "目标格式: " + format);
                    }
                    
                    // 根据格式调用相应处理方法（应用配置参数）
                    switch (fileExt) {
                        // Unlike batchConvert, PDF conversion runs on the calling thread with no
                        // time limit.
                        case "pdf":
                            convertToPdfWithOptions(sourceFile, targetFile, compression, password, pdfFont, pdfFontEmbed);
                            break;
                        case "csv":
                            convertToCsvWithOptions(sourceFile, targetFile, encoding, delimiter);
                            break;
                        case "txt":
                            convertToTxtWithOptions(sourceFile, targetFile, encoding);
                            break;
                        case "html":
                            convertToHtml(sourceFile, targetFile);
                            break;
                        case "svg":
                            convertToSvg(sourceFile, targetFile);
                            break;
                        case "xml":
                            convertToXml(sourceFile, targetFile);
                            break;
                        case "json":
                            convertToJson(sourceFile, targetFile);
                            break;
                        case "docx":
                            convertToWord(sourceFile, targetFile);
                            break;
                        case "xlsx":
                            convertToXlsx(sourceFile, targetFile);
                            break;
                        case "xls":
                            convertToXls(sourceFile, targetFile);
                            break;
                        case "jpg":
                        case "png":
                        case "bmp":
                        case "webp":
                        case "tif":
                            // convertToImage writes each of these in its own format.
                            List<File> imgFiles = convertToImage(sourceFile, outputDir, baseName, fileExt, null);
                            // Image outputs bypass targetFile, and the files that convertToImage
                            // reports are added instead.
                            resultFiles.addAll(imgFiles);
                            continue;
                        default:
                            logger.warn("不支持的转换格式: {}", format);
                            continue;
                    }
                    
                    // The target is recorded only if it exists after the conversion call.
                    if (targetFile.exists()) {
                        resultFiles.add(targetFile);
                    }
                } catch (Exception e) {
                    logger.error("转换文件失败: {}, 格式: {}", sourceFile.getName(), format, e);
                }
            }
            // The count rises only after all formats of a file are done, so every format of the
            // first file reports 30%.
            processedFiles++;
        }
        
        return resultFiles;
    }
    
    /**
     * PDF转换（带质量和密码）
     */
    private static void convertToPdfWithOptions(File sourceFile, File targetFile, String compression, String password, String pdfFont, boolean pdfFontEmbed) {
        try (FileInputStream is = new FileInputStream(sourceFile);
             Workbook workbook = WorkbookFactory.create(is);
             FileOutputStream os = new FileOutputStream(targetFile)) {

            Map<String, BufferedImage> embeddedCellImages = loadEmbeddedCellImages(sourceFile);
            // When any picture or cell image is present, sheets are rendered as images with the
            // same compression and password, and the table path is skipped.
            if (workbookHasRenderableImages(workbook, embeddedCellImages)) {
                writeWorkbookAsPdfImages(workbook, os, embeddedCellImages, compression, password);
                return;
            }

            com.itextpdf.text.Document pdf = new com.itextpdf.text.Document(
                    com.itextpdf.text.PageSize.A4.rotate(), 20, 20, 20, 20);
            PdfWriter writer = PdfWriter.getInstance(pdf, os);

            // 根据压缩级别设置
            if ("high".equals(compression)) {
                // high gives 9 and medium gives 6; anything else, including low, gives 3.
                writer.setCompressionLevel(9); // 最大压缩
            } else if ("medium".equals(compression)) {
                writer.setCompressionLevel(6); // 中等压缩
            } else {
                writer.setCompressionLevel(3); // 低压缩
            }

            // 密码保护
            if (password != null && !password.trim().isEmpty()) {
                // Same password for user and owner, allowing printing and copying with 128-bit
                // encryption; it is set before open() so that it applies.
                writer.setEncryption(password.getBytes(), password.getBytes(), 
                    com.itextpdf.text.pdf.PdfWriter.ALLOW_PRINTING | com.itextpdf.text.pdf.PdfWriter.ALLOW_COPY,
                    com.itextpdf.text.pdf.PdfWriter.STANDARD_ENCRYPTION_128);
            }

            pdf.open();
            DataFormatter formatter = new DataFormatter();
            // The preset font key picks the font, falling back to the default font and then to
            // Helvetica.
            com.itextpdf.text.Font finalFont = getChineseFont(10, pdfFont, pdfFontEmbed);

            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                
                // 添加Sheet标题
                com.itextpdf.text.Paragraph sheetTitle = new com.itextpdf.text.Paragraph(sheet.getSheetName(), finalFont);
                sheetTitle.setSpacingAfter(10);
                pdf.add(sheetTitle);
                
                int lastRow = sheet.getLastRowNum();
                // At least one column, so empty sheets still produce a valid table.
                int maxCol = Math.max(getMaxColumns(sheet), 1);
                
                com.itextpdf.text.pdf.PdfPTable table = new com.itextpdf.text.pdf.PdfPTable(maxCol);
                table.setWidthPercentage(100);
                
                // 允许行跨页拆分
                table.setSplitLate(false);
                // Long rows are split across pages instead of being moved whole to the next page.
                table.setSplitRows(true);
                
                // 添加表头行（如果存在）
                for (int c = 0; c < maxCol; c++) {
                    // The first sheet row always becomes the shaded, centred header, even when
                    // that row is missing, in which case the header cells are blank.
                    Row headerRow = sheet.getRow(0);
                    Cell headerCellData = headerRow == null ? null : headerRow.getCell(c);
                    String headerVal = headerCellData == null ? "" : formatter.formatCellValue(headerCellData);
                    com.itextpdf.text.pdf.PdfPCell headerCell = new com.itextpdf.text.pdf.PdfPCell(
                        new com.itextpdf.text.Phrase(headerVal, finalFont));
                    headerCell.setBackgroundColor(new com.itextpdf.text.BaseColor(240, 240, 240));
                    headerCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_CENTER);
                    headerCell.setPadding(5);
                    // 允许单元格内文字换行
                    headerCell.setNoWrap(false);
                    table.addCell(headerCell);
                }
                
                // 从第2行开始添加数据（避免表头重复）
                for (int r = 1; r <= lastRow; r++) {
                    // Data starts at the second row because the first one was already used as the
                    // header.
                    Row row = sheet.getRow(r);
                    for (int c = 0; c < maxCol; c++) {
                        Cell cell = row == null ? null : row.getCell(c);
                        String val = cell == null ? "" : formatter.formatCellValue(cell);
                        com.itextpdf.text.pdf.PdfPCell pdfCell = new com.itextpdf.text.pdf.PdfPCell(
                            new com.itextpdf.text.Phrase(val, finalFont));
                        pdfCell.setPadding(4);
                        // 允许单元格内文字换行
                        pdfCell.setNoWrap(false);
                        // 根据单元格数据类型设置对齐方式
                        if (cell != null) {
                            // Numbers are right-aligned, booleans centred, and text, formulas and
                            // other types left-aligned.
                            switch (cell.getCellType()) {
                                case STRING:
                                    pdfCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_LEFT);
                                    break;
                                case NUMERIC:
                                    pdfCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_RIGHT);
                                    break;
                                case BOOLEAN:
                                    pdfCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_CENTER);
                                    break;
                                default:
                                    pdfCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_LEFT);
                            }
                        }
                        table.addCell(pdfCell);
                    }
                }
                
                pdf.add(table);
                
                if (s < workbook.getNumberOfSheets() - 1) {
                    pdf.newPage();
                }
            }
            pdf.close();
        } catch (Exception e) {
            // The cause is logged here, and the exception thrown to the caller carries only a
            // generic message without it.
            logger.error("PDF 转换失败：{}", sourceFile.getName(), e);
            throw new RuntimeException("PDF 转换失败，请检查文件格式是否正确");
        }
    }
    
    /**
     * CSV转换（带编码和分隔符）
     */
    private static void convertToCsvWithOptions(File sourceFile, File targetFile, String encoding, String delimiter) {
        String charsetName;
        // Known names map to Java charset names; anything else, including utf-8, gives UTF-8.
        switch (encoding.toLowerCase()) {
            case "utf-16":
                charsetName = "UTF-16";
                break;
            case "ascii":
                charsetName = "US-ASCII";
                break;
            case "gbk":
                charsetName = "GBK";
                break;
            case "gb2312":
                charsetName = "GB2312";
                break;
            case "big5":
                charsetName = "Big5";
                break;
            case "shift-jis":
                charsetName = "Shift_JIS";
                break;
            case "euc-kr":
                charsetName = "EUC-KR";
                break;
            default:
                charsetName = "UTF-8";
                break;
        }
        
        String delim = "\t".equals(delimiter) ? "\t" : delimiter;
        
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(targetFile), charsetName))) {
            // 写入BOM（UTF-8; Java's UTF-16 encoder writes its own BOM）
            if ("UTF-8".equals(charsetName)) {
                // Only UTF-8 output gets a byte-order mark written by hand.
                writer.write('\uFEFF');
            }
            
            final String finalDelim = delim;
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
                @Override
                public void invoke(Map<Integer, String> data, AnalysisContext context) {
                    try {
                        // Null cells become empty fields, and each value is escaped against the
                        // chosen delimiter rather than a fixed comma.
                        String line = data.values().stream()
                                .map(v -> v == null ? "" : escapeCsvValue(v, finalDelim))
                                .collect(Collectors.joining(finalDelim));
                        writer.write(line);
                        writer.newLine();
                    } catch (IOException e) {
                        logger.error("写入CSV行失败", e);
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                }
            }).sheet().headRowNumber(0).doRead();
        } catch (IOException e) {
            throw new RuntimeException("CSV转换失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * CSV字段转义（支持自定义分隔符）
     */
    private static String escapeCsvValue(String value, String delimiter) {
        if (value == null) return "";
        // Quoting is triggered by the actual delimiter: with ";" the value a;b becomes "a;b". An
        // empty delimiter is contained in every string, so every value would be quoted.
        if (value.contains(delimiter) || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
    
    /**
     * TXT转换（带编码）
     */
    private static void convertToTxtWithOptions(File sourceFile, File targetFile, String encoding) {
        String charsetName;
        // Encodings are resolved as in convertToCsvWithOptions, with UTF-8 for unknown names.
        switch (encoding.toLowerCase()) {
            case "utf-16":
                charsetName = "UTF-16";
                break;
            case "ascii":
                charsetName = "US-ASCII";
                break;
            case "gbk":
                charsetName = "GBK";
                break;
            case "gb2312":
                charsetName = "GB2312";
                break;
            case "big5":
                charsetName = "Big5";
                break;
            case "shift-jis":
                charsetName = "Shift_JIS";
                break;
            case "euc-kr":
                charsetName = "EUC-KR";
                break;
            default:
                charsetName = "UTF-8";
                break;
        }
        
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(targetFile), charsetName))) {
            // 写入BOM（UTF-8; Java's UTF-16 encoder writes its own BOM）
            if ("UTF-8".equals(charsetName)) {
                writer.write('\uFEFF');
            }
            
            EasyExcel.read(sourceFile, new AnalysisEventListener<Map<Integer, String>>() {
                @Override
                public void invoke(Map<Integer, String> data, AnalysisContext context) {
                    try {
                        // Values are joined with tabs without escaping, so an embedded tab or line
                        // break cannot be told apart from the separators.
                        String line = data.values().stream()
                                .map(v -> v == null ? "" : v)
                                .collect(Collectors.joining("\t"));
                        writer.write(line);
                        writer.newLine();
                    } catch (IOException e) {
                        logger.error("写入TXT行失败", e);
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                }
            }).sheet().headRowNumber(0).doRead();
        } catch (IOException e) {
            throw new RuntimeException("TXT转换失败: " + e.getMessage(), e);
        }
    }
}
