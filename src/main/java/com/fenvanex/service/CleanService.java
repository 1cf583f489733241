/*
 * Runs three Excel cleanup jobs (remove duplicate rows, strip formulas, remove blank rows) as
 * background tasks. Each submit method saves the uploads to the upload directory and opens a
 * history record, then hands a lambda to the task manager. The lambda writes one output file per
 * source, reports progress to both the task manager and the history record, and always deletes the
 * saved uploads at the end. On success, packAndComplete stores the result files in taskResultMap,
 * which getTaskResultFiles and openTaskDir later read by task ID.
 */
package com.fenvanex.service;

import com.fenvanex.entity.OperationHistory;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.CleanUtil;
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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据清理服务
 * 提供删除重复行、删除公式、删除空白行功能
 * 
 */
@Service
public class CleanService {
    
    private static final Logger logger = LoggerFactory.getLogger(CleanService.class);
    
    /**
     * Runs the submitted lambdas and keeps per-task status, progress and the final result map that
     * callers poll.
     */
    @Autowired
    private AsyncTaskManager taskManager;
    
    /**
     * Keeps a persistent record of each job (source names, output path, progress, result paths or
     * error) alongside the in-memory task state.
     */
    @Autowired
    private OperationHistoryService historyService;
    
    /**
     * Directory where uploads are saved before processing; every file saved here is deleted when
     * its task finishes.
     */
    @Value("${excel.file.upload-dir}")
    private String uploadDir;
    
    @Value("${excel.file.temp-dir}")
    private String tempDir;
    
    /**
     * Default output directory, used whenever the caller passes a null or blank output path.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    
    // 任务ID -> 结果文件列表的映射
    private final Map<String, List<File>> taskResultMap = new ConcurrentHashMap<>();
    // 任务ID -> 历史记录ID的映射
    private final Map<String, String> taskHistoryMap = new ConcurrentHashMap<>();

    
    /**
     * Returns null for an unknown task ID, and also for a task that is still running or has
     * failed, because only packAndComplete fills taskResultMap.
     */
    public List<File> getTaskResultFiles(String taskId) {
        return taskResultMap.get(taskId);
    }

    
    /**
     * Status is held by the task manager, not by this service, so it exists from submission
     * onward.
     */
    public String getTaskStatus(String taskId) {
        return taskManager.getTaskStatus(taskId);
    }
    
    /**
     * 打开结果目录
     */
    public void openTaskDir(String taskId) {
        try {
            // Starts from the default output directory so there is always a directory to open,
            // even for an unknown or failed task.
            File dir = new File(outputDir);
            List<File> files = taskResultMap.get(taskId);
            // Prefers the folder holding the first result file, which is the custom output path if
            // one was given; a missing or deleted folder falls back to the default.
            if (files != null && !files.isEmpty()) {
                File parent = files.get(0).getParentFile();
                if (parent != null && parent.exists()) {
                    dir = parent;
                }
            }
            FileUtil.openInFileManager(dir);
        } catch (java.io.IOException e) {
            // Only the message of the IOException is kept; its cause is not chained.
            throw new RuntimeException("无法打开目录: " + e.getMessage());
        }
    }
    
    /**
     * Saves one upload into dir under a cleaned name, creating dir first if needed.
     */
    private File saveUploadFile(MultipartFile file, String dir) throws IOException {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // The client-supplied filename is passed through the sanitizer before it is used to build
        // a path inside dir.
        String original = com.fenvanex.util.FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        // Picks a name that does not collide with an existing file, so two uploads with the same
        // name do not overwrite each other.
        File dest = com.fenvanex.util.FileUtil.resolveUniqueFile(new File(dirFile, original));
        file.transferTo(dest);
        return dest;
    }
    
