/*
 * Exposes endpoints that convert spreadsheets as background jobs: HTML to xlsx, Excel to other
 * formats, Excel to images, and setting or deleting headers and footers. Each request saves
 * uploaded files into uploadDir (or, for /convert only, takes existing server paths). It creates
 * an OperationHistory record and submits a lambda to AsyncTaskManager, then returns just the task
 * id. The lambda reports progress to both the task manager and the history record, and writes
 * outputs to the caller's outputPath or to a per-task folder under outputDir. It finishes through
 * completeTask, which zips results into tempDir when no outputPath was given; on failure it calls
 * failTask and records the history error, and a finally block deletes the uploaded copies.
 */
package com.fenvanex.controller;

import com.alibaba.excel.support.ExcelTypeEnum;
import com.fenvanex.common.Result;
import com.fenvanex.common.ResultCode;
import com.fenvanex.entity.OperationHistory;
import com.fenvanex.service.OperationHistoryService;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.FormatConvertUtil;
import com.fenvanex.util.SheetProcessUtil;

import java.io.File;
import java.io.IOException;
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
import org.springframework.web.multipart.MultipartFile;

/**
 * Every handler here follows the same sequence: validate and save inputs synchronously, create the
 * history record, submit the work, then return immediately with the task id.
 */
@RestController
@RequestMapping("/api/v1/format")
public class FormatConvertV1Controller {

    /**
     * Holds per-task status keyed by the random task id; the submitted lambdas and
     * FormatConvertUtil.batchConvertWithOptions both push progress into it.
     */
    @Autowired
    private AsyncTaskManager taskManager;

    /**
     * Keeps the persistent record of each operation, updated in parallel with the task manager so
     * that both show the same progress.
     */
    @Autowired
    private OperationHistoryService historyService;

