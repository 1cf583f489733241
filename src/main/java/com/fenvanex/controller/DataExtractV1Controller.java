/*
 * Takes uploaded spreadsheet files over REST and runs one of several extraction jobs on them
 * through AsyncTaskManager, answering at once with a task id instead of the result. Every job
 * endpoint follows the same order: save the uploads, create an operation history record with the
 * source names and output path, mark it running at 0, then submit a lambda. That lambda picks an
 * output directory, calls an extraction utility, reports progress to both the task manager and the
 * history, and deletes the saved uploads in finally. Template analysis is the exception and runs
 * synchronously. The shared completeTask helper zips the output when the caller gave no output
 * path.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.entity.OperationHistory;
import com.fenvanex.model.ExtractRule;
import com.fenvanex.service.OperationHistoryService;
import com.fenvanex.service.extract.ExcelMergeExportService;
import com.fenvanex.service.extract.ExtractRuleService;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ContentExtractUtil;
import com.fenvanex.util.DataExtractUtil;
import com.fenvanex.util.ExcelImageExtractUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.HyperlinkExtractUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据提取控制器
 */
@RestController
@RequestMapping("/api/v1/extract")
public class DataExtractV1Controller {

    /**
     * Receives the status, progress, completion and failure of every task under the random taskId
     * created by each endpoint.
     */
    @Autowired
    private AsyncTaskManager taskManager;

    /**
     * Used synchronously to analyze templates and inside the /process task to run the rule-based
     * batch extraction.
     */
    @Autowired
    private ExtractRuleService extractRuleService;

    /**
     * Writes the summary workbook for /process from the rows returned by batchExtract.
     */
    @Autowired
    private ExcelMergeExportService excelMergeExportService;

    /**
     * Each job keeps a history record in step with the task manager, updating it with its own
     * progress calls.
     */
    @Autowired
    private OperationHistoryService historyService;

    /**
     * saveUploadFiles writes uploads for the asynchronous jobs here, and each task deletes them
     * again in its finally block.
     */
    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    /**
     * Holds the uploaded template during analysis and the zip archives built when no output path
     * is given; this class never deletes those zips.
     */
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Default parent for results; a task writes into outputDir/taskId unless the request supplies
     * a non-blank outputPath.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * 分析模板
     */
    @PostMapping("/template/analyze")
    public Result<java.util.List<ExtractRule>> analyzeTemplate(@RequestParam("file") MultipartFile file) {
        // The template is handled within the request and its saved copy is needed only while
        // analyzeTemplate reads it.
        try {
            File templateFile = saveUploadFile(file, tempDir);
            java.util.List<ExtractRule> rules = extractRuleService.analyzeTemplate(templateFile);
            FileUtil.deleteFile(templateFile);
            return Result.success(rules);
        } catch (Exception e) {
            // Any exception, including a failed save, comes back as a Result with code 500 and the
            // exception message rather than as an HTTP error status.
            return Result.error(500, "模板分析失败: " + e.getMessage());
        }
    }

