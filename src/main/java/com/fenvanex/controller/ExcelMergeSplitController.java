/*
 * Accepts uploaded Excel workbooks, runs a merge or split as an asynchronous task through
 * AsyncTaskManager, and serves the zipped result afterwards. Each POST saves the uploads under
 * tempDir/<taskId> on the request thread, submits a lambda that does the work and reports
 * progress, and returns the taskId at once. On success the lambda records the zip in
 * taskResultMap. This is a concurrent in-memory map that worker and request threads share. The
 * status, openDir and download endpoints look tasks up there, so they find only tasks that
 * succeeded in this process. Clients therefore call merge or split first, then poll status or the
 * progress stream, and then download.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelMergeSplitUtil;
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
 * Excel合并拆分控制器
 */
@RestController
@RequestMapping("/api/excel")
public class ExcelMergeSplitController {

    @Autowired
    private AsyncTaskManager taskManager;

    /**
     * Base for per-task work folders; every request creates tempDir/<taskId>, which holds the
     * uploads and the zip and is never deleted by this class.
     */
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    // 存储任务ID到结果文件的映射
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    /**
     * 合并Excel文件
     */
    @PostMapping("/merge")
    public Result<Map<String, String>> mergeExcel(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("mergeType") String mergeType,
            @RequestParam(value = "includeHeader", defaultValue = "true") boolean includeHeader,
            @RequestParam(value = "outputPath", required = false) String outputPath,
            @RequestParam(value = "outputFileName", required = false) String outputFileName) throws IOException {

        // The random UUID names both the work directory and the task, which keeps concurrent
        // requests in separate upload folders.
        String taskId = UUID.randomUUID().toString();

        // 保存上传的文件
        File workDir = new File(tempDir, taskId);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        // Uploads are written to disk here, before the task is submitted, because the lambda runs
        // after this request has returned.
        List<File> sourceFiles = new ArrayList<>();
        for (MultipartFile file : files) {
            String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
            File dest = FileUtil.resolveUniqueFile(new File(workDir, original));
            file.transferTo(dest);
            sourceFiles.add(dest);
        }

        // 提交异步任务
        taskManager.submitTask(taskId, () -> {
            try {
                // Runs on the task manager's worker; progress goes from 20 here straight to
                // completion with no intermediate updates.
                taskManager.updateTaskStatus(taskId, "running", 20, "正在合并 Excel...", "合并类型: " + mergeType);

                // Example: outputFileName "report" becomes "report.xlsx", "Report.XLSX" is kept
                // because the check lowercases the name, and a null or empty name yields
                // "merged_<millis>.xlsx".
                String finalFileName = (outputFileName != null && !outputFileName.isEmpty())
                        ? outputFileName
                        : "merged_" + System.currentTimeMillis() + ".xlsx";
                if (!finalFileName.toLowerCase().endsWith(".xlsx")) {
                    finalFileName += ".xlsx";
                }

                // A blank outputPath (checked after trim) keeps the result in workDir next to the
                // zip. Otherwise a fresh subdirectory tagged excel-merge is made under the given
                // path, which is passed untrimmed.
                File outputDir = (outputPath != null && !outputPath.trim().isEmpty())
                        ? FileUtil.createUniqueOutputSubdirectory(new File(outputPath), "excel-merge")
                        : workDir;
                File targetFile = FileUtil.resolveOutputFile(outputDir, finalFileName);

                ExcelMergeSplitUtil.mergeExcelFiles(sourceFiles, targetFile, mergeType, includeHeader);

                // 生成zip压缩包供下载
                File zipFile = new File(workDir, "merge-result-" + taskId + ".zip");
                // Even a single merged file is zipped, so download always serves
                // merge-result-<taskId>.zip from workDir.
                FileUtil.zipFiles(java.util.List.of(targetFile), zipFile);
                // The entry is written only after the zip exists, so status reports completed and
                // download works only for successful tasks; nothing in this class removes entries.
                taskResultMap.put(taskId, zipFile);

                // 任务完成
                taskManager.completeTask(taskId, "合并完成", Map.of(
                    "zipFile", zipFile.getAbsolutePath(),
                    "downloadFile", zipFile.getAbsolutePath(),
                    "outputPath", targetFile.getParentFile().getAbsolutePath()
                ));

            } catch (Exception e) {
                // Any failure, from the util or from zipping, is reported with the exception
                // message and leaves no map entry, so status falls back to the task manager.
                taskManager.failTask(taskId, "合并失败", e.getMessage());
            } finally {
                // Only the uploaded copies are deleted, after success or failure; the work
                // directory, output and zip stay available for download.
                sourceFiles.forEach(FileUtil::deleteFile);
            }
        });

        return Result.success(Map.of("taskId", taskId), "合并任务已提交");
    }

    /**
     * 拆分 Excel 文件
     */
    @PostMapping("/split")
    public Result<Map<String, String>> splitExcel(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("splitType") String splitType,
            @RequestParam(value = "splitCount", defaultValue = "1") int splitCount,
            @RequestParam(value = "includeHeader", defaultValue = "true") boolean includeHeader,
            @RequestParam(value = "conditionColumn", required = false) String conditionColumn,
            @RequestParam(value = "outputPath", required = false) String outputPath) throws IOException {

        String taskId = UUID.randomUUID().toString();

        File workDir = new File(tempDir, taskId);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        List<File> sourceFiles = new ArrayList<>();
        for (MultipartFile file : files) {
            // Unlike merge, each upload goes straight to its sanitized name without passing
            // through resolveUniqueFile.
            File sourceFile = new File(workDir, FileUtil.sanitizeOriginalFilename(file.getOriginalFilename()));
            file.transferTo(sourceFile);
            sourceFiles.add(sourceFile);
        }

        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 20, "正在拆分 Excel...", "拆分类型: " + splitType);

