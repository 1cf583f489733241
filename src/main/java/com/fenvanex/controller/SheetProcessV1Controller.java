/*
 * Exposes sheet-level Excel operations: a preview that lists the sheet names of an uploaded
 * workbook, and a process endpoint that saves uploads, records an OperationHistory entry and
 * submits a task that applies one named operation to every file. The task reports progress to both
 * the task manager and the history service, writes one output per input into a per-task or
 * client-chosen directory, and zips that directory only when no client directory was given.
 * Sources go to uploadDir and auxiliary rule, replace and insert files to tempDir; all are deleted
 * when the task ends, whether it succeeded or failed.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.entity.OperationHistory;
import com.fenvanex.service.OperationHistoryService;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelSheetUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.SheetProcessUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1/sheet")
@CrossOrigin(origins = "*")
public class SheetProcessV1Controller {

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
     * 预览Excel文件的工作表列表
     */
    @PostMapping("/preview")
    public Result<List<String>> previewSheets(@RequestParam("file") MultipartFile file) {
        // tempFile starts null so the finally block can tell whether the save happened before
        // deleting; the copy is removed on success and on failure.
        File tempFile = null;
        try {
            tempFile = saveUploadFile(file, tempDir);
            List<String> sheets = ExcelSheetUtil.getSheetNames(tempFile);
            return Result.success(sheets);
        } catch (Exception e) {
            return Result.error(500, "预览失败: " + e.getMessage());
        } finally {
            if (tempFile != null) {
                FileUtil.deleteFile(tempFile);
            }
        }
    }

    /**
     * 处理Excel工作表
     */
    @PostMapping("/process")
    public Result<Map<String, String>> processSheet(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("operation") String operation,
            @RequestParam(value = "oldName", required = false) String oldName,
            @RequestParam(value = "newName", required = false) String newName,
            @RequestParam(value = "sheetName", required = false) String sheetName,
            @RequestParam(value = "ruleFile", required = false) MultipartFile ruleFile,
            @RequestParam(value = "sheetNames", required = false) List<String> sheetNames,
            @RequestParam(value = "regex", required = false) String regex,
            @RequestParam(value = "targetSheetName", required = false) String targetSheetName,
            @RequestParam(value = "replaceFile", required = false) MultipartFile replaceFile,
            @RequestParam(value = "replaceSheetName", required = false) String replaceSheetName,
            @RequestParam(value = "insertPos", required = false, defaultValue = "-1") int insertPos,
            @RequestParam(value = "insertName", required = false) String insertName,
            @RequestParam(value = "insertFile", required = false) MultipartFile insertFile,
            @RequestParam(value = "insertSheetName", required = false) String insertSheetName,
            @RequestParam(value = "visible", required = false, defaultValue = "true") boolean visible,
            @RequestParam(value = "find", required = false) String find,
            @RequestParam(value = "replace", required = false) String replace,
            @RequestParam(value = "prefix", required = false) String prefix,
            @RequestParam(value = "suffix", required = false) String suffix,
            @RequestParam(value = "outputPath", required = false) String outputPath
    ) throws IOException {

        String taskId = UUID.randomUUID().toString();

        // 1. Save all files
        ArrayList<File> sourceFiles = new ArrayList<>();
        // Saving failures here are not caught: the IOException leaves the handler, and when a
        // source upload fails no history or task is created.
        for (MultipartFile file : files) {
            sourceFiles.add(saveUploadFile(file, uploadDir));
        }

        // 2. Create History
        String operationDesc = getOperationDescription(operation);
        // The history record is created and set to running at 0 before submission; its id is
        // captured by the lambda for every later update.
        OperationHistory history = historyService.createHistory("sheet", operationDesc);
        List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        // Records the raw outputPath when it is non-null, otherwise the shared outputDir rather
        // than the per-task subfolder the task writes to.
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

        // 3. Prepare extra files if needed
        File savedRuleFile = (ruleFile != null && !ruleFile.isEmpty()) ? saveUploadFile(ruleFile, tempDir) : null;
        // Auxiliary files are saved only when present and non-empty; otherwise null is handed to
        // the operation that would use them.
        File savedReplaceFile = (replaceFile != null && !replaceFile.isEmpty()) ? saveUploadFile(replaceFile, tempDir) : null;
        File savedInsertFile = (insertFile != null && !insertFile.isEmpty()) ? saveUploadFile(insertFile, tempDir) : null;

        // 4. Submit Async Task
        taskManager.submitTask(taskId, () -> {
            try {
                // Update start status
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");

                File taskOutputDir;
                // A non-blank outputPath is used as given and later suppresses zipping; otherwise
                // each task writes to outputDir/taskId, keeping tasks apart.
                if (outputPath != null && !outputPath.trim().isEmpty()) {
                    taskOutputDir = new File(outputPath);
                } else {
                    taskOutputDir = new File(outputDir, taskId);
                }
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }

                ArrayList<File> resultFiles = new ArrayList<>();
                int processedCount = 0;

                // Each source is handled in order with the same operation and parameters;
                // parameters the chosen operation does not use are ignored.
                for (File sourceFile : sourceFiles) {
                    // Determine output path
                    String baseName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());
                    // An .xls source is written back as .xls, so the name keeps its format
                    String outputExt = "xls".equalsIgnoreCase(FileUtil.getFileExtension(sourceFile.getName())) ? ".xls" : ".xlsx";
                    // Only an xls extension is kept: report.xls becomes report_processed.xls,
                    // while data.csv becomes data_processed.xlsx, and FileUtil.resolveOutputFile
                    // places that name in taskOutputDir.
                    File outputFile = FileUtil.resolveOutputFile(taskOutputDir, baseName + "_processed" + outputExt);

                    // Update progress
                    taskManager.updateTaskStatus(taskId, "running", 10 + (int)((float)processedCount / sourceFiles.size() * 80), "正在处理: " + sourceFile.getName(), "操作: " + operation);
                    // Progress spans 10 to 90 by files already done and is sent before the file is
                    // processed: with 3 files the steps are 10, 36 (80/3 truncated to 26) and 63
                    // (160/3 truncated to 53).
                    historyService.updateHistory(history.getId(), "running", 10 + (int)((float)processedCount / sourceFiles.size() * 80), "正在处理: " + sourceFile.getName());

                    // Execute operation
                    if ("rename".equals(operation)) {
                        ExcelSheetUtil.renameSheet(sourceFile, outputFile, oldName, newName);
                    } else if ("batchRename".equals(operation)) {
                        ExcelSheetUtil.batchRename(sourceFile, outputFile, find, replace, prefix, suffix);
                    } else if ("delete".equals(operation)) {
                        SheetProcessUtil.deleteSheet(sourceFile, outputFile, sheetName);
                    } else if ("renameWithRules".equals(operation)) {
                        // Without a rule file the source is copied unchanged, like the
                        // unknown-operation fallback; with one, the rules are parsed again for
                        // every source file.
                        if (savedRuleFile != null) {
                            Map<String, String> rules = SheetProcessUtil.parseRenameRules(savedRuleFile);
                            SheetProcessUtil.renameSheetWithRules(sourceFile, outputFile, rules);
                        } else {
                            FileUtil.copyFile(sourceFile, outputFile);
                        }
                    } else if ("deleteBlank".equals(operation)) {
                        SheetProcessUtil.deleteBlankSheets(sourceFile, outputFile);
                    } else if ("batchDelete".equals(operation)) {
                        ExcelSheetUtil.deleteSheets(sourceFile, outputFile, sheetNames, regex);
                    } else if ("replace".equals(operation)) {
                        ExcelSheetUtil.replaceSheet(sourceFile, outputFile, targetSheetName, savedReplaceFile, replaceSheetName);
                    } else if ("insert".equals(operation)) {
                        ExcelSheetUtil.insertSheet(sourceFile, outputFile, insertPos, insertName, savedInsertFile, insertSheetName);
                    } else if ("setVisibility".equals(operation)) {
                        ExcelSheetUtil.setVisibility(sourceFile, outputFile, sheetNames, visible);
                    } else {
                        // Unknown operation: copy the file unchanged
                        FileUtil.copyFile(sourceFile, outputFile);
                    }

                    // Every source yields exactly one entry, copied fallbacks included, so
                    // fileCount equals the number of uploads; an exception on any file aborts the
                    // rest.
                    resultFiles.add(outputFile);
                    processedCount++;
                }

                // Update progress 90%
                taskManager.updateTaskStatus(taskId, "running", 90, "处理完成，正在打包...", "共生 " + resultFiles.size() + " 个文件");
                
                // History is marked completed with absolute result paths before zipping starts; an
                // exception during zipping still reaches the catch below.
                List<String> resultFileNames = resultFiles.stream().map(File::getAbsolutePath).collect(Collectors.toList());
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, operationDesc + "完成");

                // Zip the output unless the client chose an output directory
                File zipFile = new File(tempDir, "sheet-result-" + taskId + ".zip");
                // Repeats the non-blank test used to pick taskOutputDir, so zipping happens
                // exactly when the task wrote into outputDir/taskId.
                boolean skipZip = outputPath != null && !outputPath.trim().isEmpty();
                if (!skipZip) {
                    AtomicInteger lastReported = new AtomicInteger(-1);
                    FileUtil.zipDirectory(taskOutputDir, zipFile, progress -> {
                        int current = (int) Math.round(progress.doubleValue());
                        // Only whole tens above the last reported value are sent, and the zip
                        // phase maps 0 to 100 into 90 to 99: progress 50 gives 90 + (int) 4.5 =
                        // 94, progress 100 gives 99.
                        if (current > lastReported.get() && current % 10 == 0) {
                            lastReported.set(current);
                            int zipProgress = 90 + (int) (progress * 0.09);
                            taskManager.updateTaskStatus(taskId, "running", zipProgress, "正在打包(" + current + "%)...", null);
                        }
                    });
                } else {
                    taskManager.updateTaskStatus(taskId, "running", 100, "处理完成", "文件已保存至目标目录");
                }

                HashMap<String, Object> result = new HashMap<>();
                result.put("fileCount", resultFiles.size());
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                // zipFile and downloadFile carry the same path and appear only when zipping ran
                // and produced the file; outputDir and outputPath both hold taskOutputDir.
                if (!skipZip && zipFile.exists()) {
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                }
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                
                taskManager.completeTask(taskId, "工作表处理完成", result);

            } catch (Exception e) {
                // Failures are recorded on both the history entry and the task, so each view shows
                // the exception message.
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "处理失败", e.getMessage());
            } finally {
                // Cleanup
                for (File f : sourceFiles) FileUtil.deleteFile(f);
                if (savedRuleFile != null) FileUtil.deleteFile(savedRuleFile);
                if (savedReplaceFile != null) FileUtil.deleteFile(savedReplaceFile);
                if (savedInsertFile != null) FileUtil.deleteFile(savedInsertFile);
            }
        });

        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * Maps operation codes to the display text stored in history; unknown codes get the generic
     * label, in step with the copy fallback in the task.
     */
    private String getOperationDescription(String operation) {
        switch (operation) {
            case "rename": return "重命名工作表";
            case "batchRename": return "批量重命名";
            case "delete": return "删除工作表";
            case "renameWithRules": return "规则重命名";
            case "deleteBlank": return "删除空白工作表";
            case "batchDelete": return "批量删除";
            case "replace": return "替换工作表";
            case "insert": return "插入工作表";
            case "setVisibility": return "设置可见性";
            default: return "工作表处理";
        }
    }

    /**
     * Unlike the rule-import controller, no random prefix is added: the sanitized original name is
     * placed in targetDir, created on first use, and the path goes through
     * FileUtil.resolveUniqueFile before the transfer.
     */
    private File saveUploadFile(MultipartFile file, String targetDir) throws IOException {
        File dir = new File(targetDir);
        if (!dir.exists()) dir.mkdirs();
        String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        File dest = FileUtil.resolveUniqueFile(new File(dir, original));
        file.transferTo(dest);
        return dest;
    }
}
