/*
 * Prepares and manages files on local disk: it cleans client-supplied file names, keeps paths
 * inside a base directory, and picks output files and folders whose names do not clash with what
 * already exists. It also copies, deletes and zips files and directories, and formats byte counts
 * for logs. The output helpers build on one another: resolveOutputFile cleans the name through
 * sanitizeOriginalFilename and passes it to resolveWritableOutputFile. That method falls back to
 * timestamped names and finally to resolveUniqueFile's numbered names. The only shared state is
 * the logger and an immutable formatter, so calls keep nothing between them.
 */
package com.fenvanex.util;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件操作工具类
 */
public class FileUtil {
    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);
    /**
     * Timestamp used in generated file and folder names: four-digit year, month and day, then
     * hours, minutes and seconds, then milliseconds, joined by underscores. Two names made in the
     * same millisecond would match, so the loops below add _1, _2 and so on.
     */
    private static final DateTimeFormatter OUTPUT_NAME_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

    /**
     * Reduces a client-supplied name to a bare file name. Null gives an empty string, and only the
     * part after the last separator survives. Characters that Windows forbids in names are
     * replaced. For example "C:\tmp\a?b.txt" becomes "a?b.txt" after the split and then "a_b.txt".
     * A name that trims to nothing, such as "dir/", becomes "file".
     */
    public static String sanitizeOriginalFilename(String originalFilename) {
        if (originalFilename == null) {
            return "";
        }
        // NUL characters are replaced first so they never reach a File path.
        originalFilename = originalFilename.replace('\0', '_');
        // Turning backslashes into '/' lets one lastIndexOf split both Unix-style and
        // Windows-style paths.
        originalFilename = originalFilename.replace('\\', '/');

        int idx = originalFilename.lastIndexOf('/');
        String name = idx >= 0 ? originalFilename.substring(idx + 1) : originalFilename;
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        name = name.trim();
        return name.isEmpty() ? "file" : name;
    }

    /**
     * Resolves a relative path against baseDir and uses an absolute path as given. It returns the
     * canonical result only if it lies inside the canonical base. Null arguments, escapes such as
     * "../x" and canonicalisation failures all raise SecurityException. Canonicalising both sides
     * resolves ".", ".." and symbolic links before the comparison.
     */
    public static File validatePath(File baseDir, String relativeOrAbsolutePath) {
        if (baseDir == null || relativeOrAbsolutePath == null) {
            throw new SecurityException("Path traversal detected");
        }

        try {
            File base = baseDir.getCanonicalFile();
            File target = new File(relativeOrAbsolutePath);
            if (!target.isAbsolute()) {
                target = new File(base, relativeOrAbsolutePath);
            }
            File canonicalTarget = target.getCanonicalFile();
            // Path.startsWith compares whole name elements, so with base /data a target /data2/x
            // is rejected rather than matched as a text prefix.
            if (!canonicalTarget.toPath().startsWith(base.toPath())) {
                throw new SecurityException("Path traversal detected");
            }
            return canonicalTarget;
        } catch (IOException e) {
            throw new SecurityException("Invalid path", e);
        }
    }

    /**
     * Returns desiredFile when nothing exists there. Otherwise it returns the first free name with
     * a counter before the extension: report.pdf gives report(1).pdf, then report(2).pdf, and a
     * name with no extension gives name(1). Nothing is created here; candidates are only checked
     * for absence.
     */
    public static File resolveUniqueFile(File desiredFile) {
        if (desiredFile == null) {
            return null;
        }
        if (!desiredFile.exists()) {
            return desiredFile;
        }

        File parent = desiredFile.getParentFile();
        String name = desiredFile.getName();
        String base = FilenameUtils.getBaseName(name);
        String ext = FilenameUtils.getExtension(name);

        int i = 1;
        // The loop has no upper bound and ends only when a non-existing candidate is found.
        while (true) {
            String candidateName = (ext == null || ext.isEmpty())
                    ? String.format("%s(%d)", base, i)
                    : String.format("%s(%d).%s", base, i, ext);
            File candidate = (parent == null) ? new File(candidateName) : new File(parent, candidateName);
            if (!candidate.exists()) {
                return candidate;
            }
            i++;
        }
    }

    /**
     * A null outputDir means the working directory, which is created if missing. The name is
     * reduced to a bare file name, and resolveWritableOutputFile normally creates the returned
     * file empty on disk.
     */
    public static File resolveOutputFile(File outputDir, String fileName) {
        if (outputDir == null) {
            outputDir = new File(".");
        }
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        return resolveWritableOutputFile(new File(outputDir, sanitizeOriginalFilename(fileName)));
    }

    /**
     * A blank outputPath selects defaultOutputRoot/taskId and reuses it if present. Any other path
     * gets a newly created timestamped subfolder under it, so repeated runs into the same chosen
     * folder get separate folders.
     */
    public static File resolveTaskOutputDir(String outputPath, String defaultOutputRoot, String taskId, String folderPrefix) {
        if (outputPath == null || outputPath.trim().isEmpty()) {
            File dir = new File(defaultOutputRoot, taskId);
            if (!dir.exists()) dir.mkdirs();
            return dir;
        }
        return createUniqueOutputSubdirectory(new File(outputPath.trim()), folderPrefix);
    }

    /**
     * Creates a new directory named prefix_timestamp inside parentDir, adding _1, _2 and so on
     * when that name is taken. It gives up after 1000 attempts by throwing. If parentDir is an
     * existing regular file, its parent folder is used instead. A null prefix becomes "" from
     * sanitizeOriginalFilename and is then replaced by "result".
     */
    public static File createUniqueOutputSubdirectory(File parentDir, String folderPrefix) {
        if (parentDir == null) {
            parentDir = new File(".");
        }
        if (parentDir.exists() && parentDir.isFile()) {
            parentDir = parentDir.getParentFile();
        }
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        String safePrefix = sanitizeOriginalFilename(folderPrefix);
        if (safePrefix == null || safePrefix.isBlank()) {
            safePrefix = "result";
        }

        String timestamp = LocalDateTime.now().format(OUTPUT_NAME_TIMESTAMP);
        for (int i = 0; i < 1000; i++) {
            String name = i == 0
                    ? safePrefix + "_" + timestamp
                    : safePrefix + "_" + timestamp + "_" + i;
            File candidate = parentDir == null ? new File(name) : new File(parentDir, name);
            // mkdirs returns false for a directory that already exists, so a folder made by
            // another caller in between counts as taken. The returned folder was therefore created
            // by this call.
            if (!candidate.exists() && candidate.mkdirs()) {
                return candidate;
            }
        }
        throw new RuntimeException("Failed to create output directory");
    }

    /**
     * Creates desiredFile empty and returns it when it does not yet exist. Otherwise, or if
     * creation fails, it tries base_timestamp.ext, then base_timestamp_1.ext up to _999, creating
     * each in turn. If all 1000 tries fail, it returns resolveUniqueFile's numbered name, which is
     * not created.
     */
    public static File resolveWritableOutputFile(File desiredFile) {
        if (desiredFile == null) {
            return null;
        }

        File parent = desiredFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        // createNewFile creates the file only if it is absent, in one step. A true result means
        // this call made the file, so an existing file is not handed out to be overwritten.
        if (!desiredFile.exists()) {
            try {
                if (desiredFile.createNewFile()) {
                    return desiredFile;
                }
            } catch (IOException e) {
                logger.warn("输出文件不可直接写入，将自动改名: {}", desiredFile.getAbsolutePath());
            }
        }

        String name = desiredFile.getName();
        String base = FilenameUtils.getBaseName(name);
        String ext = FilenameUtils.getExtension(name);
        // A name such as ".xlsx" has an empty base name and extension "xlsx", so "file" stands in
        // to give file_timestamp.xlsx.
        if (base == null || base.isBlank()) {
            base = "file";
        }

        String timestamp = LocalDateTime.now().format(OUTPUT_NAME_TIMESTAMP);
        for (int i = 0; i < 1000; i++) {
            String suffix = i == 0 ? "_" + timestamp : "_" + timestamp + "_" + i;
            String candidateName = (ext == null || ext.isEmpty())
                    ? (base + suffix)
                    : (base + suffix + "." + ext);
            File candidate = parent == null ? new File(candidateName) : new File(parent, candidateName);
            if (!candidate.exists()) {
                try {
                    if (candidate.createNewFile()) {
                        logger.info("输出文件已自动改名：{} -> {}", desiredFile.getName(), candidate.getName());
                        return candidate;
                    }
                } catch (IOException e) {
                    logger.warn("候选输出文件不可写入：{}", candidate.getAbsolutePath());
                }
            }
        }

        return resolveUniqueFile(desiredFile);
    }
    
    /**
     * 上传文件
     */
    public static File uploadFile(File file, String uploadDir) {
        // Copies file into uploadDir under a random UUID name that keeps only the original
        // extension, creating the directory first. The original name appears only in the log. Any
        // failure is logged and rethrown as RuntimeException.
        try {
            Path uploadPath = Paths.get(uploadDir);
            
            // 创建上传目录
            if (!Files.exists(uploadPath)) {
                Files.createDirectories(uploadPath);
            }
            
            // 生成唯一文件名
            String originalFilename = file.getName();
            String extension = FilenameUtils.getExtension(originalFilename);
            String fileName = UUID.randomUUID().toString() + "." + extension;
            File destFile = new File(uploadDir, fileName);
            
            // 复制文件
            FileUtils.copyFile(file, destFile);
            
            logger.info("文件上传成功：{} -> {}", originalFilename, destFile.getAbsolutePath());
            return destFile;
        } catch (Exception e) {
            logger.error("文件上传失败", e);
            throw new RuntimeException("文件上传失败", e);
        }
    }
    
    /**
     * 文件打包为ZIP
     */
    public static void zipFiles(List<File> files, File zipFile) {
        // Sizes are summed only for existing regular files, the same test used when zipping below,
        // so the ratio compares the same set.
        long totalOriginalSize = 0;
        for (File f : files) {
            if (f.exists() && f.isFile()) {
                totalOriginalSize += f.length();
            }
        }

        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            // 设置压缩级别（0-9，9表示最大压缩）
            zos.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);

            for (File file : files) {
                if (file.exists() && file.isFile()) {
                    // The empty parent path stores each file at the archive root under its bare
                    // name.
                    addFileToZip(file, zos, "");
                }
            }

            // 输出压缩统计信息
            long zipSize = zipFile.length();
            // The ratio is the percentage saved: 1000 bytes compressed to 250 gives 75.00. Empty
            // input yields 0, which avoids dividing by zero.
            double ratio = totalOriginalSize > 0 ? (1.0 - (double) zipSize / totalOriginalSize) * 100 : 0;
            logger.info("文件打包完成：{}，共包含 {} 个文件，原始大小：{}，压缩后：{}，压缩率：{}%",
                zipFile.getAbsolutePath(),
                files.size(),
                formatFileSize(totalOriginalSize),
                formatFileSize(zipSize),
                String.format(Locale.ROOT, "%.2f", ratio));

        } catch (Exception e) {
            logger.error("文件打包失败", e);
            throw new RuntimeException("文件打包失败", e);
        }
    }
    
    /**
     * 添加文件到ZIP
     */
    private static void addFileToZip(File file, ZipOutputStream zos, String parentPath) throws IOException {
        // The entry name is parentPath followed directly by the file name, with no separator added
        // between them.
        String entryName = parentPath + file.getName();
        ZipEntry entry = new ZipEntry(entryName);
        zos.putNextEntry(entry);
        
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 1024]; // 1MB缓冲区
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
        } finally {
            // closeEntry runs in finally, so the entry is closed even when reading the file fails,
            // before the exception propagates.
            zos.closeEntry();
        }
        
        logger.info("添加文件到ZIP：{}", entryName);
    }
    
    /**
     * Opens dir in the desktop's file manager. Desktop throws in a headless session, so where there
     * is no desktop nothing is opened.
     */
    public static void openInFileManager(File dir) throws IOException {
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()) {
            Desktop.getDesktop().open(dir);
        }
    }

    /**
     * 删除文件
     */
    public static void deleteFile(File file) {
        try {
            // A directory is removed recursively, a plain file singly, and a missing path is
            // ignored. Errors are logged rather than thrown to the caller.
            if (file.exists()) {
                if (file.isDirectory()) {
                    FileUtils.deleteDirectory(file);
                } else {
                    file.delete();
                }
                logger.info("文件删除成功：{}", file.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.error("文件删除失败", e);
        }
    }
    
    /**
     * 清理临时文件
     */
    public static void cleanTempFiles(String tempDir) {
        File dir = new File(tempDir);
        if (dir.exists() && dir.isDirectory()) {
            try {
                // cleanDirectory removes the contents but keeps tempDir itself. Missing or
                // non-directory paths are skipped without a log entry.
                FileUtils.cleanDirectory(dir);
                logger.info("临时文件清理完成：{}", tempDir);
            } catch (Exception e) {
                logger.error("临时文件清理失败", e);
            }
        }
    }
    
    /**
     * 获取文件大小
     */
    public static long getFileSize(File file) {
        return file.length();
    }
    
    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long bytes) {
        if (bytes == 0) return "0 B";
        
        long k = 1024;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // i is the power of 1024 the value reaches. For 1536 bytes, log(1536)/log(1024) is about
        // 1.06, floored to 1, which prints "1.50 KB". Values up to 1023 give i of 0 and print in
        // B.
        int i = (int) Math.floor(Math.log(bytes) / Math.log(k));
        
        return String.format("%.2f %s", bytes / Math.pow(k, i), units[i]);
    }
    
    /**
     * 检查文件扩展名
     */
    public static boolean checkFileExtension(File file, List<String> allowedExtensions) {
        // The extension is lowercased before lookup, so allowedExtensions must hold lowercase
        // names without the dot, such as "xlsx".
        String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
        return allowedExtensions.contains(extension);
    }
    
    /**
     * 检查文件大小
     */
    public static boolean checkFileSize(File file, long maxSize) {
        // A file exactly maxSize bytes long passes.
        return file.length() <= maxSize;
    }
    
    /**
     * 获取文件名（不含扩展名）
     */
    public static String getFileNameWithoutExtension(String fileName) {
        return FilenameUtils.getBaseName(fileName);
    }
    
    /**
     * 获取文件扩展名
     */
    public static String getFileExtension(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }
    
    /**
     * 复制文件
     */
    public static void copyFile(File src, File dest) {
        try {
            FileUtils.copyFile(src, dest);
        } catch (IOException e) {
            logger.error("文件复制失败", e);
            throw new RuntimeException("文件复制失败", e);
        }
    }

    public static void zipDirectory(File sourceDir, File zipFile) {
        zipDirectory(sourceDir, zipFile, null);
    }

    /**
     * Writes each regular file under sourceDir into zipFile with a path relative to sourceDir,
     * such as sub/a.txt; empty directories get no entry. With a callback, the files are counted
     * first, and the callback receives a percentage after each file. If counting fails, zipping
     * continues without progress reports.
     */
    public static void zipDirectory(File sourceDir, File zipFile, Consumer<Double> progressCallback) {
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            long totalFiles = 0;
            AtomicLong processedFiles = null;
            if (progressCallback != null) {
                try {
                    // Null extensions with recursion lists files of any type in the whole tree,
                    // giving the denominator for the percentage.
                    totalFiles = FileUtils.listFiles(sourceDir, null, true).size();
                    processedFiles = new AtomicLong(0);
                } catch (Exception e) {
                    logger.warn("计算文件总数失败，将不显示详细进度", e);
                }
            }
            zip(sourceDir, sourceDir, zos, totalFiles, processedFiles, progressCallback);
        } catch (IOException e) {
            logger.error("压缩目录失败", e);
            throw new RuntimeException("压缩目录失败", e);
        }
    }

    private static void zip(File rootDir, File sourceFile, ZipOutputStream zos, long totalFiles,
                            AtomicLong processedFiles, Consumer<Double> progressCallback) throws IOException {
        if (sourceFile.isDirectory()) {
            File[] files = sourceFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    zip(rootDir, file, zos, totalFiles, processedFiles, progressCallback);
                }
            }
        } else {
            // Relativizing the file URI against the root URI yields a '/'-separated path such as
            // sub/a.txt on any platform.
            String entryName = rootDir.toURI().relativize(sourceFile.toURI()).getPath();
            ZipEntry entry = new ZipEntry(entryName);
            zos.putNextEntry(entry);
            try (FileInputStream fis = new FileInputStream(sourceFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
            }
            zos.closeEntry();

            // processedFiles stays null when no callback was given or counting failed, which turns
            // reporting off. With 4 files, the callback sees 25.0, 50.0, 75.0 and 100.0.
            if (processedFiles != null && progressCallback != null && totalFiles > 0) {
                long current = processedFiles.incrementAndGet();
                progressCallback.accept((double) current / totalFiles * 100.0);
            }
        }
    }
    
    /**
     * 复制目录（包括所有子目录和文件）
     */
    public static void copyDirectory(File srcDir, File destDir) {
        try {
            FileUtils.copyDirectory(srcDir, destDir);
            logger.info("目录复制成功：{} -> {}", srcDir.getAbsolutePath(), destDir.getAbsolutePath());
        } catch (Exception e) {
            logger.error("目录复制失败", e);
            throw new RuntimeException("目录复制失败", e);
        }
    }
}
