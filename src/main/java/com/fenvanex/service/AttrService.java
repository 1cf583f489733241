/*
 * Runs batch spreadsheet attribute jobs (clearing or editing metadata, adding or removing password
 * protection, compressing) as background tasks. submitAttrTask saves the uploads on the calling
 * thread and opens an operation history record. It then hands a job to the task manager that
 * writes each file into a per-task output directory, may move the results to a caller-given path,
 * and picks a single file, a directory or a zip as the task's result. That result goes into an
 * in-memory map keyed by task id, which getTaskResult, resolveTaskDir and openTaskDir read later.
 * Progress and errors are reported both to the task manager and to the history record.
 */
package com.fenvanex.service;

import com.fenvanex.entity.OperationHistory;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.AttrUtil;
import com.fenvanex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AttrService {
    
    @Autowired
    private AsyncTaskManager taskManager;
    
    @Autowired
    private OperationHistoryService historyService;
    
    @Value("${excel.file.upload-dir}")
    private String uploadDir;
    
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;
    
    /**
     * Written from the background job and read from request threads, hence a concurrent map; a
     * task has an entry only after it finished successfully.
     */
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();
    
    /**
     * Returns null for unknown, still-running or failed tasks, since only a successful job stores
     * a result.
     */
    public File getTaskResult(String taskId) {
        return taskResultMap.get(taskId);
    }
    
    public String getTaskStatus(String taskId) {
        return taskManager.getTaskStatus(taskId);
    }

    /**
     * A file result (single output or zip) yields its parent, so for a zip this is tempDir; a
     * directory result is returned as is. Otherwise it falls back to outputDir/taskId, which the
     * job creates at its start even if it later fails, and returns null when neither exists.
     */
    public File resolveTaskDir(String taskId) {
        File fileOrDir = taskResultMap.get(taskId);
        if (fileOrDir != null) {
            return fileOrDir.isFile() ? fileOrDir.getParentFile() : fileOrDir;
        }
        File dir = new File(outputDir, taskId);
        if (dir.exists()) {
            return dir;
        }
        return null;
    }

    /**
     * Returns true also when the desktop cannot open folders and nothing is shown; any exception,
     * for example in a headless environment, gives false.
     */
    public boolean openTaskDir(String taskId) {
        try {
            File dir = resolveTaskDir(taskId);
            if (dir == null) {
                return false;
            }
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
                java.awt.Desktop.getDesktop().open(dir);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates the target directory on demand and stores the upload under a sanitized original
     * name, letting FileUtil pick a unique file so earlier uploads with the same name are not
     * overwritten.
     */
    private File saveUploadFile(org.springframework.web.multipart.MultipartFile file, String dir) throws IOException {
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
     * Returns the new task id at once while processing runs asynchronously; uploads are saved
     * first so the job only works with these saved files. If saving fails, the history gets the
     * error and a RuntimeException is thrown before any task is submitted.
     */
    public String submitAttrTask(org.springframework.web.multipart.MultipartFile[] files, String type, Map<String, Object> params) {
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = new ArrayList<>();
        String operationName = getDescription(type);
        // The history record is created before saving so an upload failure can still be recorded
        // on it.
        OperationHistory history = historyService.createHistory("attr", operationName);
        
        try {
            // 保存上传的文件并收集文件名
            for (org.springframework.web.multipart.MultipartFile file : files) {
                sourceFiles.add(saveUploadFile(file, uploadDir));
            }
            
            // 设置源文件列表到历史记录
            List<String> fileNames = sourceFiles.stream()
                    .map(File::getName)
                    .collect(java.util.stream.Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            
            // 设置输出路径（使用前端传递的路径，如果没有则使用默认路径）
            String outputPath = (String) params.get("outputPath");
            // The history shows outputDir when no outputPath parameter was sent.
            historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
            
            // 更新进度
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        } catch (IOException e) {
            historyService.setError(history.getId(), "文件上传失败: " + e.getMessage());
            throw new RuntimeException("文件上传失败", e);
        }
        
        // The job captures sourceFiles, type, params and the history record; everything below runs
        // on the task manager's thread.
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                
                // Each task writes under its own UUID-named folder, so concurrent tasks never
                // share output files.
                File taskOutputDir = new File(outputDir, taskId);
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }
                
                List<File> resultFiles = new ArrayList<>();
                int processedCount = 0;
                long totalOriginalBytes = 0L;
                long totalOutputBytes = 0L;
                
                // 为每个文件独立处理
                for (File sourceFile : sourceFiles) {
                    String originalName = sourceFile.getName();
                    String baseName = FileUtil.getFileNameWithoutExtension(originalName);
                    // For example "report.xls" becomes "report_compressed.xlsx" with compress but
                    // "report_clean.xls" with clearMetadata; a name without extension gets
                    // ".xlsx".
                    String suffix = getSuffixForType(type);
                    String ext = FileUtil.getFileExtension(originalName);
                    if (ext.isEmpty()) ext = "xlsx"; // 默认为xlsx
                    // 压缩时 .xls 输出为 xlsx
                    if ("compress".equals(type) && "xls".equalsIgnoreCase(ext)) {
                        ext = "xlsx";
                    }
                    
                    File outputFile = FileUtil.resolveOutputFile(taskOutputDir, baseName + suffix + "." + ext);
                    
                    // Progress runs from 10 to below 90: with three files the steps are 10,
                    // 10+(int)26.67=36 and 10+(int)53.33=63.
                    taskManager.updateTaskStatus(taskId, "running", 10 + (int)((processedCount / (float)sourceFiles.size()) * 80), "正在处理: " + originalName, getDescription(type));
                    historyService.updateHistory(history.getId(), "running", 10 + (int)((processedCount / (float)sourceFiles.size()) * 80), "正在处理: " + originalName);
                    totalOriginalBytes += sourceFile.length();
                    
                    processFile(sourceFile, outputFile, type, params);
                    
                    // A missing or empty output aborts the whole batch; outputs already produced
                    // stay in the task directory, and the uploads are still removed in the finally
                    // block.
                    if (outputFile.exists() && outputFile.length() != 0) {
                        totalOutputBytes += outputFile.length();
                        resultFiles.add(outputFile);
                        processedCount++;
                    } else {
                        throw new RuntimeException("处理失败，未生成有效输出文件: " + originalName);
                    }
                }
                
                // 处理输出路径：如果指定了输出路径，将结果文件移动到该路径
                String resolvedOutputPath = (String) params.get("outputPath");
                File finalOutputDir = taskOutputDir;
                List<File> finalResultFiles = new ArrayList<>();
                
                if (resolvedOutputPath != null && !resolvedOutputPath.isEmpty()) {
                    File targetDir = new File(resolvedOutputPath);
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    for (File f : resultFiles) {
                        File targetFile;
                        // renameTo is tried first; when it fails, for instance across file
                        // systems, the file is copied and the original deleted. The target name
                        // comes from FileUtil.resolveOutputFile in the target directory.
                        if (!f.renameTo(targetFile = FileUtil.resolveOutputFile(targetDir, f.getName()))) {
                            FileUtils.copyFile(f, targetFile);
                            f.delete();
                        }
                        finalResultFiles.add(targetFile);
                    }
                    finalOutputDir = targetDir;
                } else {
                    // 未指定输出路径时，结果保留在任务输出目录
                    finalResultFiles.addAll(resultFiles);
                }
                
                // 单个文件直接返回；指定输出路径时返回目录；否则打包为 zip
                File resultForMap = null;
                // One result gives that file; several results with an outputPath give the
                // directory; several without one are zipped as attr-result-<taskId>.zip in
                // tempDir.
                if (finalResultFiles.size() == 1) {
                    // 单个文件直接返回
                    resultForMap = finalResultFiles.get(0);
                } else if (resolvedOutputPath != null && !resolvedOutputPath.isEmpty()) {
                    // 如果指定了输出路径，返回目录路径（不打包）
                    resultForMap = finalOutputDir;
                } else {
                    // 默认输出目录下的多个文件打包为 zip 供下载
                    File zipFile = new File(tempDir, "attr-result-" + taskId + ".zip");
                    com.fenvanex.util.FileUtil.zipFiles(finalResultFiles, zipFile);
                    resultForMap = zipFile;
                }
                
                // The result is stored before the task is marked complete, so a client that sees
                // the completed status can already fetch it.
                taskResultMap.put(taskId, resultForMap);
                
                // 保存结果文件路径到历史记录
                List<String> resultFileNames = finalResultFiles.stream()
                        .map(File::getAbsolutePath)
                        .collect(java.util.stream.Collectors.toList());
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "处理完成");
                
                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", finalResultFiles.size());
                result.put("outputDir", finalOutputDir.getAbsolutePath());
                result.put("outputPath", finalOutputDir.getAbsolutePath());
                result.put("originalBytes", totalOriginalBytes);
                result.put("outputBytes", totalOutputBytes);
                if (totalOriginalBytes > 0) {
                    // Example: 1000 input bytes and 600 output bytes give 1 - 0.6 = 0.4; a larger
                    // output gives a negative ratio.
                    double ratio = 1.0d - ((double) totalOutputBytes / (double) totalOriginalBytes);
                    result.put("compressionRatio", ratio);
                } else {
                    result.put("compressionRatio", 0.0d);
                }
                // downloadFile is only set for a file result; a directory result has none.
                if (resultForMap != null && resultForMap.isFile()) {
                    result.put("downloadFile", resultForMap.getAbsolutePath());
                    if (resultForMap.getName().endsWith(".zip")) {
                        result.put("zipFile", resultForMap.getAbsolutePath());
                    }
                }
                
                taskManager.completeTask(taskId, "处理完成", result);
                
            } catch (Exception e) {
                // 将文件占用类错误转换为友好提示
                String errorMsg = e.toString();
                if (e instanceof java.nio.file.FileSystemException || 
                    errorMsg.contains("另一进程") || errorMsg.contains("正在使用") ||
                    errorMsg.contains("being used") || errorMsg.contains("另一程序") || 
                    errorMsg.contains("Access is denied") || errorMsg.contains("拒绝访问") ||
                    errorMsg.contains("EBUSY") || errorMsg.contains("cannot access") ||
                    errorMsg.contains("The process cannot access") || errorMsg.contains("被另一个进程") ||
                    errorMsg.contains("文件正在被使用")) {
                    errorMsg = "文件被其他程序占用，请关闭文件后重试（如 WPS、Excel 等）";
                }
                
                // Failure goes to both the history record and the task manager; no result is
                // stored in taskResultMap.
                historyService.setError(history.getId(), errorMsg);
                taskManager.failTask(taskId, "处理失败", errorMsg);
            } finally {
                // 清理上传文件（输出文件保留）
                for (File f : sourceFiles) {
                    com.fenvanex.util.FileUtil.deleteFile(f);
                }
            }
        });
        
        return taskId;
    }
    
    /**
     * Dispatches on the type string; an unknown type throws IllegalArgumentException, which the
     * job's catch turns into a failed task. The metadata map is cast without checking, so a
     * wrongly shaped parameter fails inside AttrUtil or at the cast.
     */
    private void processFile(File src, File dest, String type, Map<String, Object> params) throws Exception {
        switch (type) {
            case "clearMetadata":
                AttrUtil.clearMetadata(src, dest, params);
                break;
            case "modifyMetadata":
                AttrUtil.modifyMetadata(src, dest, (Map<String, String>) params.get("metadata"));
                break;
            case "addProtection":
                String openPwd = (String) params.get("openPwd");
                String editPwd = (String) params.get("editPwd");
                AttrUtil.addProtection(src, dest, openPwd, editPwd);
                break;
            case "removeProtection":
                // The openPwd parameter is reused here as the file's current password.
                String currentOpenPwd = (String) params.get("openPwd"); // For removal, need current password
                AttrUtil.removeProtection(src, dest, currentOpenPwd);
                break;
            case "compress":
                // 从参数中读取压缩质量和是否压缩图片
                float quality = Float.parseFloat(params.getOrDefault("quality", "0.8").toString());
                // 如果quality大于1，说明可能是百分比形式（如80），需要转换为0-1范围
                if (quality > 1.0f) {
                    quality = quality / 100.0f;
                }
                // 确保quality在0.1-1范围内
                quality = Math.max(0.1f, Math.min(quality, 1.0f));
                
                // Defaults to true; any text other than "true" in any letter case counts as false.
                boolean compressImages = Boolean.parseBoolean(params.getOrDefault("compressImages", "true").toString());
                AttrUtil.compress(src, dest, quality, compressImages);
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }
    
    /**
     * The suffix goes between the base name and the extension; unknown types get "_processed".
     */
    private String getSuffixForType(String type) {
        switch (type) {
            case "clearMetadata": return "_clean";
            case "modifyMetadata": return "_meta";
            case "addProtection": return "_protected";
            case "removeProtection": return "_unprotected";
            case "compress": return "_compressed";
            default: return "_processed";
        }
    }
    
    /**
     * Used for the history operation name and the status detail; unknown types fall back to a
     * generic label.
     */
    private String getDescription(String type) {
        switch (type) {
            case "clearMetadata": return "清空元数据";
            case "modifyMetadata": return "修改元数据";
            case "addProtection": return "添加保护";
            case "removeProtection": return "移除保护";
            case "compress": return "优化压缩";
            default: return "处理中";
        }
    }
    
    /**
     * Zips the given files into tempDir at 90 percent progress, stores the zip as the task result
     * and completes the task with its path as both zipFile and downloadFile, and with its parent
     * folder as outputPath.
     */
    private void packAndComplete(String taskId, List<File> resultFiles, String successMsg) {
        taskManager.updateTaskStatus(taskId, "running", 90, "处理完成，正在打包...", "共生成 " + resultFiles.size() + " 个文件");
        
        File zipFile = new File(tempDir, "attr-result-" + taskId + ".zip");
        FileUtil.zipFiles(resultFiles, zipFile);
        taskResultMap.put(taskId, zipFile);
        
        Map<String, Object> result = new HashMap<>();
        result.put("fileCount", resultFiles.size());
        result.put("zipFile", zipFile.getAbsolutePath());
        result.put("downloadFile", zipFile.getAbsolutePath());
        result.put("outputPath", zipFile.getParentFile() != null ? zipFile.getParentFile().getAbsolutePath() : new File(tempDir).getAbsolutePath());
        
        taskManager.completeTask(taskId, successMsg, result);
    }
}
