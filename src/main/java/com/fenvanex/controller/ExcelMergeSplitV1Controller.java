/*
 * Runs Excel merges and splits as asynchronous tasks and also keeps an OperationHistory record for
 * each request through OperationHistoryService. Each POST saves uploads into tempDir/<taskId> and
 * records the source names before submitting. The lambda then reports each stage twice: to
 * AsyncTaskManager for live progress and to the history record. It passes result paths in the
 * task's completion data, since this class keeps no state between requests. Results go to a
 * directory from FileUtil.resolveTaskOutputDir, and a zip is built only when no outputPath is
 * given.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.entity.OperationHistory;
import com.fenvanex.service.OperationHistoryService;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelMergeSplitUtil;
import com.fenvanex.util.FileUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Excel合并拆分V1控制器
 * 使用异步任务管理器和历史记录
 */
@RestController
@RequestMapping("/api/v1/excel")
public class ExcelMergeSplitV1Controller {

    @Autowired
    private AsyncTaskManager taskManager;

    @Autowired
    private OperationHistoryService historyService;

    /**
     * Holds per-task work folders containing the uploads and, when one is built, the zip.
     */
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Default output root; it is passed to resolveTaskOutputDir together with the request path,
     * and it is stored in history when outputPath is null.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * 合并Excel文件（异步版本）
     */
    @PostMapping("/mergeAsync")
    public Result<Map<String, String>> mergeExcelAsync(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("mergeType") String mergeType,
            @RequestParam(value = "includeHeader", defaultValue = "true") boolean includeHeader,
            @RequestParam(value = "outputPath", required = false) String outputPath,
            @RequestParam(value = "outputFileName", required = false) String outputFileName,
            @RequestParam(value = "outputFormat", defaultValue = "xlsx") String outputFormat,
            @RequestParam(value = "openAfterMerge", defaultValue = "false") boolean openAfterMerge) {

        String taskId = UUID.randomUUID().toString();

        // 创建临时工作目录
        File workDir = new File(tempDir, taskId);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        // 保存上传的文件
        List<File> sourceFiles = new ArrayList<>();
        // The history record is created before the uploads are saved, so an upload failure can
        // still be recorded against it.
        OperationHistory history = historyService.createHistory("excel", "Excel合并");
        try {
            for (MultipartFile file : files) {
                String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
                File dest = FileUtil.resolveUniqueFile(new File(workDir, original));
                file.transferTo(dest);
                sourceFiles.add(dest);
            }

            // 记录源文件信息
            List<String> fileNames = sourceFiles.stream()
                    .map(File::getName)
                    .collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            // This output path is provisional, because the lambda replaces it with the resolved
            // task directory. Only null falls back to outputDir here, so a blank path is stored as
            // given.
            historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

        } catch (IOException e) {
            // On IOException no task is submitted, so the client gets 500 and no taskId, while
            // files already saved stay in workDir.
            historyService.setError(history.getId(), "文件上传失败: " + e.getMessage());
            return Result.error(500, "文件上传失败: " + e.getMessage());
        }

        // 提交异步任务
        taskManager.submitTask(taskId, () -> {
            try {
                // Progress steps are 10 preparing, 30 merging, 90 done, 95 packaging when a zip is
                // made, then completion. History mirrors them up to 30 and then jumps to
                // completed.
                taskManager.updateTaskStatus(taskId, "running", 10, "正在准备合并...", "合并类型: " + mergeType);
                historyService.updateHistory(history.getId(), "running", 10, "正在准备合并...");

                // Example: a null outputFileName with outputFormat "xls" gives
                // merged_<millis>.xls, and "data.XLS" with format "xls" is kept because only the
                // name is lowercased. The format changes only the extension, as mergeExcelFiles
                // receives no format argument.
                String finalFileName = (outputFileName != null && !outputFileName.isEmpty())
                        ? outputFileName
                        : "merged_" + System.currentTimeMillis();
                if (!finalFileName.toLowerCase().endsWith("." + outputFormat)) {
                    finalFileName += "." + outputFormat;
                }

                File taskOutputDir = FileUtil.resolveTaskOutputDir(outputPath, outputDir, taskId, "excel-merge");

                historyService.setOutputPath(history.getId(), taskOutputDir.getAbsolutePath());

                File targetFile = FileUtil.resolveOutputFile(taskOutputDir, finalFileName);

                taskManager.updateTaskStatus(taskId, "running", 30, "正在合并 Excel...", "目标文件: " + targetFile.getName());
                historyService.updateHistory(history.getId(), "running", 30, "正在合并 Excel...");

                // 执行合并
                ExcelMergeSplitUtil.mergeExcelFiles(sourceFiles, targetFile, mergeType, includeHeader);

                taskManager.updateTaskStatus(taskId, "running", 90, "合并完成...", "");
                historyService.setResultFiles(history.getId(), List.of(targetFile.getAbsolutePath()));
                // History is marked completed before zipping and before completeTask; if zipping
                // then throws, the catch overwrites the record with the error.
                historyService.updateHistory(history.getId(), "completed", 100, "Excel合并完成");

                // 打包结果文件供下载
                File zipFile = null;
                // A zip is made only for the default location (null or blank outputPath); a
                // caller-chosen directory receives the merged file directly.
                if (outputPath == null || outputPath.trim().isEmpty()) {
                    // 如果自动保存到默认目录，还生成zip供下载
                    taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
                    zipFile = new File(workDir, "excel-merge-" + taskId + ".zip");
                    FileUtil.zipFiles(List.of(targetFile), zipFile);
                }

                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", 1);
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                // downloadFile points at the zip when one was built, otherwise at the merged
                // workbook itself.
                if (zipFile != null) {
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                } else {
                    result.put("downloadFile", targetFile.getAbsolutePath());
                }
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                taskManager.completeTask(taskId, "Excel 合并完成", result);

                // Opening happens on the server machine after completeTask. Every exception is
                // swallowed, including the HeadlessException that Desktop.getDesktop throws in a
                // headless environment, so the task stays completed.
                if (openAfterMerge) {
                    try {
                        Desktop.getDesktop().open(targetFile);
                    } catch (Exception ignored) {

                    }
                }

            } catch (Exception e) {
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "合并失败", e.getMessage());
            } finally {
                // Uploaded copies are deleted on both success and failure, while workDir, any zip
                // and the outputs remain.
                sourceFiles.forEach(FileUtil::deleteFile);
            }
        });

