/*
 * Accepts uploaded CSV files over HTTP and runs either splitting by row count or vertical merging
 * as a background task through AsyncTaskManager, answering at once with only a task id. Each task
 * reports progress through updateTaskStatus, writes into a per-task output directory, zips that
 * directory into the temp directory and records the zip in taskResultMap before calling
 * completeTask, or calls failTask on any exception. Clients follow the same task id over the SSE
 * or status endpoint and then fetch the zip from the download endpoint. Saved uploads are deleted
 * when each task ends, on success or failure.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.CsvMergeSplitUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.SseUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * CSV拆分 + CSV合并 控制器
 */
@RestController
@RequestMapping("/api/csv")
public class CsvMergeSplitController {

    @Autowired
    private AsyncTaskManager taskManager;

    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * Maps a task id to its finished zip. It is concurrent because background task threads write
     * it while request threads read it in getTaskStatus and download. An entry appears only after
     * zipping succeeded.
     */
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    /**
     * CSV按行数拆分
     * 可选保留表头，支持多文件
     */
    @PostMapping("/splitByRows")
    public Result<Map<String, String>> splitByRows(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("rowsPerFile") int rowsPerFile,
            @RequestParam(value = "includeHeader", defaultValue = "true") boolean includeHeader,
            @RequestParam(value = "outputPath", required = false) String outputPath) throws IOException {

        // The same random id keys the task manager, the SSE stream, the zip file name and
        // taskResultMap.
        String taskId = UUID.randomUUID().toString();

        // 保存上传文件
        List<File> sourceFiles = new ArrayList<>();
        // Uploads are copied to disk here, on the request thread, so the background task only
        // works with plain File objects.
        for (MultipartFile f : files) {
            sourceFiles.add(saveUploadFile(f, uploadDir));
        }

        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "\u6b63\u5728\u8bfb\u53d6\u6587\u4ef6...", "\u5f00\u59cb\u5904\u7406 " + files.length + " \u4e2a\u6587\u4ef6");

                File taskOutputDir = FileUtil.resolveTaskOutputDir(outputPath, outputDir, taskId, "csv-split");
                int processed = 0;
                List<File> allOutputs = new ArrayList<>();

                for (File src : sourceFiles) {
                    // Progress runs from 10 to 80 across the sources. With 4 files it reads 10,
                    // 27, 45 and 62, because for example (float) 1 / 4 * 70 = 17.5 is truncated to
                    // 17.
                    taskManager.updateTaskStatus(taskId, "running",
                            10 + (int) ((float) processed / sourceFiles.size() * 70), "\u6b63\u5728\u62c6\u5206: " + src.getName(), "rowsPerFile=" + rowsPerFile);

                    // Each source gets its own subdirectory named by its base name, so the parts
                    // from different inputs are kept apart inside the task directory.
                    File fileOutDir = new File(taskOutputDir, FileUtil.getFileNameWithoutExtension(src.getName()));
                    if (!fileOutDir.exists()) fileOutDir.mkdirs();

                    // Sources are always read as UTF-8; the returned list only feeds the file
                    // count.
                    List<File> outputs = CsvMergeSplitUtil.splitByRows(src, fileOutDir, rowsPerFile, includeHeader, StandardCharsets.UTF_8);
                    allOutputs.addAll(outputs);
                    processed++;
                }

                taskManager.updateTaskStatus(taskId, "running", 90, "\u62c6\u5206\u5b8c\u6210\uff0c\u6b63\u5728\u6253\u5305...", "\u5171\u751f\u6210 " + allOutputs.size() + " \u4e2a\u6587\u4ef6");

                // The zip goes to tempDir, outside taskOutputDir, so the archive is never written
                // into the directory being packed.
                File zipFile = new File(tempDir, "csv-split-" + taskId + ".zip");
                FileUtil.zipDirectory(taskOutputDir, zipFile);
                // The entry is stored before completeTask, so getTaskStatus can already answer
                // completed for a moment while the task manager still shows running.
                taskResultMap.put(taskId, zipFile);

                taskManager.updateTaskStatus(taskId, "running", 100, "\u6253\u5305\u5b8c\u6210", "");
                // outputPath and downloadFile repeat the values of outputDir and zipFile under a
                // second key each.
                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", allOutputs.size());
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                result.put("zipFile", zipFile.getAbsolutePath());
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                result.put("downloadFile", zipFile.getAbsolutePath());

