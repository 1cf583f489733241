/*
 * Takes uploaded spreadsheet files and the image options for a job, saves them to disk and checks
 * the options for the requested type. It records an operation-history entry, then hands each file
 * to ImageUtil.processImages inside a background task run by AsyncTaskManager. Progress is
 * reported both to the task manager and to the history entry. When the job finishes,
 * packAndComplete zips the results if no output path was given and stores the zip and the output
 * directory in two concurrent maps keyed by task id. getTaskResult and openTaskDir read those
 * maps, so they return nothing or fall back until the background task has completed.
 */
package com.fenvanex.service;

import com.fenvanex.entity.OperationHistory;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.ImageUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ImageService {
    private static final Logger logger = LoggerFactory.getLogger(ImageService.class);

    @Autowired
    private AsyncTaskManager taskManager;

    @Autowired
    private OperationHistoryService historyService;

    /**
     * Uploaded source files are saved here and are deleted in the task's finally block, whether
     * the task succeeds or fails.
     */
    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    /**
     * Holds temporary copies of the replacement and target images, plus the result zip named
     * image-result-<taskId>.zip.
     */
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * The parent of the per-task directory outputDir/<taskId> that is used when the caller gives
     * no outputPath; openTaskDir also falls back to it.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    // 存储任务结果文件映射
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();
    // 存储任务输出目录映射（用于一键打开功能）
    private final Map<String, File> taskOutputDirMap = new ConcurrentHashMap<>();

    /**
     * Holds a value only after packAndComplete has zipped the results, so it is null while the
     * task runs, after it fails, and whenever the caller supplied an outputPath, since no zip is
     * made then.
     */
    public File getTaskResult(String taskId) {
        return taskResultMap.get(taskId);
    }

    public String getTaskStatus(String taskId) {
        return taskManager.getTaskStatus(taskId);
    }

    /**
     * 打开任务输出目录
     */
    public void openTaskDir(String taskId) {
        // Candidates are tried in order and each one is kept only if it exists: the recorded
        // output directory, then the stored result (the zip's parent, which is tempDir), then
        // outputDir/<taskId>, then outputDir itself.
        File dir = null;

        // 方法1：从任务输出目录映射获取（用户自定义路径）
        dir = taskOutputDirMap.get(taskId);

        // 方法2：从结果文件获取
        if (dir == null || !dir.exists()) {
            File resultFile = taskResultMap.get(taskId);
            if (resultFile != null) {
                // 结果本身是目录时直接打开
                if (resultFile.isDirectory()) {
                    dir = resultFile;
                } else {
                    // 结果是文件（如ZIP）时打开其所在目录
                    dir = resultFile.getParentFile();
                }
            }
        }

        // 方法3：使用默认输出目录
        if (dir == null || !dir.exists()) {
            dir = new File(outputDir, taskId);
        }

        // 方法4：如果任务ID目录不存在，尝试打开输出根目录
        if (!dir.exists()) {
            dir = new File(outputDir);
        }

        // The message names outputDir because it is the last candidate tried when this check is
        // reached.
        if (!dir.exists()) {
            throw new RuntimeException("输出目录不存在: " + outputDir);
        }

        logger.info("尝试打开目录: {}, exists: {}", dir.getAbsolutePath(), dir.exists());

        // Reached when a regular file exists at the chosen path, for example a plain file named
        // like the task id under outputDir.
        if (!dir.isDirectory()) {
            throw new RuntimeException("目标不是目录: " + dir.getAbsolutePath());
        }

        // A headless session has no file manager to open; the directory exists, so nothing fails
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            return;
        }

        // 优先使用 Java Desktop API
        try {
            // This exception is thrown inside the try, so it is caught below and the command-line
            // fallback is still attempted.
            if (!dir.canRead()) {
                throw new RuntimeException("目录不可读: " + dir.getAbsolutePath());
            }

            // 列出目录内容（用于调试）
            String[] files = dir.list();
            logger.info("目录内容: {} 个文件/文件夹", files != null ? files.length : 0);

            // A successful open returns here and skips the fallback path.
            Desktop.getDesktop().open(dir);
            return;
        } catch (Exception e) {
            logger.error("打开目录失败: {}, exception: {}", dir.getAbsolutePath(), e.getClass().getName(), e);
            // Java Desktop API 失败，尝试使用命令行方式（Windows）
            try {
                // The empty argument is the window title for cmd's start command, so the path is
                // not read as the title. This works only where cmd.exe exists; elsewhere pb.start
                // throws.
                ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", "start", "", dir.getAbsolutePath());
                pb.start();
                logger.info("已使用命令行方式打开目录");
                return;
            } catch (Exception ex) {
                logger.error("命令行方式也失败", ex);
                // Reports the first Desktop failure e, not the fallback failure ex, to the caller.
                throw new RuntimeException("无法打开目录: " + e.getClass().getName() + " - " + e.getMessage());
            }
        }
    }

    /**
     * 保存上传文件（通用方法）
     */
    private File saveUploadFile(MultipartFile file, String dir) throws IOException {
        // Creates the target directory on demand, so uploads work on a fresh install.
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // The sanitized original name is resolved against the directory through the FileUtil
        // helpers. The returned File is the real saved location, and its name is what the history
        // records.
        String original = com.fenvanex.util.FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        File dest = com.fenvanex.util.FileUtil.resolveUniqueFile(new File(dirFile, original));
        file.transferTo(dest);
        return dest;
    }

    /**
     * 提交图片处理任务
     */
    public String submitImageTask(MultipartFile[] files, String type, Map<String, Object> params) {
        // 创建操作历史记录
        String operationName = getTypeDescription(type);
        // The history entry is created before any validation, so every later failure can be
        // recorded on it with setError.
        OperationHistory history = historyService.createHistory("image", operationName);
        // The task id is separate from the history id. It keys both maps, the default output
        // subdirectory and the zip name.
        String taskId = UUID.randomUUID().toString();

        // 保存源文件
        List<File> sourceFiles = new ArrayList<>();
        try {
            // Assigned only inside the hasTargetImageParam expression further down, and then used
            // to save the target image.
            MultipartFile targetImage = null;
            for (MultipartFile file : files) {
                // Every upload goes to uploadDir. An IOException from any of them jumps to the
                // catch at the end of this block.
                sourceFiles.add(saveUploadFile(file, uploadDir));
            }
            // 设置源文件列表
            List<String> fileNames = sourceFiles.stream()
                    .map(File::getName)
                    .collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);

            // 处理替换图片参数
            if ("replace".equals(type)) {
                // 检查参数是否存在
                boolean hasTargetImage = params.containsKey("targetImage") && params.get("targetImage") != null && !((MultipartFile)params.get("targetImage")).isEmpty();
                // These presence flags are only logged; the later branches check params again on
                // their own.
                boolean hasReplacementImage = params.containsKey("replacementImage") && params.get("replacementImage") != null && !((MultipartFile)params.get("replacementImage")).isEmpty();
                boolean hasReplacementImagePath = params.containsKey("replacementImagePath") && params.get("replacementImagePath") != null && !((String)params.get("replacementImagePath")).isBlank();
                // A missing mode defaults to "digest" and is written back into params, so the
                // validation below and ImageUtil read the same value.
                String replaceMode = (String) params.getOrDefault("replaceMode", "digest");
                Integer targetIndex = (Integer) params.get("targetIndex");

                logger.info("替换图片任务 - 参数检查: hasTargetImage={}, hasReplacementImage={}, hasReplacementImagePath={}, replaceMode={}, targetIndex={}",
                    hasTargetImage, hasReplacementImage, hasReplacementImagePath, replaceMode, targetIndex);

                // 将 replaceMode 保存到 params 中，供 ImageUtil 使用
                params.put("replaceMode", replaceMode);
            }

            // 如果有替换图片，保存到临时文件（优先使用服务器路径；否则使用上传文件）
            if ("replace".equals(type)) {
                // A server-side path takes priority over an uploaded replacement image. Its temp
                // flag is false, so the finally block never deletes a file the caller owns.
                Object replacementImagePathObj = params.get("replacementImagePath");
                if (replacementImagePathObj instanceof String && !((String) replacementImagePathObj).isBlank()) {
                    File f = new File(((String) replacementImagePathObj).trim());
                    if (!f.exists() || !f.isFile()) {
                        historyService.setError(history.getId(), "替换图片路径不存在: " + f.getAbsolutePath());
                        throw new RuntimeException("替换图片路径不存在: " + f.getAbsolutePath());
                    }
                    params.put("replacementFile", f);
                    params.put("replacementFileTemp", false);
                } else if (params.containsKey("replacementImage")) {
                    MultipartFile replacementImage = (MultipartFile) params.get("replacementImage");
                    if (replacementImage != null && !replacementImage.isEmpty()) {
                        // The uploaded replacement is copied to tempDir and flagged as temporary,
                        // so the finally block removes it.
                        File savedImage = saveUploadFile(replacementImage, tempDir);
                        params.put("replacementFile", savedImage);
                        params.put("replacementFileTemp", true);
                    }
                }
            }
            // 如果有目标图片，保存到临时文件并计算摘要（用于模式一）
            // 注意：targetImage 始终作为MultipartFile传递，不需要服务器路径选项
            boolean hasTargetImageParam = params.containsKey("targetImage") &&
                (targetImage = (MultipartFile) params.get("targetImage")) != null &&
                !targetImage.isEmpty();

            // 模式一验证：按目标图片替换时必须上传目标图片
            String replaceMode = (String) params.get("replaceMode");
            // In digest mode the images are matched against the uploaded target image, so its
            // absence aborts the job before any background work starts.
            if ("replace".equals(type) && "digest".equals(replaceMode) && !hasTargetImageParam) {
                historyService.setError(history.getId(), "按目标图片替换时，请先上传要匹配的原图片");
                throw new RuntimeException("按目标图片替换时，请先上传要匹配的原图片");
            }

            // 模式二验证：按序号替换时必须提供图片序号
            if ("replace".equals(type) && "index".equals(replaceMode)) {
                // In index mode only targetIndex identifies the image, so a null value aborts the
                // same way.
                Integer targetIndex = (Integer) params.get("targetIndex");
                if (targetIndex == null) {
                    historyService.setError(history.getId(), "按序号替换时，请填写要替换的图片序号");
                    throw new RuntimeException("按序号替换时，请填写要替换的图片序号");
                }
            }

            // Delete jobs also save the target image and compute its digest, so both types can
            // match images by content.
            if (("replace".equals(type) || "delete".equals(type)) && hasTargetImageParam) {
                File savedTarget = saveUploadFile(targetImage, tempDir);
                params.put("targetImageFile", savedTarget);
                params.put("targetImageFileTemp", true);

                // 计算摘要
                try (FileInputStream tis = new FileInputStream(savedTarget)) {
                    // The whole file is read into memory. SHA-256 yields a 32-byte digest, which
                    // is stored as a byte array in params for ImageUtil.
                    byte[] bytes = IOUtils.toByteArray(tis);
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] digest = md.digest(bytes);
                    params.put("targetImageDigest", digest);
                    logger.info("已计算 targetImageDigest, 长度={}", digest.length);
                } catch (Exception e) {
                    historyService.setError(history.getId(), "读取目标图片失败: " + e.getMessage());
                    throw new RuntimeException("读取目标图片失败: " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here. The RuntimeExceptions thrown above have already
            // recorded their error and pass straight through to the caller.
            historyService.setError(history.getId(), "文件上传失败: " + e.getMessage());
            throw new RuntimeException("文件上传失败", e);
        }

        // 获取用户指定的输出路径
        String outputPath = (String) params.get("outputPath");
        // Without an outputPath the history records the outputDir root, while the files actually
        // go to outputDir/<taskId>.
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);

        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        // 将 historyId 放入 params，便于后台线程持续回填进度到历史记录
        params.put("historyId", history.getId());

        // 提交异步任务
        taskManager.submitTask(taskId, () -> {
            // 任务结束后清理所有上传和临时文件
            try {
                // 更新状态：开始处理
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                // Everything in this lambda runs on the task manager's thread after
                // submitImageTask has already returned the task id.
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");

                // 获取用户指定的输出路径
                String taskOutputPath = (String) params.get("outputPath");
                File taskOutputDir;
                if (taskOutputPath != null && !taskOutputPath.trim().isEmpty()) {
                    // A user path is used as given, with no per-task subdirectory, so tasks
                    // sharing a path write into the same folder.
                    taskOutputDir = new File(taskOutputPath);
                } else {
                    taskOutputDir = new File(outputDir, taskId);
                }
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }

                // 处理文件
                List<File> resultFiles = new ArrayList<>();
                int processedFileCount = 0;
                // Holds the running total of images that ImageUtil reports across all files.
                int[] totalProcessedImageCount = {0};
                for (File sourceFile : sourceFiles) {
                    String originalName = sourceFile.getName();
                    String baseName = FileUtil.getFileNameWithoutExtension(originalName);
                    String extension = FileUtil.getFileExtension(originalName);
                    // A source name without an extension gets "xlsx", so the output keeps a
                    // spreadsheet extension.
                    if (extension == null || extension.isBlank()) {
                        extension = "xlsx";
                    }
                    // For example, report.xlsx becomes report_processed.xlsx inside the output
                    // directory, resolved through FileUtil.resolveOutputFile.
                    File outputFile = FileUtil.resolveOutputFile(taskOutputDir,
                            baseName + "_processed." + extension);

                    // 更新状态：处理当前文件
                    taskManager.updateTaskStatus(taskId, "running",
                            10 + (int) ((float) processedFileCount / sourceFiles.size() * 80),
                            "正在处理: " + originalName,
                            getTypeDescription(type));
                    // Progress covers 10 to 90 percent, split by file. With 3 files it reports 10,
                    // 10+26=36 and 10+53=63 before each file, and packAndComplete later reports
                    // 90, 95 and 100.
                    historyService.updateHistory(history.getId(), "running",
                            10 + (int) ((float) processedFileCount / sourceFiles.size() * 80),
                            "正在处理: " + originalName);

                    // 处理图片并获取图片数量
                    int imageCount = ImageUtil.processImages(sourceFile, outputFile, type, params);
                    totalProcessedImageCount[0] += imageCount;

                    // A missing or empty output stops the whole job at that file. Outputs already
                    // written for earlier files stay on disk.
                    if (outputFile.exists() && outputFile.length() > 0) {
                        resultFiles.add(outputFile);
                        processedFileCount++;
                    } else {
                        throw new RuntimeException("处理失败，未生成有效输出文件: " + originalName);
                    }
                }

                // 替换操作：找不到要替换的图片时不保留结果文件，直接提示
                if ("replace".equals(type) && totalProcessedImageCount[0] == 0) {
                    // A replace job that changed no image in any file deletes every output. The
                    // exception then sends the task down the failure path.
                    for (File resultFile : resultFiles) {
                        FileUtil.deleteFile(resultFile);
                    }
                    throw new RuntimeException("未找到符合条件的图片，未生成输出文件");
                }

                // 更新状态：完成
                String successMsg = "处理完成";
                // A delete job that found no images still counts as a success, with an explanatory
                // message.
                if ("delete".equals(type) && totalProcessedImageCount[0] == 0) {
                    successMsg = "处理完成，未找到可删除的图片";
                }
                // 地址转图片：添加详细提示信息和处理数量
                if ("convert".equals(type)) {
                    // Both values are optional and are used only when ImageUtil stored them with
                    // the expected types.
                    Integer skipped = null;
                    Object skippedObj = params.get("convertSkippedCount");
                    if (skippedObj instanceof Integer) {
                        skipped = (Integer) skippedObj;
                    }
                    String firstFailedUrl = null;
                    Object firstFailedUrlObj = params.get("convertFirstFailedUrl");
                    if (firstFailedUrlObj instanceof String) {
                        firstFailedUrl = (String) firstFailedUrlObj;
                    }
                    // A zero count is explained even when output files exist, adding the
                    // skipped-link count and one failed URL when these are present.
                    if (totalProcessedImageCount[0] == 0) {
                        // 结果为0张：给出可解释的提示（即使有文件结果也提示）
                        String extraMsg = "";
                        if (skipped != null && skipped > 0) {
                            extraMsg += "；已跳过 " + skipped + " 个无效链接";
                        }
                        if (firstFailedUrl != null && !firstFailedUrl.isBlank()) {
                            extraMsg += "；示例无效链接: " + firstFailedUrl;
                        }
                        successMsg = "处理完成，但未转换出图片：仅支持本地图片路径或直链图片URL（浏览器打开直接显示图片，不跳转/不鉴权）。Bing 等防盗链链接可能无法下载" + extraMsg;
                    } else {
                        // 结果>0张：若有跳过项，也明确提示
                        if (skipped != null && skipped > 0) {
                            String extraMsg = "";
                            if (firstFailedUrl != null && !firstFailedUrl.isBlank()) {
                                extraMsg = "；示例无效链接: " + firstFailedUrl;
                            }
                            successMsg = "处理完成，已转换 " + totalProcessedImageCount[0] + " 张图片；跳过 " + skipped + " 个无效链接（仅支持直链URL/本地路径）" + extraMsg;
                        }
                    }
                }
                // Absolute paths are recorded so the history can locate the results later.
                List<String> resultFileNames = resultFiles.stream()
                        .map(File::getAbsolutePath)
                        .collect(Collectors.toList());
                historyService.setResultFiles(history.getId(), resultFileNames);
                // The history is marked completed before packing. If zipping then throws, the
                // catch below records an error on this same entry.
                historyService.updateHistory(history.getId(), "completed", 100, successMsg);
                packAndComplete(taskId, resultFiles, successMsg, taskOutputPath, taskOutputDir, totalProcessedImageCount[0]);
            } catch (Exception e) {
                // 检查是否是文件锁定异常
                // 允许任意异常类型,检查消息内容
                Object msg = e.getMessage();
                // Falls back to toString when the exception carries no message.
                String errorMsg = msg != null ? msg.toString() : e.toString();
                // Treats a FileSystemException, such as AccessDeniedException, or any message
                // containing a known Chinese or English file-lock phrase as a locked file, and
                // replaces it with a hint to close the spreadsheet.
                if (e instanceof java.nio.file.FileSystemException ||
                    errorMsg.contains("另一个程序正在使用此文件") ||
                    errorMsg.contains("进程无法访问") ||
                    errorMsg.contains("being used") ||
                    errorMsg.contains("另一程序") ||
                    errorMsg.contains("Access is denied") ||
                    errorMsg.contains("拒绝访问") ||
                    errorMsg.contains("EBUSY") ||
                    errorMsg.contains("cannot access") ||
                    errorMsg.contains("The process cannot access") ||
                    errorMsg.contains("被另一个进程") ||
                    errorMsg.contains("文件正在被使用")) {
                    errorMsg = "文件被其他程序占用，请关闭文件后重试（如 WPS、Excel 等）";
                }
                historyService.setError(history.getId(), errorMsg);
                // No result is stored on failure, so getTaskResult stays null and openTaskDir uses
                // its fallbacks.
                taskManager.failTask(taskId, "处理失败", errorMsg);
            } finally {
                // 清理上传的源文件
                for (File sourceFile : sourceFiles) {
                    // Runs on success and on failure. Uploaded sources are always deleted, while
                    // replacement and target copies are deleted only when flagged as temporary.
                    FileUtil.deleteFile(sourceFile);
                }
                // 清理临时文件(替换图片临时文件等)
                if (params.containsKey("replacementFile") && Boolean.TRUE.equals(params.get("replacementFileTemp"))) {
                    FileUtil.deleteFile((File) params.get("replacementFile"));
                }
                if (params.containsKey("targetImageFile") && Boolean.TRUE.equals(params.get("targetImageFileTemp"))) {
                    FileUtil.deleteFile((File) params.get("targetImageFile"));
                }
            }
        });

        return taskId;
    }

    /**
     * Supplies the history operation name and the progress detail text; any unrecognised type gets
     * the generic label.
     */
    private String getTypeDescription(String type) {
        switch (type) {
            case "replace": return "替换图片";
            case "delete": return "删除图片";
            case "convert": return "地址转图片";
            default: return "处理图片";
        }
    }

    /**
     * 打包并完成任务
     */
    private void packAndComplete(String taskId, List<File> resultFiles, String successMsg, String userOutputPath, File taskOutputDir, int imageCount) {
        // Marks 90 percent, the end of the per-file range used in the loop.
        taskManager.updateTaskStatus(taskId, "running", 90, "处理完成...", "共生成 " + resultFiles.size() + " 个文件");

        File zipFile = null;
        // 如果用户指定了输出路径（本地路径），不打包，直接返回成功消息
        if (userOutputPath == null || userOutputPath.trim().isEmpty()) {
            // 如果没有指定输出路径，打包为zip供下载
            taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
            // The zip is written only when no user path was given, and it becomes the downloadable
            // result that getTaskResult returns.
            zipFile = new File(tempDir, "image-result-" + taskId + ".zip");
            FileUtil.zipFiles(resultFiles, zipFile);
            // 存储ZIP文件路径
            taskResultMap.put(taskId, zipFile);
        }

        taskManager.updateTaskStatus(taskId, "running", 100, "处理完成", "");

        // Both outputDir and outputPath hold the same absolute directory, so callers can read
        // either key.
        Map<String, Object> result = new HashMap<>();
        result.put("fileCount", resultFiles.size());
        result.put("imageCount", imageCount); // 添加处理的图片数量
        result.put("outputDir", taskOutputDir.getAbsolutePath());
        result.put("outputPath", taskOutputDir.getAbsolutePath());

        // 存储输出目录映射（用于一键打开功能）
        taskOutputDirMap.put(taskId, taskOutputDir);

        // downloadFile points to the zip when one exists, otherwise to the output directory, or to
        // an empty string when no result files were produced.
        if (zipFile != null) {
            result.put("zipFile", zipFile.getAbsolutePath());
            result.put("downloadFile", zipFile.getAbsolutePath());
        } else {
            // 用户指定了输出路径，下载项指向输出目录
            // 即使结果为0，也要返回输出目录和imageCount
            if (!resultFiles.isEmpty()) {
                result.put("downloadFile", taskOutputDir.getAbsolutePath());
            } else {
                // 结果为0时，downloadFile可以为空，但outputDir和imageCount始终存在
                result.put("downloadFile", "");
            }
        }

        // Completion is reported last, after the maps are filled, so a caller that sees the task
        // complete can already open its directory or fetch its zip.
        taskManager.completeTask(taskId, successMsg, result);
    }

}