    /**
     * 提交删除重复行任务
     * 
     * @param outputPath 用户指定的输出路径，null或空则使用默认输出目录
     */
    public String submitDuplicateRemovalTask(MultipartFile[] files, List<Integer> compareColIndices, 
                                             boolean keepFirst, String outputPath) {
        // The random UUID is the key shared by the task manager, taskResultMap and taskHistoryMap.
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = new ArrayList<>();
        
        // 创建历史记录
        OperationHistory history = historyService.createHistory("clean", "删除重复行");
        // The history record is created before any upload is saved, so an upload failure below can
        // still be logged against it.
        taskHistoryMap.put(taskId, history.getId());
        
        // 保存上传的文件
        try {
            // Uploads are saved one by one on the caller's thread; if any save throws, the task is
            // never submitted and the caller gets the RuntimeException.
            for (MultipartFile file : files) {
                sourceFiles.add(saveUploadFile(file, uploadDir));
            }
            List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            // Only null is replaced by the default directory here; a blank path is stored as
            // given.
            historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        } catch (IOException e) {
            historyService.setError(history.getId(), "文件上传失败: " + e.getMessage());
            throw new RuntimeException("文件上传失败", e);
        }
        
        // Everything inside the lambda runs later on the task manager's side, after this method
        // has already returned the task ID.
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", 
                    "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                
                // A null or whitespace-only outputPath selects the default directory; the
                // directory is created if absent.
                File taskOutputDir = (outputPath != null && !outputPath.trim().isEmpty()) ? new File(outputPath) : new File(outputDir);
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }
                
                List<File> resultFiles = new ArrayList<>();
                int processedCount = 0;
                
                // With zero source files the loop body never runs, so the division by
                // sourceFiles.size() is never reached and an empty result list goes to
                // packAndComplete.
                for (File sourceFile : sourceFiles) {
                    String originalName = sourceFile.getName();
                    String baseName = com.fenvanex.util.FileUtil.getFileNameWithoutExtension(originalName);
                    String ext = com.fenvanex.util.FileUtil.getFileExtension(originalName);
                    // A name without an extension gets xlsx, so the output always has one.
                    if (ext.isEmpty()) ext = "xlsx";
                    // Output name is the base name plus a _clean suffix, and the util resolves it
                    // inside the output directory.
                    File outputFile = com.fenvanex.util.FileUtil.resolveOutputFile(taskOutputDir, baseName + "_clean." + ext);
                    
                    // Progress moves from 10 to 90 across the files: with 4 files, the second file
                    // (processedCount 1) reports 10 + (int)(0.25 × 80) = 30 and the last reports
                    // 70; packAndComplete then reports 90 and 100.
                    taskManager.updateTaskStatus(taskId, "running", 
                        10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                        "正在去重: " + originalName, 
                        keepFirst ? "保留首行" : "保留尾行");
                    historyService.updateHistory(history.getId(), "running", 
                        10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                        "正在去重: " + originalName);
                    
                    // compareColIndices and keepFirst are passed through unchanged; which rows
                    // count as duplicates is decided inside CleanUtil.
                    CleanUtil.removeDuplicates(sourceFile, outputFile, compareColIndices, keepFirst);
                    
                    resultFiles.add(outputFile);
                    processedCount++;
                }
                