                // Without outputPath the pieces go to workDir/output, and the mkdirs below creates
                // that folder in this case.
                File outputDir = (outputPath != null && !outputPath.trim().isEmpty())
                        ? FileUtil.createUniqueOutputSubdirectory(new File(outputPath), "excel-split")
                        : new File(workDir, "output");
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                List<File> allResultFiles = new ArrayList<>();

                for (File sourceFile : sourceFiles) {
                    List<File> resultFiles;

                    // splitType is matched case-insensitively. splitCount (default 1) feeds only
                    // the row and column modes, and conditionColumn, possibly null, feeds only the
                    // condition mode. An unknown type throws on the first file and ends the task
                    // through the catch.
                    if ("sheet".equalsIgnoreCase(splitType)) {
                        resultFiles = ExcelMergeSplitUtil.splitBySheet(sourceFile, outputDir);
                    } else if ("row".equalsIgnoreCase(splitType)) {
                        resultFiles = ExcelMergeSplitUtil.splitByRows(
                            sourceFile, outputDir, splitCount, includeHeader);
                    } else if ("column".equalsIgnoreCase(splitType)) {
                        resultFiles = ExcelMergeSplitUtil.splitByColumns(
                            sourceFile, outputDir, splitCount, includeHeader);
                    } else if ("condition".equalsIgnoreCase(splitType)) {
                        resultFiles = ExcelMergeSplitUtil.splitByCondition(
                            sourceFile, outputDir, conditionColumn, includeHeader);
                    } else {
                        throw new IllegalArgumentException("Unsupported split type: " + splitType);
                    }
                    allResultFiles.addAll(resultFiles);
                }

                // Zero pieces across all source files counts as a failure rather than producing an
                // empty zip.
                if (allResultFiles.isEmpty()) {
                    throw new RuntimeException("没有生成任何文件");
                }

                File zipFile = new File(workDir, "split-result-" + taskId + ".zip");
                // Pieces from every source file go into one zip, split-result-<taskId>.zip, in
                // workDir.
                FileUtil.zipFiles(allResultFiles, zipFile);
                taskResultMap.put(taskId, zipFile);

                // 任务完成
                taskManager.completeTask(taskId, "拆分完成", Map.of(
                    "zipFile", zipFile.getAbsolutePath(),
                    "downloadFile", zipFile.getAbsolutePath(),
                    "outputPath", outputDir.getAbsolutePath()
                ));

            } catch (Exception e) {
                taskManager.failTask(taskId, "拆分失败", e.getMessage());
            } finally {
                sourceFiles.forEach(FileUtil::deleteFile);
            }
        });

        return Result.success(Map.of("taskId", taskId), "拆分任务已提交");
    }

    @GetMapping("/openDir")
    public Result<String> openResultDir(@RequestParam("taskId") String taskId) {
        File resultFile = taskResultMap.get(taskId);
        if (resultFile != null && resultFile.exists()) {
            try {
                // Both endpoints write the zip into workDir, so the folder opened is the task's
                // work directory, not a custom outputPath.
                File dirToOpen = resultFile.getParentFile();
                if (dirToOpen != null && dirToOpen.exists()) {
                    FileUtil.openInFileManager(dirToOpen);
                    return Result.success("打开成功");
                }
                // This exception is caught just below and rethrown with the 打开目录失败 prefix, as is
                // any failure of openInFileManager.
                throw new RuntimeException("输出目录不存在");
            } catch (Exception e) {
                throw new RuntimeException("打开目录失败: " + e.getMessage());
            }
        }
        throw new RuntimeException("找不到任务结果文件或任务已过期");
    }

    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        return SseUtil.createSseEmitter(taskId);
    }

    @GetMapping("/status/{taskId}")
    public Result<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        Map<String, Object> statusMap = new HashMap<>();

        // A recorded result answers without asking the task manager, reporting completed at 100.
        if (taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return Result.success(statusMap);
        }

        String status = taskManager.getTaskStatus(taskId);
        statusMap.put("status", status);

        // An idle status from the manager is reported as not_found; any other status string passes
        // through unchanged.
        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
             statusMap.put("status", "not_found");
        }

        return Result.success(statusMap);
    }

    @GetMapping("/download")
    public ResponseEntity<Resource> downloadResult(@RequestParam("taskId") String taskId) throws IOException {
        File file = taskResultMap.get(taskId);
        if (file != null && file.exists()) {
            Resource resource = new FileSystemResource(file);
            // The name is percent-encoded for the filename* form of Content-Disposition so
            // non-ASCII names survive. The generated names here are ASCII, e.g.
            // merge-result-<uuid>.zip, and come out unchanged.
            String filename = URLEncoder.encode(file.getName(), StandardCharsets.UTF_8.toString());

            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + filename)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(resource);
        }
        // Unknown, failed or unfinished tasks, and zips no longer on disk, all give 404 with an
        // empty body.
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
    }
}