    /**
     * 批量提取数据
     */
    @PostMapping("/process")
    public Result<Map<String, String>> processExtract(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("rules") String rulesJson,
            @RequestParam(value = "outputPath", required = false) String outputPath
    ) {
        // Unlike the other job endpoints, errors before submission here, such as invalid rules
        // JSON, are caught and turned into a 500 Result.
        try {
            // The same UUID keys the task in the task manager and names the default output
            // subdirectory, so concurrent tasks without an outputPath never share a folder.
            String taskId = UUID.randomUUID().toString();
            java.util.List<File> sourceFiles = saveUploadFiles(files);
            
            ObjectMapper mapper = new ObjectMapper();
            // The anonymous TypeReference keeps the generic element type, so Jackson builds
            // ExtractRule objects rather than plain maps.
            java.util.List<ExtractRule> rules = mapper.readValue(rulesJson, new TypeReference<java.util.List<ExtractRule>>(){});

            // 创建历史记录
            OperationHistory history = historyService.createHistory("extract", "数据提取");
            List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            // The history stores outputDir itself, not the outputDir/taskId folder the task
            // actually writes to, and a non-null outputPath is stored as given even when it is
            // blank.
            historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

            // Inside the task, only files.length is read from the MultipartFile array; the data
            // itself comes from the saved copies in sourceFiles.
            taskManager.submitTask(taskId, () -> {
                try {
                    taskManager.updateTaskStatus(taskId, "running", 10, "正在准备提取...", "文件数: " + files.length);
                    historyService.updateHistory(history.getId(), "running", 10, "正在准备提取...");
                    File taskOutputDir;
                    // A null, empty or whitespace-only outputPath counts as absent. An explicit
                    // path is used as is, so several tasks may write into the same folder.
                    if (outputPath != null && !outputPath.trim().isEmpty()) {
                        taskOutputDir = new File(outputPath);
                    } else {
                        taskOutputDir = new File(outputDir, taskId);
                    }
                    // Missing parent directories are created too, and an existing directory is
                    // reused with its contents kept.
                    if (!taskOutputDir.exists()) taskOutputDir.mkdirs();

                    taskManager.updateTaskStatus(taskId, "running", 30, "正在提取数据...", "");
                    historyService.updateHistory(history.getId(), "running", 30, "正在提取数据...");
                    // Each returned row map is read below for the keys 错误信息 and 源文件名, which decide
                    // the failure count and the failure log lines.
                    java.util.List<Map<String, Object>> results = extractRuleService.batchExtract(sourceFiles, rules, taskOutputDir);

                    taskManager.updateTaskStatus(taskId, "running", 80, "正在生成汇总表...", "");
                    historyService.updateHistory(history.getId(), "running", 80, "正在生成汇总表...");
                    // The millisecond timestamp keeps repeated runs into the same explicit
                    // outputPath from overwriting an earlier summary.
                    File summaryFile = new File(taskOutputDir, "汇总结果_" + System.currentTimeMillis() + ".xlsx");
                    excelMergeExportService.exportSummary(summaryFile, results, rules);

                    // 统计失败情况
                    java.util.List<String> failures = new java.util.ArrayList<>();
                    // A row counts as failed only when 错误信息 is present, non-null and non-empty as
                    // a string; rows without the key count as successes.
                    for (Map<String, Object> row : results) {
                        if (row.containsKey("错误信息") && row.get("错误信息") != null && !row.get("错误信息").toString().isEmpty()) {
                            failures.add("文件: " + row.get("源文件名") + ", 错误: " + row.get("错误信息"));
                        }
                    }
                    
                    // The log is written only when something failed. Files.write puts one failure
                    // per line in UTF-8 and replaces any earlier log of the same name in that
                    // directory.
                    if (!failures.isEmpty()) {
                        File logFile = new File(taskOutputDir, "处理失败日志.txt");
                        Files.write(logFile.toPath(), failures, StandardCharsets.UTF_8);
                    }

                    // 记录结果到历史
                    java.util.List<String> resultFileNames = new java.util.ArrayList<>();
                    // Only the summary workbook is recorded as a result file. The failure log and
                    // any files batchExtract writes into taskOutputDir are not listed.
                    resultFileNames.add(summaryFile.getAbsolutePath());
                    historyService.setResultFiles(history.getId(), resultFileNames);
                    historyService.updateHistory(history.getId(), "completed", 100, "数据提取完成");

                    Map<String, Object> result = new HashMap<>();
                    result.put("fileCount", sourceFiles.size());
                    // The counts come from result rows, not uploads. For example, 5 rows with 2
                    // carrying an error give successCount 3 and failCount 2, even if fileCount
                    // differs.
                    result.put("successCount", results.size() - failures.size());
                    result.put("failCount", failures.size());
                    result.put("outputPath", taskOutputDir.getAbsolutePath());
                    result.put("summaryFile", summaryFile.getAbsolutePath());

                    // This job completes the task directly rather than through completeTask. No
                    // zip is built even without an outputPath, and the result has no downloadFile
                    // key.
                    taskManager.completeTask(taskId, "提取完成", result);

                } catch (Exception e) {
                    historyService.setError(history.getId(), e.getMessage());
                    taskManager.failTask(taskId, "提取任务失败", e.getMessage());
                    e.printStackTrace();
                } finally {
                    // The saved uploads are deleted on success and on failure alike, while
                    // everything under taskOutputDir stays.
                    cleanupFiles(sourceFiles);
                }
            });

            // The caller gets only the taskId; the extraction results are delivered later through
            // the task manager's completion result.
            return Result.success(Map.of("taskId", taskId), "任务已提交");

        } catch (Exception e) {
            e.printStackTrace();
            return Result.error(500, "任务提交失败: " + e.getMessage());
        }
    }

