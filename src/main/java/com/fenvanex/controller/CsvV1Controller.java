/*
 * Exposes two asynchronous endpoints under /api/v1/csv, one that splits uploaded CSV files and one
 * that merges them. Each endpoint writes the uploads to disk, creates an operation history record
 * and submits a background task keyed by a random UUID, then returns that id at once. The task
 * reports progress and its final result through AsyncTaskManager, while OperationHistoryService
 * keeps a parallel status record. The task hands the CSV work to CsvMergeSplitUtil, may zip the
 * output directory into the temp directory, and deletes the saved uploads in a finally block
 * whether it succeeds or fails.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.CsvMergeSplitUtil;
import com.fenvanex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

@RestController
@RequestMapping("/api/v1/csv")
public class CsvV1Controller {

    /**
     * Receives status, progress, completion and failure for each task id; the lambdas submitted to
     * it do the actual splitting and merging.
     */
    @Autowired
    private AsyncTaskManager taskManager;

    /**
     * Keeps one record per request that mirrors the task's progress, its source and result files,
     * and any error message.
     */
    @Autowired
    private com.fenvanex.service.OperationHistoryService historyService;

    /**
     * Uploads are saved here before processing and deleted when the background task ends.
     */
    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    /**
     * Zip archives are written here, named csv-split-<taskId>.zip or csv-merge-<taskId>.zip.
     */
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Fallback base passed to resolveTaskOutputDir when no outputPath is given; it is also
     * recorded in the history before the task resolves the real directory.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * Splits each uploaded file by row count, size or column value, and returns only the task id;
     * the outputs and zip location are later delivered through completeTask.
     */
    @PostMapping("/splitAsync")
    public Result<Map<String, String>> splitAsync(@RequestParam("files") MultipartFile[] files,
                                                  @RequestParam("splitType") String splitType,
                                                  @RequestParam(value = "splitRowCount", required = false) Integer splitRowCount,
                                                  @RequestParam(value = "splitSize", required = false) Integer splitSize,
                                                  @RequestParam(value = "conditionColumn", required = false) String conditionColumn,
                                                  @RequestParam(value = "encoding", defaultValue = "utf-8") String encoding,
                                                  @RequestParam(value = "delimiter", defaultValue = ",") String delimiter,
                                                  @RequestParam(value = "fileNameRule", required = false) String fileNameRule,
                                                  @RequestParam(value = "includeHeader", defaultValue = "true") boolean includeHeader,
                                                  @RequestParam(value = "outputPath", required = false) String outputPath,
                                                  @RequestParam(value = "openAfterSplit", defaultValue = "false") boolean openAfterSplit) throws IOException {
        // The same id names the task, goes into the resolved output directory and into the zip
        // file name.
        String taskId = UUID.randomUUID().toString();

        // Uploads are copied to disk on the request thread, so the background task only works with
        // these File objects and not with the request's MultipartFile contents.
        ArrayList<File> sourceFiles = new ArrayList<>();
        for (MultipartFile f : files) {
            sourceFiles.add(saveUploadFile(f, uploadDir));
        }

        // 创建操作历史记录
        com.fenvanex.entity.OperationHistory history = historyService.createHistory("csv", "CSV拆分");
        java.util.List<String> fileNames = sourceFiles.stream().map(File::getName).collect(java.util.stream.Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

        // The lambda captures the request parameters and uses the files array only for its length
        // in the first status message.
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 5, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 5, "正在读取文件...");

                File taskOutputDir = FileUtil.resolveTaskOutputDir(outputPath, outputDir, taskId, "csv-split");
                historyService.setOutputPath(history.getId(), taskOutputDir.getAbsolutePath());
                Charset charset = parseCharset(encoding);

                int processed = 0;
                List<File> allOutputs = new ArrayList<>();
                for (File src : sourceFiles) {
                    // Progress moves from 5 to 75 across the files; float division avoids integer
                    // truncation to zero, so with 3 files and processed=1 the value is 5 +
                    // (int)(0.333 * 70) = 28.
                    int baseProgress = 5 + (int) ((processed / (float) Math.max(1, sourceFiles.size())) * 70);
                    taskManager.updateTaskStatus(taskId, "running", baseProgress, "正在拆分: " + src.getName(), "splitType=" + splitType);
                    historyService.updateHistory(history.getId(), "running", baseProgress, "正在拆分: " + src.getName());

                    // Each source gets its own subfolder named after its base name, so the split
                    // parts of different inputs do not collide.
                    File fileOutDir = new File(taskOutputDir, FileUtil.getFileNameWithoutExtension(src.getName()));
                    if (!fileOutDir.exists()) {
                        fileOutDir.mkdirs();
                    }

                    // A bad splitType or conditionColumn throws here and aborts the whole task,
                    // including the files not yet processed.
                    List<File> outputs = splitOne(src, fileOutDir, splitType, splitRowCount, splitSize,
                            conditionColumn, includeHeader, charset, delimiter);
                    allOutputs.addAll(outputs);
                    processed++;
                }

                taskManager.updateTaskStatus(taskId, "running", 90, "拆分完成...", "共生 " + allOutputs.size() + " 个文件");
                List<String> resultFileNames = allOutputs.stream().map(File::getAbsolutePath).collect(java.util.stream.Collectors.toList());
                historyService.setResultFiles(history.getId(), resultFileNames);
                // History is marked completed before zipping, so a later zip failure reaches the
                // catch, which records the error on the history and fails the task.
                historyService.updateHistory(history.getId(), "completed", 100, "CSV拆分完成");

                File zipFile = null;
                // A zip is only built when the caller gave no outputPath, or only whitespace; with
                // an explicit path the files stay in place and the result has no zipFile or
                // downloadFile keys.
                if (outputPath == null || outputPath.trim().isEmpty()) {
                    taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
                    zipFile = new File(tempDir, "csv-split-" + taskId + ".zip");
                    FileUtil.zipDirectory(taskOutputDir, zipFile);
                }

                taskManager.updateTaskStatus(taskId, "running", 100, "处理完成", "");

                // zipFile and downloadFile carry the same path, and outputDir and outputPath both
                // carry the task directory.
                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", allOutputs.size());
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                if (zipFile != null) {
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                }
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                result.put("openAfterSplit", openAfterSplit);
                if (fileNameRule != null) {
                    result.put("fileNameRule", fileNameRule);
                }
                taskManager.completeTask(taskId, "CSV拆分完成", result);
            } catch (Exception e) {
                // e.getMessage() may be null for some exceptions, and that null is passed on to
                // both the history and the task manager.
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "CSV拆分失败", e.getMessage());
            } finally {
                // Runs on success and on failure, so uploaded inputs never outlive the task.
                for (File f : sourceFiles) {
                    FileUtil.deleteFile(f);
                }
            }
        });

        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * Merges all uploaded files into one CSV in the task directory, always zips that directory,
     * and returns the task id straight away.
     */
    @PostMapping("/mergeAsync")
    public Result<Map<String, String>> mergeAsync(@RequestParam("files") MultipartFile[] files,
                                                  @RequestParam(value = "encoding", defaultValue = "utf-8") String encoding,
                                                  @RequestParam(value = "delimiter", defaultValue = ",") String delimiter,
                                                  @RequestParam(value = "includeHeader", defaultValue = "true") boolean includeHeader,
                                                  @RequestParam(value = "dedupeHeader", defaultValue = "true") boolean dedupeHeader,
                                                  @RequestParam(value = "outputFileName", required = false) String outputFileName,
                                                  @RequestParam(value = "outputPath", required = false) String outputPath,
                                                  @RequestParam(value = "openAfterMerge", defaultValue = "false") boolean openAfterMerge) throws IOException {
        String taskId = UUID.randomUUID().toString();

        ArrayList<File> sourceFiles = new ArrayList<>();
        for (MultipartFile f : files) {
            sourceFiles.add(saveUploadFile(f, uploadDir));
        }

        // 创建操作历史记录
        com.fenvanex.entity.OperationHistory history = historyService.createHistory("csv", "CSV合并");
        java.util.List<String> fileNames = sourceFiles.stream().map(File::getName).collect(java.util.stream.Collectors.toList());
        historyService.setSourceFiles(history.getId(), fileNames);
        historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
        historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 5, "正在读取文件...", "开始合并 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 5, "正在读取文件...");

                File taskOutputDir = FileUtil.resolveTaskOutputDir(outputPath, outputDir, taskId, "csv-merge");
                historyService.setOutputPath(history.getId(), taskOutputDir.getAbsolutePath());

                // A blank or missing name becomes merged_<epoch millis>.csv; the extension check
                // ignores case, so "Report.CSV" is kept as is and "report" becomes "report.csv".
                String name = (outputFileName != null && !outputFileName.trim().isEmpty())
                        ? outputFileName
                        : ("merged_" + System.currentTimeMillis() + ".csv");
                if (!name.toLowerCase().endsWith(".csv")) {
                    name = name + ".csv";
                }

                Charset charset = parseCharset(encoding);

                taskManager.updateTaskStatus(taskId, "running", 30, "正在合并CSV...", "目标文件: " + name);
                historyService.updateHistory(history.getId(), "running", 30, "正在合并CSV...");

                File mergedFile = new File(taskOutputDir, name);
                // The caller-supplied name could contain path segments such as "../x.csv"; this
                // check runs before any file is written.
                ensureInsideDir(taskOutputDir, mergedFile);
                // The returned map may be null, and its statistics keys are optional; the code
                // below copies only the keys that are present.
                Map<String, Object> mergeResult = CsvMergeSplitUtil.merge(sourceFiles, mergedFile, includeHeader, dedupeHeader, charset, delimiter);

                taskManager.updateTaskStatus(taskId, "running", 90, "合并完成，正在打包...", "");
                
                List<String> resultFileNames = new ArrayList<>();
                resultFileNames.add(mergedFile.getAbsolutePath());
                historyService.setResultFiles(history.getId(), resultFileNames);
                historyService.updateHistory(history.getId(), "completed", 100, "CSV合并完成");

                // Unlike split, merge zips even when an explicit outputPath was given.
                File zipFile = new File(tempDir, "csv-merge-" + taskId + ".zip");
                FileUtil.zipDirectory(taskOutputDir, zipFile);

                Map<String, Object> result = new HashMap<>();
                // Always 1, because merge produces a single output file.
                result.put("fileCount", 1);
                if (mergeResult != null) {
                    Object mergedRowCount = mergeResult.get("mergedRowCount");
                    Object totalRows = mergeResult.get("totalRows");
                    Object usedDelimiter;
                    if (mergedRowCount != null) {
                        result.put("mergedRowCount", mergedRowCount);
                    }
                    if (totalRows != null) {
                        result.put("totalRows", totalRows);
                    }
                    if ((usedDelimiter = mergeResult.get("delimiter")) != null) {
                        result.put("usedDelimiter", usedDelimiter);
                    }
                }
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                result.put("zipFile", zipFile.getAbsolutePath());
                result.put("downloadFile", zipFile.getAbsolutePath());
                result.put("openAfterMerge", openAfterMerge);
                taskManager.completeTask(taskId, "CSV合并完成", result);
            } catch (Exception e) {
                historyService.setError(history.getId(), e.getMessage());
                taskManager.failTask(taskId, "CSV合并失败", e.getMessage());
            } finally {
                for (File f : sourceFiles) {
                    FileUtil.deleteFile(f);
                }
            }
        });

        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    /**
     * Chooses the split strategy and fills in defaults; a null splitType means "row", and the
     * delimiter is only passed on for the "condition" strategy.
     */
    private List<File> splitOne(File src,
                                File outDir,
                                String splitType,
                                Integer splitRowCount,
                                Integer splitSize,
                                String conditionColumn,
                                boolean includeHeader,
                                Charset charset,
                                String delimiter) {
        if (splitType == null) {
            splitType = "row";
        }

        switch (splitType) {
            case "row": {
                // A missing, zero or negative count falls back to 1000 rows per part.
                int rows = (splitRowCount != null && splitRowCount > 0) ? splitRowCount : 1000;
                return CsvMergeSplitUtil.splitByRows(src, outDir, rows, includeHeader, charset);
            }
            case "size": {
                // The size is in kilobytes; a missing or non-positive value falls back to 1024 KB.
                int kb = (splitSize != null && splitSize > 0) ? splitSize : 1024;
                return CsvMergeSplitUtil.splitBySize(src, outDir, kb, includeHeader, charset);
            }
            case "condition": {
                int colIdx = parseConditionColumn(conditionColumn);
                // An empty delimiter would make column splitting meaningless, so it falls back to
                // a comma.
                String delim = (delimiter != null && !delimiter.isEmpty()) ? delimiter : ",";
                return CsvMergeSplitUtil.splitByCondition(src, outDir, colIdx, includeHeader, charset, delim);
            }
            default:
                throw new IllegalArgumentException("不支持的 splitType: " + splitType);
        }
    }

    /**
     * Converts the 1-based column number from the request into a 0-based index, so "3" gives 2;
     * blank or missing input selects the first column (index 0), and non-numeric or non-positive
     * input throws.
     */
    private int parseConditionColumn(String conditionColumn) {
        if (conditionColumn == null || conditionColumn.trim().isEmpty()) {
            return 0;
        }
        String s = conditionColumn.trim();
        final int v;
        try {
            v = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("conditionColumn 必须是数字(从1开始): " + conditionColumn);
        }
        if (v <= 0) {
            throw new IllegalArgumentException("conditionColumn 必须 >= 1");
        }
        return v - 1;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix check, so a name
     * escaping the directory is rejected, and so is a target that resolves to the directory
     * itself.
     */
    private void ensureInsideDir(File baseDir, File target) throws IOException {
        java.nio.file.Path base = baseDir.getCanonicalFile().toPath();
        java.nio.file.Path resolved = target.getCanonicalFile().toPath();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException("输出文件名无效: " + target.getName());
        }
    }

    /**
     * Blank, unknown or illegal charset names fall back to UTF-8 instead of failing the task, so a
     * misspelled encoding silently reads the file as UTF-8.
     */
    private Charset parseCharset(String encoding) {
        if (encoding == null || encoding.isBlank()) {
            return StandardCharsets.UTF_8;
        }
        try {
            return Charset.forName(encoding);
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Saves one upload under targetDir, creating the directory on first use.
     */
    private File saveUploadFile(MultipartFile file, String targetDir) throws IOException {
        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The client's filename is sanitized first, and resolveUniqueFile then picks a file name
        // that keeps two uploads with the same name apart.
        String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        File dest = FileUtil.resolveUniqueFile(new File(dir, original));
        file.transferTo(dest);
        return dest;
    }
}