        return Result.success(Map.of("taskId", taskId), "合并任务已提交");
    }

    /**
     * 拆分Excel文件（异步版本）
     */
    @PostMapping("/splitAsync")
    public Result<Map<String, String>> splitExcelAsync(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("splitType") String splitType,
            @RequestParam(value = "splitCount", defaultValue = "1") int splitCount,
            @RequestParam(value = "includeHeader", defaultValue = "true") boolean includeHeader,
            @RequestParam(value = "conditionColumn", required = false) String conditionColumn,
            @RequestParam(value = "outputPath", required = false) String outputPath,
            @RequestParam(value = "fileNameRule", required = false) String fileNameRule,
            @RequestParam(value = "openAfterSplit", defaultValue = "false") boolean openAfterSplit) {

        String taskId = UUID.randomUUID().toString();

        // 创建临时工作目录
        File workDir = new File(tempDir, taskId);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        // 保存上传的文件
        List<File> sourceFiles = new ArrayList<>();
        OperationHistory history = historyService.createHistory("excel", "Excel拆分");
        try {
            for (MultipartFile file : files) {
                String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
                File dest = FileUtil.resolveUniqueFile(new File(workDir, original));
                file.transferTo(dest);
                sourceFiles.add(dest);
            }

            // 记录源文件信息
            List<String> fileNames = sourceFiles.stream()
                    .map(File::getName)
                    .collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

        } catch (IOException e) {
            historyService.setError(history.getId(), "文件上传失败: " + e.getMessage());
            return Result.error(500, "文件上传失败: " + e.getMessage());
        }

        // 提交异步任务
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在准备拆分...", "拆分类型: " + splitType);
                historyService.updateHistory(history.getId(), "running", 10, "正在准备拆分...");

                // 确定输出目录
                File taskOutputDir = FileUtil.resolveTaskOutputDir(outputPath, outputDir, taskId, "excel-split");

                // The resolved per-task directory receives every piece from every source file and
                // replaces the provisional history path.
                historyService.setOutputPath(history.getId(), taskOutputDir.getAbsolutePath());

                taskManager.updateTaskStatus(taskId, "running", 30, "正在拆分 Excel...", "文件数: " + sourceFiles.size());
                historyService.updateHistory(history.getId(), "running", 30, "正在拆分 Excel...");

                // 执行拆分
                List<File> allResultFiles = new ArrayList<>();

                // All source files are split with the same parameters. splitCount (default 1)
                // feeds only the row and column modes, and conditionColumn feeds only the
                // condition mode. An unsupported type throws on the first file and fails the whole
                // task.
                for (File sourceFile : sourceFiles) {
                    List<File> resultFiles;

                    if ("sheet".equalsIgnoreCase(splitType)) {
                        resultFiles = ExcelMergeSplitUtil.splitBySheet(sourceFile, taskOutputDir);
                    } else if ("row".equalsIgnoreCase(splitType)) {
                        resultFiles = ExcelMergeSplitUtil.splitByRows(
                            sourceFile, taskOutputDir, splitCount, includeHeader);
                    } else if ("column".equalsIgnoreCase(splitType)) {
                        resultFiles = ExcelMergeSplitUtil.splitByColumns(
                            sourceFile, taskOutputDir, splitCount, includeHeader);
                    } else if ("condition".equalsIgnoreCase(splitType)) {
                        resultFiles = ExcelMergeSplitUtil.splitByCondition(
                            sourceFile, taskOutputDir, conditionColumn, includeHeader);
                    } else {
                        throw new IllegalArgumentException("Unsupported split type: " + splitType);
                    }
                    allResultFiles.addAll(resultFiles);
                }

                // Producing no pieces at all is treated as a failure and is recorded in both
                // history and the task manager.
                if (allResultFiles.isEmpty()) {
                    throw new RuntimeException("没有生成任何文件");
                }

                taskManager.updateTaskStatus(taskId, "running", 90, "拆分完成...", "");
                // History stores the absolute path of every piece, file by file in the order the
                // splits produced them.
                List<String> resultFileNames = allResultFiles.stream()
                        .map(File::getAbsolutePath)
                        .collect(Collectors.toList());
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "Excel拆分完成");

                // 打包结果文件供下载
                File zipFile = null;
                // Only the default location is zipped, and zipDirectory receives the whole task
                // directory rather than the allResultFiles list.
                if (outputPath == null || outputPath.trim().isEmpty()) {
                    taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
                    zipFile = new File(workDir, "excel-split-" + taskId + ".zip");
                    FileUtil.zipDirectory(taskOutputDir, zipFile);
                }

                Map<String, Object> result = new HashMap<>();
                // fileCount totals the pieces across all source files, not the number of uploads.
                result.put("fileCount", allResultFiles.size());
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                // With a caller-chosen outputPath no downloadFile is set at all, unlike merge, so
                // clients get only the output directory.
                if (zipFile != null) {
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                }
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                taskManager.completeTask(taskId, "Excel 拆分完成", result);

                // Opens the output directory rather than a file, after completion; failures are
                // ignored as in merge.
                if (openAfterSplit) {
                    try {
                        Desktop.getDesktop().open(taskOutputDir);
                    } catch (Exception ignored) {

                    }
                }

            } catch (Exception e) {
                // Any failure, including an unsupported split type or an empty result, marks both
                // the history record and the task as failed with the exception message.
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "拆分失败", e.getMessage());
            } finally {
                sourceFiles.forEach(FileUtil::deleteFile);
            }
        });

        return Result.success(Map.of("taskId", taskId), "拆分任务已提交");
    }
}