    /**
     * 提取指定内容 (文本/公式/行列)
     */
    @PostMapping("/content")
    public Result<Map<String, String>> extractContent(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "extractContent", required = false) List<String> extractContent,
            @RequestParam(value = "outputFormat", defaultValue = "csv") String outputFormat,
            @RequestParam(value = "extractRange", defaultValue = "all") String extractRange,
            @RequestParam(value = "sheetName", required = false) String sheetName,
            @RequestParam(value = "rangeAddress", required = false) String rangeAddress,
            @RequestParam(value = "outputPath", required = false) String outputPath) throws IOException {
        
        // Here saving the uploads or creating the history is not wrapped in try, so an IOException
        // leaves the method instead of becoming a Result.error.
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = saveUploadFiles(files);
        
        // 创建历史记录
        OperationHistory history = historyService.createHistory("extract", "内容提取");
        List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                
                // 确定输出路径
                File taskOutputDir;
                if (outputPath != null && !outputPath.trim().isEmpty()) {
                    taskOutputDir = new File(outputPath);
                } else {
                    taskOutputDir = new File(outputDir, taskId);
                }
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();

                // processedCount drives the progress percentage and is passed to completeTask as
                // the file count.
                int processedCount = 0;
                List<File> resultFiles = new ArrayList<>();

                for (File sourceFile : sourceFiles) {
                    // Progress is 10 plus the share of files already done scaled to 80; the float
                    // cast stops integer division from always giving 0. With 4 files the values
                    // are 10, 30, 50 and 70, so the loop never reports 90.
                    taskManager.updateTaskStatus(
                        taskId, "running",
                        10 + (int)((float)processedCount / sourceFiles.size() * 80),
                        "正在提取: " + sourceFile.getName(),
                        "格式: " + outputFormat
                    );
                    historyService.updateHistory(history.getId(), "running", 
                        10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                        "正在提取: " + sourceFile.getName());

                    // The utility writes its output into taskOutputDir. An exception on one file
                    // skips the remaining files and fails the whole task.
                    DataExtractUtil.extractContent(sourceFile, taskOutputDir, extractContent, outputFormat, extractRange, sheetName, rangeAddress);
                    processedCount++;
                }
                
                // 记录结果
                File[] outputs = taskOutputDir.listFiles();
                List<String> resultFileNames = new ArrayList<>();
                if (outputs != null) {
                    for (File f : outputs) resultFileNames.add(f.getAbsolutePath());
                }
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "内容提取完成");
                
                // processedCount equals sourceFiles.size() here, because any failure jumps to the
                // catch block before this line.
                completeTask(taskId, "内容提取", taskOutputDir, processedCount, outputPath);
                
            } catch (Exception e) {
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "提取失败", e.getMessage());
            } finally {
                cleanupFiles(sourceFiles);
            }
        });
        
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * 提取图片
     */
    @PostMapping("/images")
    public Result<Map<String, String>> extractImages(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "imageFormat", defaultValue = "original") String imageFormat,
            @RequestParam(value = "imageQuality", defaultValue = "80") int imageQuality,
            @RequestParam(value = "fileNameRule", defaultValue = "index") String fileNameRule,
            @RequestParam(value = "extractType", defaultValue = "all") String extractType,
            @RequestParam(value = "sheetName", required = false) String sheetName,
            @RequestParam(value = "includeHidden", defaultValue = "false") boolean includeHidden,
            @RequestParam(value = "openAfterExtract", defaultValue = "false") boolean openAfterExtract,
            @RequestParam(value = "outputPath", required = false) String outputPath) throws IOException {
        
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = saveUploadFiles(files);
        
        // 创建历史记录
        OperationHistory history = historyService.createHistory("extract", "图片提取");
        List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                
                // 确定输出路径
                File taskOutputDir;
                if (outputPath != null && !outputPath.trim().isEmpty()) {
                    taskOutputDir = new File(outputPath);
                } else {
                    // 默认使用 output/{taskId} 目录
                    taskOutputDir = new File(outputDir, taskId);
                }
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();
                
                LoggerFactory.getLogger(DataExtractV1Controller.class).info("Extracting images to: {}", taskOutputDir.getAbsolutePath());

                // totalImages adds up the counts returned by extractImages and appears in the
                // progress detail, the history message and the result.
                int processedCount = 0;
                int totalImages = 0;
                
                // This starts as the task folder and switches to the per-file subfolder only when
                // exactly one file was uploaded, so the recorded path points straight at the
                // images.
                File actualOutputDir = taskOutputDir; // Track actual image output dir
                // Compression is on only when imageFormat is not original (ignoring case) and
                // imageQuality is below 100. Only this flag reaches extractImages; the quality
                // number and the format name are not passed on.
                boolean doCompress = !"original".equalsIgnoreCase(imageFormat) && imageQuality < 100;
                // Renaming is turned on only by the exact value index, which is the default.
                boolean doRename = "index".equals(fileNameRule);

                for (File sourceFile : sourceFiles) {
                    taskManager.updateTaskStatus(
                        taskId, "running", 
                        10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                        "正在提取: " + sourceFile.getName(), 
                        "已提取图片数: " + totalImages
                    );
                    historyService.updateHistory(history.getId(), "running", 
                        10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                        "正在提取: " + sourceFile.getName());

                    // A sheet name is passed only when extractType is specific; any other value
                    // passes null.
                    String targetSheet = "specific".equals(extractType) ? sheetName : null;
                    // 为每个文件创建独立子目录，防止多文件处理时图片覆盖
                    String baseName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());
                    // A subfolder is created even when only one file is uploaded, so the images
                    // never sit directly in taskOutputDir.
                    File fileOutputDir = FileUtil.createUniqueOutputSubdirectory(taskOutputDir, baseName + "_提取图片");
                    
                    // 如果只有一个文件，actualOutputDir 指向子目录
                    if (sourceFiles.size() == 1) {
                        actualOutputDir = fileOutputDir;
                    }
                    
                    int count = ExcelImageExtractUtil.extractImages(sourceFile, fileOutputDir,
                        doCompress, doRename, targetSheet, includeHidden);
                    
                    totalImages += count;
                    processedCount++;
                }
                
                // Reported at 90 once all files are done, before the result paths are gathered.
                taskManager.updateTaskStatus(taskId, "running", 90, "处理完成...", "共提取 " + totalImages + " 张图片");
                
                // 记录结果
                File[] outputs = actualOutputDir.listFiles();
                List<String> resultFileNames = new ArrayList<>();
                if (outputs != null) {
                    for (File f : outputs) resultFileNames.add(f.getAbsolutePath());
                }
                // 多文件时 actualOutputDir 是父目录，这里记录的是其下的各个子目录
                historyService.setResultFiles(history.getId(), resultFileNames);
                // 更新 outputPath 为 actualOutputDir (如果单文件则是子目录，多文件则是父目录)
                historyService.setOutputPath(history.getId(), actualOutputDir.getAbsolutePath());
                // The history is completed before the zip is built, so a zipping failure
                // afterwards also calls setError on a history already set to completed.
                historyService.updateHistory(history.getId(), "completed", 100, "图片提取完成，共" + totalImages + "张");
                
                // 如果没有指定输出路径，打包下载
                File zipFile = null;
                // The zip is built only without an outputPath. It covers the whole taskOutputDir
                // rather than actualOutputDir, so even a single upload's images sit inside their
                // subfolder in the archive.
                if (outputPath == null || outputPath.trim().isEmpty()) {
                    taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
                    zipFile = new File(tempDir, "images-extract-" + taskId + ".zip");
                    FileUtil.zipDirectory(taskOutputDir, zipFile);
                }

                // Progress reaches 100 here, before completeTask, so pollers can see 100 while the
                // task is still running.
                taskManager.updateTaskStatus(taskId, "running", 100, "处理完成", "");

                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", sourceFiles.size());
                result.put("imageCount", totalImages);
                // 返回实际的输出目录路径
                result.put("outputDir", actualOutputDir.getAbsolutePath());
                // outputDir and outputPath carry the same value; both keys are set so either can
                // be read.
                result.put("outputPath", actualOutputDir.getAbsolutePath());
                
                // 如果生成了zip，则返回zip路径，否则返回输出目录
                if (zipFile != null) {
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                } else {
                    // With a user-chosen outputPath, downloadFile names a directory rather than a
                    // single file.
                    result.put("downloadFile", actualOutputDir.getAbsolutePath());
                }

                LoggerFactory.getLogger(DataExtractV1Controller.class).info("Completing task {} with result: {}", taskId, result);

                // The result map carries imageCount besides the keys completeTask would set, which
                // is why this job builds its own completion instead of calling that helper.
                taskManager.completeTask(taskId, "图片提取完成", result);
                
            } catch (Exception e) {
                // Failure handling matches the other jobs: history error, failed task with the
                // message, and no rethrow.
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "提取失败", e.getMessage());
            } finally {
                // Only the saved source copies are removed; extracted images and any zip stay in
                // place.
                cleanupFiles(sourceFiles);
            }
        });
        
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * 提取超链接
     */
    @PostMapping("/hyperlinks")
    public Result<Map<String, String>> extractHyperlinks(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "outputPath", required = false) String outputPath) throws IOException {
        
        // As in the other jobs, the id is returned right away and the history already exists when
        // the task starts.
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = saveUploadFiles(files);
        
        // 创建历史记录
        OperationHistory history = historyService.createHistory("extract", "超链接提取");
        List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                
                File taskOutputDir;
                if (outputPath != null && !outputPath.trim().isEmpty()) {
                    taskOutputDir = new File(outputPath);
                } else {
                    taskOutputDir = new File(outputDir, taskId);
                }
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();

                // All uploaded files feed one workbook, named with a timestamp so repeated runs
                // into the same folder do not collide.
                File outXlsx = new File(taskOutputDir, "hyperlinks_" + System.currentTimeMillis() + ".xlsx");
                HyperlinkExtractUtil.extractHyperlinksToExcel(sourceFiles, outXlsx);
                
                // 记录结果
                List<String> resultFileNames = new ArrayList<>();
                resultFileNames.add(outXlsx.getAbsolutePath());
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "超链接提取完成");
                
                // The file count passed on is 1, meaning the one workbook produced, not the number
                // of uploads.
                completeTask(taskId, "超链接提取", taskOutputDir, 1, outputPath);
                
            } catch (Exception e) {
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "超链接提取失败", e.getMessage());
            } finally {
                cleanupFiles(sourceFiles);
            }
        });
        
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * 提取指定内容 (关键词/列/单元格)
     */
    @PostMapping("/specified")
    public Result<Map<String, String>> extractSpecified(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "columnIndices", required = false) List<Integer> columnIndices,
            @RequestParam(value = "keyword", required = false) String keyword,
            @RequestParam(value = "matchAnyColumn", defaultValue = "true") boolean matchAnyColumn,
            @RequestParam(value = "cellAddresses", required = false) List<String> cellAddresses,
            @RequestParam(value = "extractImages", defaultValue = "false") boolean extractImages,
            @RequestParam(value = "outputPath", required = false) String outputPath) throws IOException {
        
        // A request may mix cell addresses with keyword or column filters, but only one of the two
        // extraction paths below runs.
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = saveUploadFiles(files);
        
        // 创建历史记录
        OperationHistory history = historyService.createHistory("extract", "指定内容提取");
        List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                
                File taskOutputDir;
                if (outputPath != null && !outputPath.trim().isEmpty()) {
                    taskOutputDir = new File(outputPath);
                } else {
                    taskOutputDir = new File(outputDir, taskId);
                }
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();

                // One output workbook gathers the results of every source file, whichever path is
                // taken.
                File outXlsx = new File(taskOutputDir, "extracted_" + System.currentTimeMillis() + ".xlsx");
                
                // Non-empty cellAddresses take priority: columnIndices, keyword and matchAnyColumn
                // are then ignored, and extractImages is used only on this path.
                if (cellAddresses != null && !cellAddresses.isEmpty()) {
                    ContentExtractUtil.extractCells(sourceFiles, outXlsx, cellAddresses, null, extractImages);
                } else {
                    // Without cell addresses, columnIndices and keyword are passed on as received,
                    // so either may be null.
                    ContentExtractUtil.extractByKeywordOrColumns(sourceFiles, outXlsx, columnIndices, keyword, matchAnyColumn);
                }
                
                // 记录结果
                List<String> resultFileNames = new ArrayList<>();
                resultFileNames.add(outXlsx.getAbsolutePath());
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "指定内容提取完成");
                
                // As with hyperlinks, the count passed is the single output workbook.
                completeTask(taskId, "指定内容提取", taskOutputDir, 1, outputPath);
            } catch (Exception e) {
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "指定内容提取失败", e.getMessage());
            } finally {
                cleanupFiles(sourceFiles);
            }
        });
        
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * Shared finish for the content, hyperlink and specified jobs, whose callers have already
     * marked the history completed. It reports 90, zips taskOutputDir into tempDir when no
     * userOutputPath was given, reports 100, and completes the task with fileCount, both path keys
     * and downloadFile. An IOException from zipping goes back to the caller's catch, which fails
     * the task.
     */
    private void completeTask(String taskId, String taskName, File taskOutputDir, int fileCount, String userOutputPath) throws IOException {
        taskManager.updateTaskStatus(taskId, "running", 90, taskName + "完成...", "");
        File zipFile = null;
        
        // The same blank test as the task's directory choice is used, so a zip is built exactly
        // when the output went to outputDir/taskId.
        if (userOutputPath == null || userOutputPath.trim().isEmpty()) {
            taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
            // The extract- prefix plus taskId keeps these archives apart from each other and from
            // the images-extract archives.
            zipFile = new File(tempDir, "extract-" + taskId + ".zip");
            FileUtil.zipDirectory(taskOutputDir, zipFile);
        }
        
        taskManager.updateTaskStatus(taskId, "running", 100, "处理完成", "");
        Map<String, Object> result = new HashMap<>();
        result.put("fileCount", fileCount);
        result.put("outputDir", taskOutputDir.getAbsolutePath());
        result.put("outputPath", taskOutputDir.getAbsolutePath());
        
        // downloadFile always names something to fetch: the zip when one was built, otherwise the
        // user's output directory.
        if (zipFile != null) {
            result.put("zipFile", zipFile.getAbsolutePath());
            result.put("downloadFile", zipFile.getAbsolutePath());
        } else {
            result.put("downloadFile", taskOutputDir.getAbsolutePath());
        }
        taskManager.completeTask(taskId, taskName + "完成", result);
    }

    /**
     * Saves every upload into uploadDir, creating the directory if needed, and returns the files
     * in upload order, which is the order the jobs process them. Each name is sanitized and then
     * passed to resolveUniqueFile to get the destination. An exception on any file leaves the
     * method, and files saved before it stay on disk.
     */
    private java.util.List<File> saveUploadFiles(MultipartFile[] files) throws IOException {
        java.util.ArrayList<File> sourceFiles = new java.util.ArrayList<>();
        File dir = new File(uploadDir);
        if (!dir.exists()) dir.mkdirs();
        
        for (MultipartFile file : files) {
            String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
            File dest = FileUtil.resolveUniqueFile(new File(dir, original));
            file.transferTo(dest);
            sourceFiles.add(dest);
        }
        return sourceFiles;
    }

    /**
     * Same save steps as saveUploadFiles for one file, but into a directory chosen by the caller;
     * the template endpoint passes tempDir.
     */
    private File saveUploadFile(MultipartFile file, String targetDir) throws IOException {
        File dir = new File(targetDir);
        if (!dir.exists()) dir.mkdirs();
        String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        File dest = FileUtil.resolveUniqueFile(new File(dir, original));
        file.transferTo(dest);
        return dest;
    }

    /**
     * Deletes only the saved upload copies handed in; output folders and zips are never touched
     * here.
     */
    private void cleanupFiles(java.util.List<File> files) {
        for (File file : files) {
            FileUtil.deleteFile(file);
        }
    }
}
