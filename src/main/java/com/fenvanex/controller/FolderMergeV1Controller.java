/*
 * Performs the same folder merge as the /api/excel/folder endpoint while keeping an
 * OperationHistory record in step with the task. The record is created and marked running before
 * submission, updated at the scan step, and finally set to completed with the merged file path or
 * given the error message. A zip is built only when no outputPath is supplied, and downloadFile
 * then points at the zip; otherwise it points at the merged workbook. The response wraps only the
 * task id in Result.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.entity.OperationHistory;
import com.fenvanex.service.OperationHistoryService;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelMergeSplitUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.FolderMergeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/folder")
public class FolderMergeV1Controller {

    @Autowired
    private AsyncTaskManager taskManager;

    @Autowired
    private OperationHistoryService historyService;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * 按文件夹合并Excel
     */
    @PostMapping("/merge")
    public Result<Map<String, String>> mergeByFolder(
            @RequestParam("folderPath") String folderPath,
            @RequestParam("mergeType") String mergeType,
            @RequestParam(value = "includeHeader", defaultValue = "true") boolean includeHeader,
            @RequestParam(value = "outputPath", required = false) String outputPath,
            @RequestParam(value = "outputFileName", required = false) String outputFileName) {

        String taskId = UUID.randomUUID().toString();
        // The history record is created before submission, and the lambda captures its id for
        // every later update.
        OperationHistory history = historyService.createHistory("merge", "按文件夹合并");
        historyService.setSourceFiles(history.getId(), Collections.singletonList(folderPath));
        // This records the caller's outputPath or the base outputDir, not the outputDir/<taskId>
        // subfolder that the task writes to by default.
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        
        taskManager.submitTask(taskId, () -> {
            // 创建临时目录
            File workDirFile = new File(tempDir, taskId);
            if (!workDirFile.exists()) {
                workDirFile.mkdirs();
            }
            
            try {
                // 1. 扫描并合并
                taskManager.updateTaskStatus(taskId, "running", 10, "正在扫描文件夹...", folderPath);
                historyService.updateHistory(history.getId(), "running", 10, "正在扫描文件夹...");
                
                File folder = new File(folderPath);
                // A missing path or a plain file fails the task, with the path in the message,
                // before any scanning starts.
                if (!folder.exists() || !folder.isDirectory()) {
                    throw new IllegalArgumentException("文件夹不存在或不是目录: " + folderPath);
                }
                
                List<File> sourceFiles = FolderMergeUtil.listExcelFiles(folder);
                if (sourceFiles.isEmpty()) {
                    throw new IllegalArgumentException("文件夹内未找到Excel文件");
                }
                
                // Progress at 30, 90 and 95 goes only to taskManager; the history record sees only
                // 0, 10 and the final state.
                taskManager.updateTaskStatus(taskId, "running", 30, "正在合并Excel...", "文件数: " + sourceFiles.size());
                
                String finalFileName = (outputFileName != null && !outputFileName.trim().isEmpty()) ? outputFileName : "merged_" + System.currentTimeMillis() + ".xlsx";
                
                if (!finalFileName.toLowerCase().endsWith(".xlsx")) {
                    finalFileName += ".xlsx";
                }
                
                File taskOutputDir = (outputPath != null && !outputPath.trim().isEmpty()) ? new File(outputPath) : new File(outputDir, taskId);
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }
                
                File mergedFile = FileUtil.resolveOutputFile(taskOutputDir, finalFileName);
                ExcelMergeSplitUtil.mergeExcelFiles(sourceFiles, mergedFile, mergeType, includeHeader);
                taskManager.updateTaskStatus(taskId, "running", 90, "合并完成...", "");
                
                // 2. 打包
                File zipFile = null;
                // Packing happens only for the default per-task directory, and zipDirectory packs
                // taskOutputDir; with a caller-chosen outputPath the workbook stays in place
                // unzipped.
                if (outputPath == null || outputPath.trim().isEmpty()) {
                    taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
                    zipFile = new File(tempDir, "merge-by-folder-" + taskId + ".zip");
                    FileUtil.zipDirectory(taskOutputDir, zipFile);
                }
                
                taskManager.updateTaskStatus(taskId, "running", 100, "处理完成", "");
                
                List<String> resultFileNames = new ArrayList<>();
                resultFileNames.add(mergedFile.getAbsolutePath());
                // The history stores the workbook's absolute path even when a zip was also
                // produced.
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "按文件夹合并完成");
                
                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", 1);
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                if (zipFile != null) {
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                } else {
                    result.put("downloadFile", mergedFile.getAbsolutePath());
                }
                taskManager.completeTask(taskId, "按文件夹合并完成", result);
            } catch (Exception e) {
                // The history receives the error before the task is failed, and both take
                // e.getMessage(), which may be null.
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "按文件夹合并失败", e.getMessage());
            }
        });

        // Only the task id is returned; the outcome is reported through taskManager and the
        // history record.
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }
}