                taskManager.completeTask(taskId, "CSV\u62c6\u5206\u5b8c\u6210", result);
            } catch (Exception e) {
                // Any exception from resolving, splitting or zipping lands here. No taskResultMap
                // entry is made, so download answers 404 for this id.
                taskManager.failTask(taskId, "CSV\u62c6\u5206\u5931\u8d25", e.getMessage());
            } finally {
                // This runs on both the success and the failure path, so uploaded copies never
                // outlive their task.
                for (File f : sourceFiles) FileUtil.deleteFile(f);
            }
        });

        return Result.success(Map.of("taskId", taskId), "\u4efb\u52a1\u5df2\u63d0\u4ea4");
    }

    /**
     * CSV合并 (纵向追加，支持去重表头)
     */
    @PostMapping("/merge")
    public Result<Map<String, String>> merge(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "includeHeader", defaultValue = "true") boolean includeHeader,
            @RequestParam(value = "dedupeHeader", defaultValue = "true") boolean dedupeHeader,
            @RequestParam(value = "outputFileName", required = false) String outputFileName,
            @RequestParam(value = "outputPath", required = false) String outputPath,
            @RequestParam(value = "delimiter", defaultValue = ",") String delimiter) throws IOException {

        String taskId = UUID.randomUUID().toString();

        // 保存上传文件
        List<File> sourceFiles = new ArrayList<>();
        for (MultipartFile f : files) {
            sourceFiles.add(saveUploadFile(f, uploadDir));
        }

        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "\u6b63\u5728\u8bfb\u53d6\u6587\u4ef6...", "\u5f00\u59cb\u5408\u5e76 " + files.length + " \u4e2a\u6587\u4ef6");

                File taskOutputDir = FileUtil.resolveTaskOutputDir(outputPath, outputDir, taskId, "csv-merge");

                // A blank or missing name falls back to merged_ plus the current millis. The
                // suffix check ignores case: "Report.CSV" is kept as is, while "report" becomes
                // "report.csv".
                String name = (outputFileName != null && !outputFileName.trim().isEmpty())
                        ? outputFileName
                        : "merged_" + System.currentTimeMillis() + ".csv";
                if (!name.toLowerCase().endsWith(".csv")) {
                    name = name + ".csv";
                }
                // A name such as "../x.csv" resolves outside the task directory and makes the task
                // fail instead of writing there.
                File targetCsv = resolveInsideDir(taskOutputDir, name);

                // The delimiter is passed through as given. The util's result map may report the
                // delimiter it actually used, which is returned below as usedDelimiter.
                Map<String, Object> mergeResult = CsvMergeSplitUtil.merge(sourceFiles, targetCsv, includeHeader, dedupeHeader, StandardCharsets.UTF_8, delimiter);

                taskManager.updateTaskStatus(taskId, "running", 90, "\u5408\u5e76\u5b8c\u6210\uff0c\u6b63\u5728\u6253\u5305...", "");

                File zipFile = new File(tempDir, "csv-merge-" + taskId + ".zip");
                FileUtil.zipDirectory(taskOutputDir, zipFile);
                taskResultMap.put(taskId, zipFile);

                taskManager.updateTaskStatus(taskId, "running", 100, "\u6253\u5305\u5b8c\u6210", "");
                Map<String, Object> result = new HashMap<>();
                // Fixed at 1 because the merge writes a single target CSV.
                result.put("fileCount", 1);
                // Only keys the util actually returned with non-null values are copied, so a
                // missing statistic is left out rather than sent as null.
                if (mergeResult != null) {
                    Object mergedRowCount = mergeResult.get("mergedRowCount");
                    Object totalRows = mergeResult.get("totalRows");
                    Object usedDelimiter = mergeResult.get("delimiter");
                    if (mergedRowCount != null) result.put("mergedRowCount", mergedRowCount);
                    if (totalRows != null) result.put("totalRows", totalRows);
                    if (usedDelimiter != null) result.put("usedDelimiter", usedDelimiter);
                }
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                result.put("zipFile", zipFile.getAbsolutePath());
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                result.put("downloadFile", zipFile.getAbsolutePath());

                taskManager.completeTask(taskId, "CSV\u5408\u5e76\u5b8c\u6210", result);
            } catch (Exception e) {
                taskManager.failTask(taskId, "CSV\u5408\u5e76\u5931\u8d25", e.getMessage());
            } finally {
                for (File f : sourceFiles) FileUtil.deleteFile(f);
            }
        });

        return Result.success(Map.of("taskId", taskId), "\u4efb\u52a1\u5df2\u63d0\u4ea4");
    }

    /**
     * SSE进度
     */
    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        return SseUtil.createSseEmitter(taskId);
    }

    /**
     * 查询状态
     */
    @GetMapping("/status/{taskId}")
    public Result<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        Map<String, Object> statusMap = new HashMap<>();
        // A recorded zip counts as completed with progress 100 without asking the task manager.
        if (taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return Result.success(statusMap);
        }
        String status = taskManager.getTaskStatus(taskId);
        statusMap.put("status", status);
        // The task manager answers "idle" for this id, and the client is told not_found instead.
        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "not_found");
        }
        return Result.success(statusMap);
    }

    /**
     * 下载ZIP
     */
    @GetMapping("/download")
    public ResponseEntity<Resource> download(@RequestParam("taskId") String taskId) throws IOException {
        File zipFile = taskResultMap.get(taskId);
        // This gives 404 both for an unknown id and for a recorded zip whose file no longer exists
        // on disk.
        if (zipFile == null || !zipFile.exists()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }
        FileSystemResource resource = new FileSystemResource(zipFile);
        // The name is percent-encoded to fit the filename*=UTF-8'' form of the Content-Disposition
        // header.
        String filename = URLEncoder.encode(zipFile.getName(), StandardCharsets.UTF_8.toString());
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + filename)
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(resource);
    }

    private File resolveInsideDir(File baseDir, String name) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links, so the prefix test compares real
        // locations. "../a.csv" lands in the parent and throws, and "." equals base and throws
        // too, so only a path strictly below base is returned.
        File base = baseDir.getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
            throw new IOException("\u975e\u6cd5\u7684\u8f93\u51fa\u6587\u4ef6\u540d: " + name);
        }
        return target;
    }

    /**
     * The directory is created on demand. The sanitized original name under it goes through
     * FileUtil.resolveUniqueFile, and the file that returns receives the uploaded bytes and is
     * handed back for the task to process and later delete.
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
