/*
 * Accepts uploaded workbooks, removes their VBA projects on a background task and keeps the zipped
 * result for download. submitDeleteMacroTask saves the uploads on the caller's thread. It then
 * submits a closure to AsyncTaskManager that writes a cleaned copy of each file, reports progress
 * through updateTaskStatus and ends with completeTask or failTask. With no output path, the copies
 * are zipped into tempDir and the zip is recorded in taskResultMap, where getTaskResult looks it
 * up by task id. The saved uploads are deleted when the closure ends, whatever its outcome.
 */
package com.fenvanex.service;

import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ContentProcessUtil;
import com.fenvanex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 宏处理服务
 */
@Service
public class MacroService {

    @Autowired
    private AsyncTaskManager taskManager;

    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * Task threads write this map and request threads read it. Only zip results are stored here,
     * and this class never removes an entry.
     */
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    /**
     * Returns null while the task is still running, after a failure, or when an explicit
     * outputPath was given, because only the zip branch stores an entry.
     */
    public File getTaskResult(String taskId) {
        return taskResultMap.get(taskId);
    }

    /**
     * 保存上传的文件
     */
    private File saveUploadFile(MultipartFile file, String dir) throws IOException {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        File dest = FileUtil.resolveUniqueFile(new File(dirFile, original));
        file.transferTo(dest);
        return dest;
    }

    /**
     * 删除宏任务
     */
    public String submitDeleteMacroTask(MultipartFile[] files, Map<String, Object> params) {
        // The uploads are saved before the task is submitted. An IOException therefore reaches the
        // caller as a RuntimeException, and no task is created.
        String taskId = UUID.randomUUID().toString();

        // 保存上传的文件
        List<File> sourceFiles = new ArrayList<>();
        try {
            for (MultipartFile file : files) {
                File savedFile = saveUploadFile(file, uploadDir);
                sourceFiles.add(savedFile);
            }
        } catch (IOException e) {
            throw new RuntimeException("文件上传失败", e);
        }

        // 提取参数
        boolean overwrite = Boolean.parseBoolean(String.valueOf(params.getOrDefault("overwrite", "false")));
        String outputPath = String.valueOf(params.getOrDefault("outputPath", ""));

        // 提交到异步任务
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", 
                    "开始处理 " + sourceFiles.size() + " 个文件");

                // 使用指定的输出路径或创建默认的输出目录
                File taskOutputDir;
                if (outputPath != null && !outputPath.trim().isEmpty()) {
                    taskOutputDir = new File(outputPath);
                } else {
                    taskOutputDir = new File(outputDir, taskId);
                }
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }

                List<File> resultFiles = new ArrayList<>();
                int processedCount = 0;

                // 处理每个文件
                for (File sourceFile : sourceFiles) {
                    String originalName = sourceFile.getName();

                    // Progress spreads the loop over the range 10 to 90. With 3 files the steps
                    // report 10, 36 and 63 after int truncation. An empty upload never enters the
                    // loop, so the division by size never runs.
                    taskManager.updateTaskStatus(taskId, "running", 
                        10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                        "正在处理: " + originalName, 
                        "删除宏");

                    // 确定输出文件路径
                    File outFile;
                    // With overwrite the copy keeps the original name. Otherwise it is named base
                    // + "_no_macros." + ext. In both cases FileUtil.resolveOutputFile picks the
                    // final path in the output directory.
                    if (overwrite) {
                        outFile = FileUtil.resolveOutputFile(taskOutputDir, originalName);
                    } else {
                        String baseName = FileUtil.getFileNameWithoutExtension(originalName);
                        String ext = FileUtil.getFileExtension(originalName);
                        outFile = FileUtil.resolveOutputFile(taskOutputDir, baseName + "_no_macros." + ext);
                    }

                    // 删除宏
                    deleteVbaProject(sourceFile, outFile);
                    resultFiles.add(outFile);

                    processedCount++;
                }

                File zipFile = null;
                // 如果用户没有指定输出路径，创建 ZIP 包供下载
                if (outputPath == null || outputPath.trim().isEmpty()) {
                    taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
                    zipFile = new File(tempDir, "delete-macro-result-" + taskId + ".zip");
                    FileUtil.zipFiles(resultFiles, zipFile);
                    taskResultMap.put(taskId, zipFile);
                }

                taskManager.updateTaskStatus(taskId, "running", 100, "处理完成", "");

                // outputDir and outputPath hold the same path. downloadFile is the zip when one
                // was built, and the output directory otherwise.
                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", resultFiles.size());
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                // 如果有 ZIP 文件，返回 ZIP 的路径；否则返回输出目录
                if (zipFile != null) {
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                } else {
                    result.put("downloadFile", taskOutputDir.getAbsolutePath());
                }

                taskManager.completeTask(taskId, "删除宏完成", result);

            } catch (Exception e) {
                // A FileSystemException, or a message that matches common locked-file texts, is
                // replaced by one message asking the user to close the file. Other errors are
                // reported with their toString.
                String errorMsg = e.toString();
                // 检测文件被占用异常
                if (e instanceof FileSystemException ||
                    errorMsg.contains("另一进程") ||
                    errorMsg.contains("正在使用") ||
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
                taskManager.failTask(taskId, "处理失败", errorMsg);
            } finally {
                // 清理源文件
                for (File f : sourceFiles) {
                    FileUtil.deleteFile(f);
                }
            }
        });

        return taskId;
    }

    /**
     * 删除 VBA 工程（宏）
     */
    private void deleteVbaProject(File sourceFile, File outFile) throws IOException {
        ContentProcessUtil.removeVbaProject(sourceFile, outFile);
    }
}