    /**
     * Directory that receives uploaded files. Those copies are temporary and are deleted in each
     * task's finally block.
     */
    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    /**
     * Directory for the result zip archives that completeTask builds when the caller gave no
     * outputPath.
     */
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Default output root. Each task without an outputPath writes into a subfolder named after its
     * task id, and the history record stores this root when outputPath is null.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * HTML转Excel
     */
    @PostMapping("/htmlToExcel")
    public Result<Map<String, String>> htmlToExcel(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "outputPath", required = false) String outputPath) throws IOException {
        // The task id keys the task manager entry and also names the default output subfolder and
        // the zip archive.
        String taskId = UUID.randomUUID().toString();
        // Uploads are written to disk before the task is submitted, while the request is still
        // active, so the background lambda only reads ordinary files.
        List<File> sourceFiles = saveUploadFiles(files);
        // 创建操作历史记录
        OperationHistory history = historyService.createHistory("format", "HTML转Excel");
        // History stores bare file names, whereas the result list later stores absolute paths.
        java.util.List<String> fileNames = sourceFiles.stream().map(File::getName).collect(java.util.stream.Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        // 设置任务初始状态为运行中
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        // The lambda runs later on the task manager's side. It captures sourceFiles, history and
        // the request parameters, so they must stay unchanged after this point.
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                // 更新历史记录进度
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                // 使用传入的outputPath，如果没有则使用默认outputDir
                File taskOutputDir = (outputPath != null && !outputPath.trim().isEmpty())
                        ? new File(outputPath)
                        : new File(outputDir, taskId);
                // mkdirs also creates missing parent directories of a caller-supplied outputPath.
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();
                // 执行转换
                List<File> resultFiles = new ArrayList<>();
                // Progress for this endpoint spans 10 to 80 across the files. For example, with 4
                // files, the third file (processedCount 2) reports 10 + (int)(0.5 * 70) = 45.
                int processedCount = 0;
                for (File sourceFile : sourceFiles) {
                    // Output name is the source base name with .xlsx, so "page.html" becomes
                    // "page.xlsx" inside taskOutputDir, placed via FileUtil.resolveOutputFile.
                    String baseName = com.fenvanex.util.FileUtil.getFileNameWithoutExtension(sourceFile.getName());
                    File outFile = com.fenvanex.util.FileUtil.resolveOutputFile(taskOutputDir,
                            baseName + ".xlsx");
                    // 更新进度：正在转换当前文件
                    taskManager.updateTaskStatus(taskId, "running", 10 + (int)((float)processedCount / sourceFiles.size() * 70), 
                            "正在转换: " + sourceFile.getName(), "HTML转Excel");
                    // 更新历史记录进度
                    historyService.updateHistory(history.getId(), "running", 10 + (int)((float)processedCount / sourceFiles.size() * 70), 
                            "正在转换: " + sourceFile.getName());
                    // Files are converted one after another. An exception here skips all remaining
                    // files and the result recording, and jumps to the catch block.
                    com.fenvanex.util.FormatConvertUtil.convertHtmlToExcel(sourceFile, outFile);
                    resultFiles.add(outFile);
                    processedCount++;
                }
                // 设置结果文件
                java.util.List<String> resultFileNames = resultFiles.stream().map(File::getAbsolutePath).collect(java.util.stream.Collectors.toList());
                // Result files are recorded only after every file has converted, so a failed task
                // leaves no result list in its history.
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "HTML转Excel完成");
                // The history entry is marked completed before completeTask runs, and completeTask
                // then updates the task manager status and may build the zip.
                completeTask(taskId, "HTML转Excel", taskOutputDir, resultFiles, outputPath);
            } catch (Exception e) {
                // 记录错误到历史
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "HTML转Excel失败", e.getMessage());
            } finally {
                // Runs on success and on failure, removing the uploaded copies from uploadDir but
                // never the outputs.
                cleanupFiles(sourceFiles);
            }
        });
        // The caller receives only the task id; progress and the final result are available
        // through the task manager and the history record.
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * Excel格式转换
     */
    @PostMapping("/convert")
    public Result<Map<String, String>> convertFormat(
            @RequestParam(value = "files", required = false) MultipartFile[] files,
            @RequestParam(value = "paths", required = false) List<String> paths,
            @RequestParam(value = "filePaths", required = false) List<String> filePaths,
            @RequestParam("formats") List<String> formats,
            @RequestParam(value = "outputPath", required = false) String outputPath,
            @RequestParam(value = "compression", required = false) String compression,
            @RequestParam(value = "password", required = false) String password,
            @RequestParam(value = "encoding", required = false) String encoding,
            @RequestParam(value = "delimiter", required = false) String delimiter,
            @RequestParam(value = "pdfFont", required = false, defaultValue = "auto") String pdfFont,
            @RequestParam(value = "pdfFontEmbed", required = false, defaultValue = "true") boolean pdfFontEmbed) throws IOException {
        // Generated before validation, but it is only used if validation passes, because every
        // validation failure returns before any history record or task exists.
        String taskId = UUID.randomUUID().toString();

        // 互斥校验：files 与 paths/filePaths 不可同时传
        boolean hasUploadFiles = files != null && files.length > 0;
        // paths takes precedence when it is non-empty. For example, paths=[] with
        // filePaths=["/d/a.xlsx"] falls through to filePaths.
        List<String> finalPaths = (paths != null && !paths.isEmpty()) ? paths : filePaths;
        boolean hasPaths = finalPaths != null && !finalPaths.isEmpty();

        // An upload list and a path list are mutually exclusive, and at least one of them is
        // required.
        if (hasUploadFiles && hasPaths) {
            return Result.error(ResultCode.VALIDATE_FAILED, "files 与 paths/filePaths 不能同时传入");
        }
        if (!hasUploadFiles && !hasPaths) {
            return Result.error(ResultCode.VALIDATE_FAILED, "请上传 files 或传入 paths/filePaths");
        }

        // 统一构建源文件列表
        List<File> sourceFiles = new ArrayList<>();
        // 上传方式需要在任务完成后清理临时文件；路径方式不应删除用户原始文件
        List<File> tempFilesToCleanup = new ArrayList<>();

        // Only uploaded files go into tempFilesToCleanup, so files given by path are read in place
        // and left untouched after the task.
        if (hasUploadFiles) {
            List<File> saved = saveUploadFiles(files);
            sourceFiles.addAll(saved);
            tempFilesToCleanup.addAll(saved);
        } else {
            for (String p : finalPaths) {
                // Null and blank entries are skipped silently. If every entry is skipped, the
                // emptiness check below rejects the request.
                if (p == null) continue;
                String trimmed = p.trim();
                if (trimmed.isEmpty()) continue;
                File f = new File(trimmed);
                // A missing path or a directory fails the whole request immediately, even when
                // other listed paths are valid.
                if (!f.exists() || !f.isFile()) {
                    return Result.error(ResultCode.VALIDATE_FAILED, "文件不存在或不是文件: " + trimmed);
                }
                // Anything that detectExcelType does not classify as XLS or XLSX is rejected, so
                // path mode accepts only Excel workbooks.
                ExcelTypeEnum type = SheetProcessUtil.detectExcelType(f);
                if (type != ExcelTypeEnum.XLS && type != ExcelTypeEnum.XLSX) {
                    return Result.error(ResultCode.VALIDATE_FAILED, "仅支持 Excel 文件(xls/xlsx): " + trimmed);
                }
                // Locale.ROOT keeps the lowercase comparison independent of the server's default
                // locale.
                String lowerName = f.getName().toLowerCase(java.util.Locale.ROOT);
                boolean extSaysXls = lowerName.endsWith(".xls") && !lowerName.endsWith(".xlsx");
                boolean extSaysXlsx = lowerName.endsWith(".xlsx");
                if ((type == ExcelTypeEnum.XLS && extSaysXlsx) || (type == ExcelTypeEnum.XLSX && extSaysXls)) {
                    // 扩展名与真实格式不一致时仍接受，任务执行时给出提示
                }
                // Files whose extension disagrees with the detected type are still accepted here;
                // the mismatch is reported later by the pre-check inside the task.
                sourceFiles.add(f);
            }
            if (sourceFiles.isEmpty()) {
                return Result.error(ResultCode.VALIDATE_FAILED, "未解析到有效的 Excel 路径");
            }
        }

        // Copied into a final local so the lambda can report the file count whatever the input
        // mode was.
        final int totalCount = sourceFiles.size();
        // 创建操作历史记录
        OperationHistory history = historyService.createHistory("format", "格式转换");
        java.util.List<String> fileNames = sourceFiles.stream().map(File::getName).collect(java.util.stream.Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        // 设置任务初始状态为运行中
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        // 设置默认值：compression 默认 medium，encoding 默认 utf-8，delimiter 默认 ","
        String finalCompression = (compression != null) ? compression : "medium";
        // Defaults apply only when the parameter is absent; an empty string is passed through as
        // given.
        String finalEncoding = (encoding != null) ? encoding : "utf-8";
        String finalDelimiter = (delimiter != null) ? delimiter : ",";
        // pdfFont already defaults to "auto" through the request binding, so this ternary keeps
        // the same value.
        String finalPdfFont = (pdfFont != null) ? pdfFont : "auto";
        boolean finalPdfFontEmbed = pdfFontEmbed;
        // Unlike the other endpoints, this task's finally deletes tempFilesToCleanup rather than
        // sourceFiles, which protects files supplied by path.
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + totalCount + " 个文件");
                // 更新历史记录进度
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");

                // 进入耗时流程前，预检扩展名与真实格式不一致，并在任务状态中提示
                try {
                    // Counts files whose detected type disagrees with their extension, all
                    // reported at progress 12.
                    int warned = 0;
                    for (File f : sourceFiles) {
                        // Skips entries that disappeared or changed since validation instead of
                        // failing the pre-check.
                        if (f == null || !f.exists() || !f.isFile()) continue;
                        ExcelTypeEnum type = SheetProcessUtil.detectExcelType(f);
                        String lowerName = f.getName().toLowerCase(java.util.Locale.ROOT);
                        boolean extSaysXls = lowerName.endsWith(".xls") && !lowerName.endsWith(".xlsx");
                        boolean extSaysXlsx = lowerName.endsWith(".xlsx");
                        if ((type == ExcelTypeEnum.XLS && extSaysXlsx) || (type == ExcelTypeEnum.XLSX && extSaysXls)) {
                            warned++;
                            // At most five individual messages are emitted. With 7 mismatches,
                            // files 1 to 5 each get a message and one summary says 7 files, while
                            // files 6 and 7 get no message of their own.
                            if (warned <= 5) { // 最多展示5个，避免信息过长
                                taskManager.updateTaskStatus(taskId, "running", 12,
                                        "提示：检测到扩展名与真实格式不一致", "将按文件真实格式处理：" + f.getName());
                            }
                        }
                    }
                    // The summary is emitted only when more than five mismatches were found, so a
                    // run with five or fewer gets only the individual messages.
                    if (warned > 5) {
                        taskManager.updateTaskStatus(taskId, "running", 12,
                                "提示：检测到扩展名与真实格式不一致", "共有 " + warned + " 个文件将按真实格式处理");
                    }
                } catch (Exception ignore) {
                    // 预检失败不影响主流程
                }

                // 使用传入的outputPath，如果没有则使用默认outputDir
                File taskOutputDir = (outputPath != null && !outputPath.trim().isEmpty())
                        ? new File(outputPath)
                        : new File(outputDir, taskId);
                // The default folder is outputDir/<taskId>, so concurrent tasks without an
                // outputPath never share a folder.
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();
                // 更新进度：正在转换
                taskManager.updateTaskStatus(taskId, "running", 30, "正在转换格式...", 
                        "目标格式: " + formats);
                // 更新历史记录进度
                historyService.updateHistory(history.getId(), "running", 30, 
                        "正在转换格式: " + String.join(", ", formats));
                // 准备转换选项
                Map<String, String> convertOptions = new HashMap<>();
                convertOptions.put("compression", finalCompression);
                // password may be null; HashMap accepts a null value, so the key is always present
                // in the options.
                convertOptions.put("password", password);
                convertOptions.put("encoding", finalEncoding);
                convertOptions.put("delimiter", finalDelimiter);
                convertOptions.put("pdfFont", finalPdfFont);
                // The map holds only strings, so the flag is passed as "true" or "false".
                convertOptions.put("pdfFontEmbed", String.valueOf(finalPdfFontEmbed));

                // 使用带进度更新的批量转换方法
                List<File> resultFiles = FormatConvertUtil.batchConvertWithOptions(sourceFiles, taskOutputDir, formats, 
                        convertOptions, taskManager, taskId);
                // 设置结果文件
                java.util.List<String> resultFileNames = resultFiles.stream().map(File::getAbsolutePath).collect(java.util.stream.Collectors.toList());
                // Result paths come from whatever batchConvertWithOptions returned, which may be
                // several files per source when several formats are requested.
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "格式转换完成");
                // The outputPath passed here decides in completeTask whether a zip archive is
                // built.
                completeTask(taskId, "格式转换", taskOutputDir, resultFiles, outputPath);
            } catch (Exception e) {
                // 记录错误到历史
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "格式转换失败", e.getMessage());
            } finally {
                // In path mode this list is empty, so the finally block deletes nothing.
                cleanupFiles(tempFilesToCleanup);
            }
        });
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * Excel转图片
     * @param transparentBg 是否生成透明背景图片
     */
    @PostMapping("/image")
    public Result<Map<String, String>> convertToImage(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "format", defaultValue = "png") String format,
            @RequestParam(value = "outputPath", required = false) String outputPath,
            @RequestParam(value = "resolution", defaultValue = "300") Integer resolution,
            @RequestParam(value = "mergeAllSheets", defaultValue = "false") boolean mergeAllSheets,
            @RequestParam(value = "autoRowHeight", defaultValue = "false") boolean autoRowHeight,
            @RequestParam(value = "quality", required = false) Integer quality,
            @RequestParam(value = "colorMode", defaultValue = "rgb") String colorMode,
            @RequestParam(value = "scale", required = false) Integer scale,
            @RequestParam(value = "transparentBg", defaultValue = "false") boolean transparentBg) throws IOException {
        // Image conversion only accepts uploads; there is no path mode.
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = saveUploadFiles(files);
        // 创建操作历史记录
        OperationHistory history = historyService.createHistory("format", "Excel转图片");
        java.util.List<String> fileNames = sourceFiles.stream().map(File::getName).collect(java.util.stream.Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        // 设置任务初始状态为运行中
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        // 设置默认值
        int finalQuality = (quality != null) ? quality : 85;
        // Quality defaults to 85 and scale to 100 when absent, and both values also appear in
        // every per-file progress detail.
        int finalScale = (scale != null) ? scale : 100;
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                // 更新历史记录进度
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                // 使用传入的outputPath，如果没有则使用默认outputDir
                File taskOutputDir = (outputPath != null && !outputPath.trim().isEmpty())
                        ? new File(outputPath)
                        : new File(outputDir, taskId);
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();
                // 更新进度：正在转换为图片
                taskManager.updateTaskStatus(taskId, "running", 30, "正在转换为图片...", "目标格式: " + format);
                // 更新历史记录进度
                historyService.updateHistory(history.getId(), "running", 30, "正在转换为图片...");
                List<File> resultFiles = new ArrayList<>();
                // With zero files the loop never runs, so the division below is never reached with
                // a zero divisor.
                int totalFiles = sourceFiles.size();
                // Progress spans 30 to 90. For example, with 3 files, the second (processedCount
                // 1) reports 30 + (int)(1/3f * 60) = 50.
                int processedCount = 0;
                for (File sourceFile : sourceFiles) {
                    String baseName = com.fenvanex.util.FileUtil.getFileNameWithoutExtension(sourceFile.getName());
                    // 更新当前处理的文件
                    taskManager.updateTaskStatus(taskId, "running", 30 + (int)((float)processedCount / totalFiles * 60), 
                            "正在转换: " + sourceFile.getName(), 
                            String.format("质量:%d%%, 缩放:%d%%", finalQuality, finalScale));
                    // 更新历史记录进度
                    historyService.updateHistory(history.getId(), "running", 30 + (int)((float)processedCount / totalFiles * 60), 
                            "正在转换: " + sourceFile.getName());
                    // A single workbook can yield several images, depending on mergeAllSheets and
                    // the sheet count, which is why addAll is used.
                    List<File> images = com.fenvanex.util.FormatConvertUtil.convertToImageWithOptions(sourceFile, taskOutputDir, baseName, format, resolution, 
                            mergeAllSheets, autoRowHeight, finalQuality, colorMode, finalScale, transparentBg);
                    resultFiles.addAll(images);
                    processedCount++;
                }
                // 设置结果文件
                java.util.List<String> resultFileNames = resultFiles.stream().map(File::getAbsolutePath).collect(java.util.stream.Collectors.toList());
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "Excel转图片完成");
                completeTask(taskId, "Excel转图片", taskOutputDir, resultFiles, outputPath);
            } catch (Exception e) {
                // 记录错误到历史
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "Excel转图片失败", e.getMessage());
            } finally {
                cleanupFiles(sourceFiles);
            }
        });
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * 设置页眉页脚
     */
    @PostMapping("/setHeaderFooter")
    public Result<Map<String, String>> setHeaderFooter(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "header", required = false) String header,
            @RequestParam(value = "footer", required = false) String footer,
            @RequestParam(value = "outputPath", required = false) String outputPath) throws IOException {

        // header and footer may be null; they are captured by the lambda and passed unchanged for
        // every file.
        return processHeaderFooterTask(files, "设置页眉页脚", outputPath,
                (sourceFile, outputFile) -> FormatConvertUtil.setHeaderFooter(sourceFile, outputFile, header, footer));
    }

    /**
     * 删除页眉页脚
     */
    @PostMapping("/deleteHeaderFooter")
    public Result<Map<String, String>> deleteHeaderFooter(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "deleteOptions", required = false) List<String> deleteOptions,
            @RequestParam(value = "pageRange", required = false) String pageRange,
            @RequestParam(value = "outputPath", required = false) String outputPath) throws IOException {

        // A null or empty deleteOptions means both header and footer are removed.
        final List<String> finalOptions = (deleteOptions != null && !deleteOptions.isEmpty())
                ? deleteOptions : List.of("header", "footer");

        // pageRange is passed through unchanged and may be null.
        return processHeaderFooterTask(files, "删除页眉页脚", outputPath,
                (sourceFile, outputFile) -> FormatConvertUtil.deleteHeaderFooter(sourceFile, outputFile, finalOptions, pageRange));
    }

    /**
     * 页眉页脚类异步任务模板：提交任务、逐文件处理、生成下载包
     *
     * @param files      上传文件
     * @param taskName   操作名称
     * @param outputPath 输出路径
     * @param operation  单文件处理操作
     * @return 任务ID
     */
    private Result<Map<String, String>> processHeaderFooterTask(MultipartFile[] files, String taskName,
                                                                 String outputPath,
                                                                 java.util.function.BiConsumer<File, File> operation) throws IOException {
        // Shared by both header and footer endpoints; only the operation passed in differs, so
        // progress, history and cleanup behave the same for both.
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = saveUploadFiles(files);

        // 创建操作历史记录
        OperationHistory history = historyService.createHistory("format", taskName);
        java.util.List<String> fileNames = sourceFiles.stream().map(File::getName).collect(java.util.stream.Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        // 设置任务初始状态为运行中
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

        // The operation is a BiConsumer, which cannot throw checked exceptions, so any failure
        // reaches the catch below as an unchecked exception.
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                // 更新历史记录进度
                historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                File taskOutputDir = (outputPath != null && !outputPath.trim().isEmpty())
                        ? new File(outputPath)
                        : new File(outputDir, taskId);
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();

                // Progress spans 10 to 90. For example, with 5 files, the last (processedCount 4)
                // reports 10 + (int)(0.8 * 80) = 74.
                int processedCount = 0;
                List<File> resultFiles = new ArrayList<>();
                for (File sourceFile : sourceFiles) {
                    String baseName = com.fenvanex.util.FileUtil.getFileNameWithoutExtension(sourceFile.getName());
                    // The workbook is written back in its own format, so an .xls source keeps .xls
                    String outputExt = "xls".equalsIgnoreCase(FileUtil.getFileExtension(sourceFile.getName())) ? ".xls" : ".xlsx";
                    // The suffix keeps results distinct from their sources, so "report.xls"
                    // becomes "report_processed.xls" in taskOutputDir.
                    File outputFile = FileUtil.resolveOutputFile(taskOutputDir, baseName + "_processed" + outputExt);

                    // 更新进度：正在处理当前文件
                    taskManager.updateTaskStatus(taskId, "running", 10 + (int)((float)processedCount / sourceFiles.size() * 80),
                            "正在处理: " + sourceFile.getName(), taskName);
                    // 更新历史记录进度
                    historyService.updateHistory(history.getId(), "running", 10 + (int)((float)processedCount / sourceFiles.size() * 80),
                            "正在处理: " + sourceFile.getName());

                    // The operation writes outputFile itself; this method only records it as a
                    // result.
                    operation.accept(sourceFile, outputFile);
                    resultFiles.add(outputFile);
                    processedCount++;
                }

                // 设置结果文件
                java.util.List<String> resultFileNames = resultFiles.stream().map(File::getAbsolutePath).collect(java.util.stream.Collectors.toList());
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, taskName + "完成");

                // As in the other tasks, history is marked completed before the final task-manager
                // update and any zipping.
                completeTask(taskId, taskName, taskOutputDir, resultFiles, outputPath);
            } catch (Exception e) {
                // 记录错误到历史
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, taskName + "失败", e.getMessage());
            } finally {
                cleanupFiles(sourceFiles);
            }
        });
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * 任务完成处理：更新状态、打包下载、记录结果信息
     */
    private void completeTask(String taskId, String taskName, File taskOutputDir, List<File> resultFiles,
                              String userOutputPath) throws IOException {
        // 更新进度：保存文件到目标路径
        taskManager.updateTaskStatus(taskId, "running", 90, taskName + "完成...", 
                "文件已保存至: " + taskOutputDir.getAbsolutePath());
        // Stays null when the caller chose an outputPath, which selects the directory as the
        // download target below.
        File zipFile = null;
        // The blank test matches the one that chose the per-task folder, so zipping happens
        // exactly when results went to outputDir/<taskId>.
        if (userOutputPath == null || userOutputPath.trim().isEmpty()) {
            taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
            // The archive name joins the task name and task id, so each task gets its own zip in
            // tempDir.
            zipFile = new File(tempDir, taskName + "-" + taskId + ".zip");
            // Guards against a null list so the zip step still runs, producing an archive with no
            // entries.
            FileUtil.zipFiles(resultFiles != null ? resultFiles : Collections.emptyList(), zipFile);
        }
        // 更新进度：完成
        taskManager.updateTaskStatus(taskId, "running", 100, "处理完成", 
                "文件保存路径: " + taskOutputDir.getAbsolutePath());
        // Progress 100 is still reported as running; the task becomes complete only through the
        // completeTask call at the end.
        Map<String, Object> result = new HashMap<>();
        result.put("fileCount", resultFiles != null ? resultFiles.size() : 0);
        result.put("outputDir", taskOutputDir.getAbsolutePath());
        // outputDir and outputPath carry the same absolute path under two keys.
        result.put("outputPath", taskOutputDir.getAbsolutePath());
        if (zipFile != null) {
            result.put("zipFile", zipFile.getAbsolutePath());
            result.put("downloadFile", zipFile.getAbsolutePath());
        } else {
            // Without a zip, the download target is the output directory itself.
            result.put("downloadFile", taskOutputDir.getAbsolutePath());
        }
        // Publishes the result map as the task's final state. An IOException from zipping skips
        // this call and reaches the caller's catch, which marks the task failed.
        taskManager.completeTask(taskId, taskName + "完成", result);
    }

    /**
     * 保存上传文件到上传目录，并返回文件对象列表
     */
    private List<File> saveUploadFiles(MultipartFile[] files) throws IOException {
        // Files are saved in request order, so indexes in the returned list match the uploaded
        // array.
        List<File> sourceFiles = new ArrayList<>();
        File dir = new File(uploadDir);
        // Creates the upload directory on first use, including missing parents.
        if (!dir.exists()) dir.mkdirs();
        for (MultipartFile file : files) {
            // Each client-supplied name is sanitized before being joined to the upload directory.
            String original = com.fenvanex.util.FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
            // FileUtil.resolveUniqueFile picks the actual destination for the sanitized name
            // inside uploadDir.
            File dest = com.fenvanex.util.FileUtil.resolveUniqueFile(new File(dir, original));
            // An IOException here propagates out of the endpoint before any history record or task
            // is created, and files saved earlier in this loop stay in uploadDir.
            file.transferTo(dest);
            sourceFiles.add(dest);
        }
        return sourceFiles;
    }

    /**
     * 清理临时文件
     */
    private void cleanupFiles(List<File> files) {
        // Deletes each listed file through FileUtil.deleteFile; only files listed here are
        // touched, never output or zip files.
        for (File file : files) {
            com.fenvanex.util.FileUtil.deleteFile(file);
        }
    }

}
