/*
 * Accepts uploaded workbooks, saves them to the upload directory, and runs either add-protection
 * or remove-protection as a background task whose random ID is returned at once. Inside the task
 * each file is handled in its own try, so one failure is logged and collected while the rest
 * continue. The task fails only when no file yields a non-empty output. Progress goes through
 * AsyncTaskManager from 10 to 90 percent. Successful outputs are zipped into the temp directory,
 * and the zip path is stored in the task result and in an in-memory map. Stored uploads are
 * deleted in the finally block on every outcome.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelProtectionUtil;
import com.fenvanex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Excel 文件保护/解除保护接口
 */
@RestController
@RequestMapping("/protection")
public class ExcelProtectionController {

    /**
     * Runs submitted tasks and holds each task's status, progress text and final result under its
     * task ID.
     */
    @Autowired
    private AsyncTaskManager taskManager;

    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Root for per-task output folders, and the base that any client-supplied outputPath must stay
     * inside.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    // 存储任务 ID 和对应的结果文件映射
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    /**
     * Excel 处理接口 (保护/解除)
     * @param files 上传的文件列表
     * @param operationType 操作类型: "add" (保护), 其他值 (解除)
     * @param openPassword 打开密码 (用于添加保护或解除保护校验)
     * @param readOnlyPassword 修改密码/只读密码 (仅添加保护时使用)
     * @param editPassword 限制编辑密码 (仅添加保护时使用)
     * @param restrictionType 限制类型 (仅添加保护时使用)
     * @param outputPath 自定义输出路径
     * @return 任务结果
     */
    @PostMapping("/process")
    public Result<Map<String, String>> process(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("operationType") String operationType,
            @RequestParam(value = "openPassword", required = false) String openPassword,
            @RequestParam(value = "readOnlyPassword", required = false) String readOnlyPassword,
            @RequestParam(value = "editPassword", required = false) String editPassword,
            @RequestParam(value = "restrictionType", required = false) String restrictionType,
            @RequestParam(value = "outputPath", required = false) String outputPath) throws IOException {
        
        // The ID is created before any file is saved because it keys the task, the zip name and
        // the default output folder.
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = new ArrayList<>();
        
        // 预存文件
        File uploadDirFile = new File(uploadDir);
        if (!uploadDirFile.exists()) {
            uploadDirFile.mkdirs();
        }

        // Uploads are written to disk on the request thread, before submission, so the background
        // task only ever reads the stored copies.
        for (MultipartFile file : files) {
            String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
            File dest = FileUtil.resolveUniqueFile(new File(uploadDirFile, original));
            file.transferTo(dest);
            sourceFiles.add(dest);
        }

        // The lambda captures the request parameters and the stored file list and runs later,
        // after this method has returned.
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在准备文件...", "开始处理 " + files.length + " 个文件");
                
                File taskOutputDir;
                // A null or blank outputPath falls back to outputDir/taskId; a given path is
                // resolved relative to outputDir and checked to stay under it.
                if (outputPath != null && !outputPath.trim().isEmpty()) {
                    taskOutputDir = resolveUnderOutputDir(outputPath);
                } else {
                    taskOutputDir = new File(outputDir, taskId);
                }
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }

                int processedCount = 0;
                int successCount = 0;
                java.util.List<String> errors = new java.util.ArrayList<>();
                List<File> resultFiles = new ArrayList<>();

                for (File sourceFile : sourceFiles) {
                    String statusMsg = "正在处理: " + sourceFile.getName();
                    // The float cast avoids integer division, which would give 0 until the end.
                    // With 4 files the second file shows 10 + (int)(0.25 * 80) = 30.
                    taskManager.updateTaskStatus(taskId, "running", 10 + (int)((float)processedCount / sourceFiles.size() * 80), statusMsg, "已完成: " + processedCount + "/" + sourceFiles.size());
                    
                    try {
                        File destFile = FileUtil.resolveOutputFile(taskOutputDir, sourceFile.getName());
                        
                        if ("add".equals(operationType)) {
                            // The check runs per file, so with no password every file records the
                            // same error and the task then fails with all those messages joined.
                            if ((openPassword == null || openPassword.isBlank())
                                    && (readOnlyPassword == null || readOnlyPassword.isBlank())
                                    && (editPassword == null || editPassword.isBlank())) {
                                throw new IllegalArgumentException("请至少填写一种保护密码");
                            }
                            ExcelProtectionUtil.protectExcel(sourceFile, destFile, openPassword, readOnlyPassword, editPassword, restrictionType);
                        } else {
                            // Any operationType other than "add", including null, removes
                            // protection, and only the open password is passed.
                            ExcelProtectionUtil.unprotectExcel(sourceFile, destFile, openPassword);
                        }

                        // A missing or zero-length output counts as a failure even when the
                        // utility returned without throwing.
                        if (!destFile.exists() || destFile.length() == 0) {
                            throw new IllegalStateException("未生成有效输出文件");
                        }

                        resultFiles.add(destFile);
                        successCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.err.println("Failed to process " + sourceFile.getName() + ": " + e.getMessage());
                        errors.add(sourceFile.getName() + ": " + e.getMessage());
                    }
                    
                    processedCount++;
                }

                // 只有成功处理的文件才会出现在结果中
                if (successCount == 0) {
                    // Errors can be empty here only when no files were uploaded; otherwise every
                    // file's message is joined with a full-width semicolon.
                    String detail = errors.isEmpty() ? "未生成任何保护结果文件" : String.join("；", errors);
                    throw new RuntimeException(detail);
                }

                taskManager.updateTaskStatus(taskId, "running", 90, "处理完成，正在打包...", "成功处理 " + successCount + " 个文件");

                // 打包所有结果
                File zipFile = new File(tempDir, "protection-" + taskId + ".zip");
                // Only this run's successful outputs are zipped, not the whole folder, so other
                // files already in a shared custom output path are left out.
                FileUtil.zipFiles(resultFiles, zipFile);
                taskResultMap.put(taskId, zipFile);

                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", resultFiles.size());
                result.put("successCount", successCount);
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                result.put("zipFile", zipFile.getAbsolutePath());
                // zipFile and downloadFile carry the same absolute path.
                result.put("downloadFile", zipFile.getAbsolutePath());

                taskManager.completeTask(taskId, "Excel 保护处理完成", result);

            } catch (Exception e) {
                // For the all-failed case the message passed here is the joined per-file error
                // text.
                taskManager.failTask(taskId, "处理失败", e.getMessage());
            } finally {
                // 清理上传的临时文件
                for (File f : sourceFiles) {
                    // Runs after success or failure; outputs and the zip are kept.
                    FileUtil.deleteFile(f);
                }
            }
        });

        // Returns before any processing is done; the client follows the task by this ID.
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * Both paths are made absolute and normalized so ".." segments collapse before the prefix
     * test. Path.startsWith compares whole name elements. With outputDir /data/out, "a/b" gives
     * /data/out/a/b and is accepted, while "../x" gives /data/x and is rejected. An absolute
     * argument replaces the base and passes only if it lies under it.
     */
    private File resolveUnderOutputDir(String path) throws IOException {
        Path base = Paths.get(outputDir).toAbsolutePath().normalize();
        Path target = base.resolve(path).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IOException("输出路径无效: " + path);
        }
        return target.toFile();
    }

}