                // 记录结果文件
                List<String> resultFileNames = resultFiles.stream()
                    .map(File::getAbsolutePath)
                    .collect(Collectors.toList());
                // Absolute paths go into history, while the result map built in packAndComplete
                // holds only bare names.
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "去重完成");
                
                // The history record is marked completed before the task itself is, so a poller
                // may briefly see history at 100 while the task is still at 90.
                packAndComplete(taskId, resultFiles, "去重完成", outputPath, taskOutputDir);
            } catch (Exception e) {
                // toString() gives the exception class name plus its message, so the checks below
                // match text in either part.
                String errorMsg = e.toString();
                // 文件被占用时给出友好提示
                if (e instanceof FileSystemException || errorMsg.contains("另一进程")
                        || errorMsg.contains("正在使用") || errorMsg.contains("being used")
                        || errorMsg.contains("另一程序") || errorMsg.contains("Access is denied")
                        || errorMsg.contains("拒绝访问") || errorMsg.contains("EBUSY")
                        || errorMsg.contains("cannot access") || errorMsg.contains("The process cannot access")
                        || errorMsg.contains("被另一个进程")
                        || errorMsg.contains("文件正在被使用")) {
                    errorMsg = "文件被其他程序占用，请关闭文件后重试（如 WPS、Excel 等）";
                }
                // The failure is written to both the history record and the task manager so the
                // two stay in step.
                historyService.setError(history.getId(), errorMsg);
                taskManager.failTask(taskId, "去重失败", errorMsg);
            } finally {
                // Runs on success and failure alike, so the saved uploads in uploadDir never
                // outlive their task; the output files are kept.
                for (File f : sourceFiles) {
                    com.fenvanex.util.FileUtil.deleteFile(f);
                }
            }
        });
        
        return taskId;
    }
    
    /**
     * 提交删除公式任务
     * 
     * @param outputPath 用户指定的输出路径，null或空则使用默认输出目录
     */
    public String submitFormulaRemovalTask(MultipartFile[] files, String outputPath) {
        // Same upload, history and progress flow as the duplicate-removal task, with formula
        // stripping as the per-file step.
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = new ArrayList<>();
        
        // 创建历史记录
        OperationHistory history = historyService.createHistory("clean", "删除公式");
        taskHistoryMap.put(taskId, history.getId());
        
        // 保存上传的文件
        try {
            for (MultipartFile file : files) {
                sourceFiles.add(saveUploadFile(file, uploadDir));
            }
            List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        } catch (IOException e) {
            historyService.setError(history.getId(), "文件上传失败: " + e.getMessage());
            throw new RuntimeException("文件上传失败", e);
        }
        
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", 
                    "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                
                File taskOutputDir = (outputPath != null && !outputPath.trim().isEmpty()) ? new File(outputPath) : new File(outputDir);
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }
                
                List<File> resultFiles = new ArrayList<>();
                int processedCount = 0;
                
                for (File sourceFile : sourceFiles) {
                    String originalName = sourceFile.getName();
                    String baseName = com.fenvanex.util.FileUtil.getFileNameWithoutExtension(originalName);
                    String ext = com.fenvanex.util.FileUtil.getFileExtension(originalName);
                    if (ext.isEmpty()) ext = "xlsx";
                    // Outputs use a _no_formula suffix and keep the source extension, defaulting
                    // to xlsx.
                    File outputFile = com.fenvanex.util.FileUtil.resolveOutputFile(taskOutputDir, baseName + "_no_formula." + ext);
                    
                    taskManager.updateTaskStatus(taskId, "running", 
                        10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                        "正在清除公式: " + originalName, 
                        "保留计算结果");
                    historyService.updateHistory(history.getId(), "running", 
                        10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                        "正在清除公式: " + originalName);
                    
                    // Each source file is read and its output written by CleanUtil; the status
                    // text says the computed values are kept in place of the formulas.
                    CleanUtil.removeFormulas(sourceFile, outputFile);
                    
                    resultFiles.add(outputFile);
                    processedCount++;
                }
                
                // 记录结果文件
                List<String> resultFileNames = resultFiles.stream()
                    .map(File::getAbsolutePath)
                    .collect(Collectors.toList());
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "清除公式完成");
                
                packAndComplete(taskId, resultFiles, "清除公式完成", outputPath, taskOutputDir);
            } catch (Exception e) {
                // Uses the same file-in-use mapping as the other two tasks.
                String errorMsg = e.toString();
                // 文件被占用时给出友好提示
                if (e instanceof FileSystemException || errorMsg.contains("另一进程")
                        || errorMsg.contains("正在使用") || errorMsg.contains("being used")
                        || errorMsg.contains("另一程序") || errorMsg.contains("Access is denied")
                        || errorMsg.contains("拒绝访问") || errorMsg.contains("EBUSY")
                        || errorMsg.contains("cannot access") || errorMsg.contains("The process cannot access")
                        || errorMsg.contains("被另一个进程")
                        || errorMsg.contains("文件正在被使用")) {
                    errorMsg = "文件被其他程序占用，请关闭文件后重试（如 WPS、Excel 等）";
                }
                historyService.setError(history.getId(), errorMsg);
                taskManager.failTask(taskId, "清除公式失败", errorMsg);
            } finally {
                for (File f : sourceFiles) {
                    com.fenvanex.util.FileUtil.deleteFile(f);
                }
            }
        });
        
        return taskId;
    }
    
    /**
     * 提交清理空白行任务
     */
    public String submitBlankRemovalTask(MultipartFile[] files, 
                                         boolean keepHeader, 
                                         boolean deleteEmptyCols, 
                                         boolean deleteEmptySheets,
                                         String outputPath) {
        // Same flow as the other two tasks, passing the three blank-removal flags through to
        // CleanUtil.
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = new ArrayList<>();
        
        // 创建历史记录
        OperationHistory history = historyService.createHistory("clean", "删除空白行");
        taskHistoryMap.put(taskId, history.getId());
        
        // 保存上传的文件
        try {
            for (MultipartFile file : files) {
                sourceFiles.add(saveUploadFile(file, uploadDir));
            }
            List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        } catch (IOException e) {
            historyService.setError(history.getId(), "文件上传失败: " + e.getMessage());
            throw new RuntimeException("文件上传失败", e);
        }
        
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", 
                    "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                
                File taskOutputDir = (outputPath != null && !outputPath.trim().isEmpty()) ? new File(outputPath) : new File(outputDir);
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }
                
                List<File> resultFiles = new ArrayList<>();
                int processedCount = 0;
                
                for (File sourceFile : sourceFiles) {
                    String originalName = sourceFile.getName();
                    String baseName = com.fenvanex.util.FileUtil.getFileNameWithoutExtension(originalName);
                    // Unlike the other two tasks, the source extension is dropped: the output is
                    // always named with a .xlsx extension whatever the input type was.
                    File outputFile = com.fenvanex.util.FileUtil.resolveOutputFile(taskOutputDir, baseName + "_clean.xlsx");
                    
                    taskManager.updateTaskStatus(taskId, "running", 
                        10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                        "正在清理: " + originalName, 
                        "正在删除空白行...");
                    historyService.updateHistory(history.getId(), "running", 
                        10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                        "正在清理: " + originalName);
                    
                    // keepHeader, deleteEmptyCols and deleteEmptySheets are passed unchanged; what
                    // counts as blank is decided inside CleanUtil.
                    CleanUtil.removeBlankRows(sourceFile, outputFile, keepHeader, deleteEmptyCols, deleteEmptySheets);
                    
                    resultFiles.add(outputFile);
                    processedCount++;
                }
                
                // 记录结果文件
                List<String> resultFileNames = resultFiles.stream()
                    .map(File::getAbsolutePath)
                    .collect(Collectors.toList());
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "空白行清理完成");
                
                packAndComplete(taskId, resultFiles, "空白行清理完成", outputPath, taskOutputDir);
            } catch (Exception e) {
                String errorMsg = e.toString();
                // 文件被占用时给出友好提示
                if (e instanceof FileSystemException || errorMsg.contains("另一进程")
                        || errorMsg.contains("正在使用") || errorMsg.contains("being used")
                        || errorMsg.contains("另一程序") || errorMsg.contains("Access is denied")
                        || errorMsg.contains("拒绝访问") || errorMsg.contains("EBUSY")
                        || errorMsg.contains("cannot access") || errorMsg.contains("The process cannot access")
                        || errorMsg.contains("被另一个进程")
                        || errorMsg.contains("文件正在被使用")) {
                    errorMsg = "文件被其他程序占用，请关闭文件后重试（如 WPS、Excel 等）";
                }
                historyService.setError(history.getId(), errorMsg);
                taskManager.failTask(taskId, "清理失败", errorMsg);
            } finally {
                for (File f : sourceFiles) {
                    com.fenvanex.util.FileUtil.deleteFile(f);
                }
            }
        });
        
        return taskId;
    }

    
    /**
     * 公共打包和完成逻辑
     */
    private void packAndComplete(String taskId, List<File> resultFiles, String successMsg, String userOutputPath, File taskOutputDir) {
        // Marks 90 percent once every file has been written, just before the result map is built.
        taskManager.updateTaskStatus(taskId, "running", 90, "处理完成", 
            "共生成 " + resultFiles.size() + " 个文件");
        
        List<String> fileNames = new ArrayList<>();
        for (File f : resultFiles) {
            // Null entries are skipped for the name list but still counted in fileCount, which
            // uses resultFiles.size().
            if (f == null) continue;
            fileNames.add(f.getName());
        }
        // Stored here and nowhere else, which is why getTaskResultFiles and openTaskDir only see
        // files of completed tasks.
        taskResultMap.put(taskId, resultFiles);
        
        // 构建结果信息
        Map<String, Object> result = new HashMap<>();
        result.put("fileCount", resultFiles.size());
        // outputDir and outputPath hold the same absolute path; both keys are filled so either can
        // be read by whoever consumes the result.
        result.put("outputDir", taskOutputDir.getAbsolutePath());
        result.put("outputPath", taskOutputDir.getAbsolutePath());
        result.put("resultFiles", fileNames);
        
        
        // 直接完成任务
        taskManager.updateTaskStatus(taskId, "running", 100, "处理完成", "");
        // completeTask receives the result map (file count, directory and bare file names) that is
        // handed back to whoever polls the task.
        taskManager.completeTask(taskId, successMsg, result);
    }
}
