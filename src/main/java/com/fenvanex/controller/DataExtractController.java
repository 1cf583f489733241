/*
 * Exposes four upload endpoints. Each one copies the posted workbooks to the upload directory on
 * the request thread, hands the work to AsyncTaskManager under a fresh UUID task ID, and returns
 * that ID at once. Each task reports progress through the manager, writes its output into a
 * per-task or caller-given folder, zips the result into the temp directory and records the archive
 * in taskResultMap before it completes or fails; uploaded copies are deleted in every case.
 * Clients follow a task by SSE or by polling the status endpoint, then fetch the archive with the
 * same ID from the download endpoint, which only reads taskResultMap.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ContentExtractUtil;
import com.fenvanex.util.DataExtractUtil;
import com.fenvanex.util.ExcelImageExtractUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.HyperlinkExtractUtil;
import com.fenvanex.util.SseUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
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

// 内容提取控制器：负责处理Excel内容、图片及超链接的提取请求，以异步任务方式处理
@RestController
@RequestMapping("/dataExtract")
public class DataExtractController {

    /**
     * Shared task registry: every endpoint submits, updates, completes and fails its tasks here,
     * and the status endpoint also reads from it.
     */
    @Autowired
    private AsyncTaskManager taskManager;

    /**
     * Uploaded copies are written here and deleted once their task ends, whatever the outcome.
     */
    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    /**
     * Archives named <kind>-extract-<taskId>.zip are created here; this class removes neither the
     * archives nor their map entries.
     */
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Parent of the per-task output folders named after the task ID, used when the caller gives no
     * outputPath; extractContent always uses it.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    // 下载准备：使用线程安全的ConcurrentHashMap存储任务ID->ZIP文件的映射
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    // 提取Excel内容：接收Excel文件和提取选项，提交异步任务并返回任务ID
    @PostMapping("/extractContent")
    public Result<Map<String, String>> extractContent(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "extractContent", required = false) List<String> extractContent,
            @RequestParam(value = "outputFormat", defaultValue = "csv") String outputFormat,
            @RequestParam(value = "extractRange", defaultValue = "all") String extractRange,
            @RequestParam(value = "sheetName", required = false) String sheetName,
            @RequestParam(value = "rangeAddress", required = false) String rangeAddress
    ) throws IOException {

        // The ID is both the task key in AsyncTaskManager and the key of taskResultMap, so it is
        // fixed before submission and returned to the client unchanged.
        String taskId = UUID.randomUUID().toString();

        // Uploads are saved synchronously, before submission, because the lambda runs after this
        // request has returned. An IOException here fails the request itself, and no task is
        // submitted.
        List<File> sourceFiles = new ArrayList<>();
        for (MultipartFile file : files) {
            sourceFiles.add(saveUploadFile(file, uploadDir));
        }

        // The task reports progress as 10, then 10 to 90 across the files, then 90 while zipping;
        // completeTask or failTask ends it.
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");

                // Output lands in outputDir/<taskId>, so each task's files stay apart and the
                // whole folder can be zipped as one result.
                File taskOutputDir = new File(outputDir, taskId);
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }

                // Counts finished files and drives the progress value before the current file
                // starts. Example: with 4 files, before the second file the count is 1 and
                // progress is 10 + (int)(1/4 × 80) = 30; the float cast keeps the division from
                // truncating to 0.
                int processedCount = 0;
                // 循环处理每个上传的Excel
                for (File sourceFile : sourceFiles) {
                    // 每处理一个文件更新一次进度
                    taskManager.updateTaskStatus(taskId, "running", 10 + (int)((float)processedCount / sourceFiles.size() * 80), "正在提取: " + sourceFile.getName(), "格式: " + outputFormat);

                    // Options are passed through as received; extractContent, sheetName and
                    // rangeAddress may be null when not sent. An exception from any file aborts
                    // the loop and fails the whole task.
                    DataExtractUtil.extractContent(
                            sourceFile,
                            taskOutputDir,
                            extractContent,
                            outputFormat,
                            extractRange,
                            sheetName,
                            rangeAddress
                    );
                    processedCount++;
                }

                taskManager.updateTaskStatus(taskId, "running", 90, "处理完成，正在打包 (文件较大时可能需要较长时间)...", "共处理 " + processedCount + " 个文件");
                
                // The archive is created in tempDir, outside the folder being zipped, so the zip
                // never contains itself.
                File zipFile = new File(tempDir, "content-extract-" + taskId + ".zip");
                FileUtil.zipDirectory(taskOutputDir, zipFile);
                // Registering the archive is what makes the download and status endpoints see the
                // task as finished. It happens before completeTask, so the status endpoint can
                // report completed slightly before the manager does.
                taskResultMap.put(taskId, zipFile);

                // fileCount counts uploaded workbooks; zipFile and downloadFile carry the same
                // absolute path.
                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", sourceFiles.size());
                result.put("zipFile", zipFile.getAbsolutePath());
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                // 下载文件路径
                result.put("downloadFile", zipFile.getAbsolutePath());
                
                taskManager.completeTask(taskId, "内容提取完成", result);

            } catch (Exception e) {
                // Only the exception message is kept. No archive is registered, so download
                // answers 404 for this ID.
                taskManager.failTask(taskId, "提取失败", e.getMessage());
            } finally {
                 // 清理临时上传的文件
                for (File f : sourceFiles) {
                    // Runs after success and failure alike, so uploaded copies never outlive their
                    // task; the output folder is kept.
                    FileUtil.deleteFile(f);
                }
            }
        });

        // Returns as soon as the task is queued, so success here says nothing about the extraction
        // itself.
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    // 提取Excel图片：接收Excel文件和图片处理选项，提交异步任务并返回任务ID
    @PostMapping("/extractImages")
    public Result<Map<String, String>> extractImages(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "imageFormat", defaultValue = "original") String imageFormat,
            @RequestParam(value = "imageQuality", defaultValue = "100") int imageQuality,
            @RequestParam(value = "fileNameRule", defaultValue = "index") String fileNameRule,
            @RequestParam(value = "extractType", defaultValue = "all") String extractType,
            @RequestParam(value = "sheetName", required = false) String sheetName,
            @RequestParam(value = "includeHidden", defaultValue = "false") boolean includeHidden,
            @RequestParam(value = "openAfterExtract", defaultValue = "false") boolean openAfterExtract,
            @RequestParam(value = "outputPath", required = false) String outputPath
    ) throws IOException {

        String taskId = UUID.randomUUID().toString();

        List<File> sourceFiles = new ArrayList<>();
        for (MultipartFile file : files) {
            sourceFiles.add(saveUploadFile(file, uploadDir));
        }

        // 提交异步任务执行图片提取
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");

                File taskOutputDir;
                // A non-blank outputPath is trimmed, and FileUtil.createUniqueOutputSubdirectory
                // supplies a folder with the prefix images-extract beneath it; otherwise
                // outputDir/<taskId> is used.
                if (outputPath != null && !outputPath.trim().isEmpty()) {
                    taskOutputDir = FileUtil.createUniqueOutputSubdirectory(new File(outputPath.trim()), "images-extract");
                } else {
                    taskOutputDir = new File(outputDir, taskId);
                }
                
                // The folder is created here if absent, whichever branch chose it.
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }

                int processedCount = 0;
                int totalImages = 0;
                // Only whether quality is below 100 reaches the extractor, not the value itself:
                // 80 and 10 both give doCompress true, and 100 gives false.
                boolean doCompress = imageQuality < 100;
                // Renaming is requested only for the rule "index"; any other value is passed on as
                // false.
                boolean doRename = "index".equals(fileNameRule);

                for (File sourceFile : sourceFiles) {
                    taskManager.updateTaskStatus(taskId, "running", 10 + (int)((float)processedCount / sourceFiles.size() * 80), "正在提取: " + sourceFile.getName(), "已提取图片数: " + totalImages);

                    // A sheet name is passed only when extractType is "specific". For "all" or any
                    // other value, null is passed even if sheetName was sent. The returned count
                    // feeds the running total shown in the progress detail.
                    int count = ExcelImageExtractUtil.extractImages(
                            sourceFile,
                            taskOutputDir,
                            doCompress,
                            doRename,
                            "specific".equals(extractType) ? sheetName : null,
                            includeHidden
                    );
                    totalImages += count;
                    processedCount++;
                }

                taskManager.updateTaskStatus(taskId, "running", 90, "处理完成，正在打包 (文件较大时可能需要较长时间)...", "共提取 " + totalImages + " 张图片");

                File zipFile = new File(tempDir, "images-extract-" + taskId + ".zip");
                FileUtil.zipDirectory(taskOutputDir, zipFile);

                // Registered before completeTask, as in extractContent.
                taskResultMap.put(taskId, zipFile);

                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", sourceFiles.size());
                // The sum of the images found across all workbooks.
                result.put("imageCount", totalImages);
                result.put("zipFile", zipFile.getAbsolutePath());
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                result.put("downloadFile", zipFile.getAbsolutePath());

                taskManager.completeTask(taskId, "图片提取完成", result);

            } catch (Exception e) {
                taskManager.failTask(taskId, "提取失败", e.getMessage());
            } finally {
                // 清理临时上传的文件
                for (File f : sourceFiles) {
                    FileUtil.deleteFile(f);
                }
            }
        });

        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    // 提取Excel超链接：接收Excel文件，提交异步任务并返回任务ID
    @PostMapping("/extractHyperlinks")
    public Result<Map<String, String>> extractHyperlinks(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "outputPath", required = false) String outputPath
    ) throws IOException {
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = new ArrayList<>();
        for (MultipartFile f : files) {
            sourceFiles.add(saveUploadFile(f, uploadDir));
        }

        // 提交异步任务执行超链接提取
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                File taskOutputDir;
                // Unlike the image endpoint, a non-blank outputPath is used as given, without
                // trimming and without a subfolder, so the workbook is written straight into it.
                if (outputPath != null && !outputPath.trim().isEmpty()) {
                    taskOutputDir = new File(outputPath);
                } else {
                    taskOutputDir = new File(outputDir, taskId);
                }
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();
                // The millisecond timestamp keeps repeated runs into the same folder from reusing
                // a name.
                File outXlsx = new File(taskOutputDir, "hyperlinks_" + System.currentTimeMillis() + ".xlsx");
                // All uploads go into one output workbook in a single call, so no progress is
                // reported between 10 and 90.
                HyperlinkExtractUtil.extractHyperlinksToExcel(sourceFiles, outXlsx);
                
                taskManager.updateTaskStatus(taskId, "running", 90, "提取完成，正在打包 (可能需要较长时间)...", "");
                File zipFile = new File(tempDir, "hyperlinks-extract-" + taskId + ".zip");
                // Only this workbook is archived, not the whole folder, so other files in a
                // caller-given folder stay out of the zip.
                FileUtil.zipFiles(Collections.singletonList(outXlsx), zipFile);
                taskResultMap.put(taskId, zipFile);
                
                // Progress reaches 100 before completeTask is called.
                taskManager.updateTaskStatus(taskId, "running", 100, "打包完成", "");
                
                Map<String, Object> result = new HashMap<>();
                // fileCount is 1 because one output workbook is produced, regardless of how many
                // files were uploaded.
                result.put("fileCount", 1);
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                result.put("zipFile", zipFile.getAbsolutePath());
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                result.put("downloadFile", zipFile.getAbsolutePath());
                taskManager.completeTask(taskId, "超链接提取完成", result);
            } catch (Exception e) {
                taskManager.failTask(taskId, "超链接提取失败", e.getMessage());
            } finally {
                for (File f : sourceFiles) {
                    FileUtil.deleteFile(f);
                }
            }
        });

        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    // 提取指定Excel内容：接收Excel文件和提取选项，提交异步任务并返回任务ID
    @PostMapping("/extractSpecified")
    public Result<Map<String, String>> extractSpecified(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "columnIndices", required = false) List<Integer> columnIndices,
            @RequestParam(value = "keyword", required = false) String keyword,
            @RequestParam(value = "matchAnyColumn", defaultValue = "true") boolean matchAnyColumn,
            @RequestParam(value = "cellAddresses", required = false) List<String> cellAddresses,
            @RequestParam(value = "cellNames", required = false) List<String> cellNames,
            @RequestParam(value = "extractImages", defaultValue = "false") boolean extractImages,
            @RequestParam(value = "outputPath", required = false) String outputPath,
            @RequestParam(value = "extractMode", defaultValue = "cell") String extractMode,
            @RequestParam(value = "extractTypes", required = false) List<String> extractTypes,
            @RequestParam(value = "partialTypes", required = false) List<String> partialTypes,
            @RequestParam(value = "partialTexts", required = false) List<String> partialTexts
    ) throws IOException {
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = new ArrayList<>();
        for (MultipartFile f : files) {
            sourceFiles.add(saveUploadFile(f, uploadDir));
        }

        // 提交异步任务执行指定内容提取
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                File taskOutputDir;
                if (outputPath != null && !outputPath.trim().isEmpty()) {
                    // A non-blank outputPath is used directly, as in extractHyperlinks.
                    taskOutputDir = new File(outputPath);
                } else {
                    taskOutputDir = new File(outputDir, taskId);
                }
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();
                File outXlsx = new File(taskOutputDir, "extracted_" + System.currentTimeMillis() + ".xlsx");
                // With mode "column" and at least one cell address, columns are extracted. With
                // any other mode and addresses, cells are extracted; images and the type and
                // partial filters are used only there. With no addresses, the keyword or
                // column-index search runs whatever the mode. Example: extractMode "column" with
                // no cellAddresses falls through to extractByKeywordOrColumns.
                if ("column".equals(extractMode) && cellAddresses != null && !cellAddresses.isEmpty()) {
                    ContentExtractUtil.extractColumns(sourceFiles, outXlsx, cellAddresses, cellNames);
                } else if (cellAddresses != null && !cellAddresses.isEmpty()) {
                    ContentExtractUtil.extractCells(sourceFiles, outXlsx, cellAddresses, cellNames, extractImages, extractTypes, partialTypes, partialTexts);
                } else {
                    ContentExtractUtil.extractByKeywordOrColumns(sourceFiles, outXlsx, columnIndices, keyword, matchAnyColumn);
                }

                taskManager.updateTaskStatus(taskId, "running", 90, "提取完成，正在打包 (可能需要较长时间)...", "");
                File zipFile = new File(tempDir, "specified-extract-" + taskId + ".zip");
                FileUtil.zipFiles(Collections.singletonList(outXlsx), zipFile);
                taskResultMap.put(taskId, zipFile);
                
                taskManager.updateTaskStatus(taskId, "running", 100, "打包完成", "");
                
                Map<String, Object> result = new HashMap<>();
                // One output workbook is produced, as in extractHyperlinks.
                result.put("fileCount", 1);
                result.put("outputDir", taskOutputDir.getAbsolutePath());
                result.put("zipFile", zipFile.getAbsolutePath());
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                result.put("downloadFile", zipFile.getAbsolutePath());
                taskManager.completeTask(taskId, "指定内容提取完成", result);
            } catch (Exception e) {
                taskManager.failTask(taskId, "指定内容提取失败", e.getMessage());
            } finally {
                for (File f : sourceFiles) {
                    FileUtil.deleteFile(f);
                }
            }
        });

        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    // 获取任务进度：通过SSE流式返回任务状态和进度信息
    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        // Emitter creation is left entirely to SseUtil; this controller does not check whether the
        // ID exists.
        return SseUtil.createSseEmitter(taskId);
    }

    // 获取任务状态：返回任务执行状态和进度信息
    @GetMapping("/status/{taskId}")
    public Result<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        // Only status is set, plus progress 100 when the archive is cached.
        Map<String, Object> statusMap = new HashMap<>();
        
        // 1. 检查结果是否已缓存
        if (taskResultMap.containsKey(taskId)) {
            // An entry in taskResultMap means the archive was written, so completed is reported
            // without asking the manager; failed tasks never get an entry.
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return Result.success(statusMap);
        }

        // 2. 检查任务管理器中的状态
        String status = taskManager.getTaskStatus(taskId);
        // Otherwise the manager's status string is passed through as is.
        statusMap.put("status", status);
        
        // 3. 如果任务是 idle，且 map 中没有结果，视为任务不存在
        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
             // An idle status is reported as not_found, which also covers IDs that were never
             // issued.
             statusMap.put("status", "not_found"); 
        }

        return Result.success(statusMap);
    }

    // 下载提取结果ZIP：根据任务ID从taskResultMap中获取文件并返回下载响应
    @GetMapping("/download")
    public ResponseEntity<Resource> downloadResult(@RequestParam("taskId") String taskId) throws IOException {
        File zipFile = null;
        
        // 只从 taskResultMap 查找
        if (taskResultMap.containsKey(taskId)) {
            // Only tasks that reached the zip step have an entry here.
            zipFile = taskResultMap.get(taskId);
        }

        // Answers 404 with an empty body both for unknown IDs and for archives that are missing on
        // disk after registration.
        if (zipFile == null || !zipFile.exists()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }

        FileSystemResource resource = new FileSystemResource(zipFile);
        String filename = zipFile.getName();
        // The name is percent-encoded as UTF-8 for the filename* parameter, so non-ASCII names can
        // pass through the header.
        String encodedFilename = URLEncoder.encode(filename, StandardCharsets.UTF_8.toString());

        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename*=\"UTF-8''" + encodedFilename)
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(resource);
    }

    // 保存上传文件：创建目录（如不存在）并将上传的MultipartFile转存为文件
    private File saveUploadFile(MultipartFile file, String targetDir) throws IOException {
        // Creates targetDir on first use.
        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The client-supplied name goes through sanitizeOriginalFilename. The file returned by
        // resolveUniqueFile is the one written, returned and later deleted by the task.
        String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        File dest = FileUtil.resolveUniqueFile(new File(dir, original));
        // The upload is fully written to dest before this returns, so the task can read it after
        // the request ends.
        file.transferTo(dest);
        return dest;
    }
}
