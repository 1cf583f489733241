/*
 * Runs one of three file-property operations on uploaded workbooks as a background task and serves
 * the zipped results by task ID: password protection, document metadata or compression. The
 * request stores uploads via saveUploadFile and submits a task. The task writes each output under
 * outputDir/taskId, zips that folder into tempDir and records the zip in an in-memory map. It
 * reports progress and completion through AsyncTaskManager. An exception from any one file stops
 * the loop and fails the whole task. The status and download endpoints consult the map before
 * anything else.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelFileAttrUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.SseUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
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
 * 文件属性配置接口：保护文件加密/解密、修改元数据、压缩文件
 */
@RestController
@RequestMapping("/fileProperty")
public class FilePropertyController {

    /**
     * Holds task status and final results and runs the submitted work.
     */
    @Autowired
    private AsyncTaskManager taskManager;

    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Root of the per-task output folders; no caller-supplied output path is accepted here.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;
    
    // 内存中存储结果文件映射
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    /**
     * When a parameter is omitted, Spring applies defaults of compressLevel 1, compressImages
     * false and imageQuality 70. A non-numeric value fails binding before this method runs.
     */
    @PostMapping("/process")
    public Result<Map<String, String>> processFiles(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("operation") String operation,
            @RequestParam(value = "protectionType", required = false) String protectionType,
            @RequestParam(value = "openPwd", required = false) String openPwd,
            @RequestParam(value = "editPwd", required = false) String editPwd,
            @RequestParam(value = "author", required = false) String author,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam(value = "subject", required = false) String subject,
            @RequestParam(value = "keywords", required = false) String keywords,
            @RequestParam(value = "comments", required = false) String comments,
            @RequestParam(value = "company", required = false) String company,
            @RequestParam(value = "compressLevel", required = false, defaultValue = "1") int compressLevel,
            @RequestParam(value = "compressImages", required = false, defaultValue = "false") boolean compressImages,
            @RequestParam(value = "imageQuality", required = false, defaultValue = "70") int imageQuality
    ) throws IOException {
        
        String taskId = UUID.randomUUID().toString();
        // 保存上传文件
        ArrayList<File> sourceFiles = new ArrayList<>();
        // Every upload is stored before the task is submitted, so the task only reads files
        // already on disk.
        for (MultipartFile file : files) {
            sourceFiles.add(saveUploadFile(file, uploadDir));
        }

        taskManager.submitTask(taskId, () -> {
            try {
                // The first progress update is 10 percent, before the output folder exists.
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                
                File taskOutputDir = new File(outputDir, taskId);
                if (!taskOutputDir.exists()) taskOutputDir.mkdirs();

                int processedCount = 0;
                // No per-file try: an exception here jumps to the outer catch, so later files are
                // skipped and the task is failed.
                for (File sourceFile : sourceFiles) {
                    // Uploads are stored under their own names, so the output keeps that name.
                    File outputFile = FileUtil.resolveOutputFile(taskOutputDir, sourceFile.getName());
                    // The float cast avoids integer division. With 5 files the third
                    // (processedCount 2) shows 10 + (int)(0.4 * 80) = 42.
                    taskManager.updateTaskStatus(taskId, "running", 10 + (int)((float)processedCount/sourceFiles.size()*80), "正在处理: " + sourceFile.getName(), "操作: " + operation);

                    // With operation "protect", protectionType "add" sets passwords; any other
                    // value, including null, removes protection using only the open password.
                    if ("protect".equals(operation)) {
                        if ("add".equals(protectionType)) {
                            ExcelFileAttrUtil.setProtection(sourceFile, outputFile, openPwd, editPwd);
                        } else {
                            ExcelFileAttrUtil.removeProtection(sourceFile, outputFile, openPwd);
                        }
                    } else if ("metadata".equals(operation)) {
                        // Only non-null parameters become entries, so an omitted field is absent
                        // from the map while an empty string is still passed.
                        Map<String, String> meta = new HashMap<>();
                        if(author != null) meta.put("author", author);
                        if(title != null) meta.put("title", title);
                        if(subject != null) meta.put("subject", subject);
                        if(keywords != null) meta.put("keywords", keywords);
                        if(comments != null) meta.put("comments", comments);
                        if(company != null) meta.put("company", company);
                        ExcelFileAttrUtil.modifyMetadata(sourceFile, outputFile, meta);
                    } else if ("compress".equals(operation)) {
                        // Level, image flag and quality are passed through unchecked, using the
                        // request defaults when omitted.
                        ExcelFileAttrUtil.compress(sourceFile, outputFile, compressLevel, compressImages, imageQuality);
                    } else {
                        // 未匹配的操作直接复制原文件
                        FileUtils.copyFile(sourceFile, outputFile);
                    }
                    // Counts only files that finished without exception; since any exception
                    // aborts, this equals the number of files when packaging starts.
                    processedCount++;
                }

                taskManager.updateTaskStatus(taskId, "running", 90, "处理完成，正在打包...", "共处理 " + processedCount + " 个文件");

                File zipFile = new File(tempDir, "file-property-" + taskId + ".zip");
                // The whole task folder is zipped, which here holds only this task's outputs.
                FileUtil.zipDirectory(taskOutputDir, zipFile);
                // The entry is added only after the zip is written, so the status endpoint reports
                // completed only once it is downloadable.
                taskResultMap.put(taskId, zipFile);

                java.util.HashMap<String, Object> result = new HashMap<>();
                result.put("fileCount", sourceFiles.size());
                result.put("zipFile", zipFile.getAbsolutePath());
                result.put("outputPath", taskOutputDir.getAbsolutePath());
                result.put("downloadFile", zipFile.getAbsolutePath());

                // The result map is what the SSE stream and status consumers receive as the task's
                // final data.
                taskManager.completeTask(taskId, "处理完成", result);

            } catch (Exception e) {
                // The failure message is the exception's message, which may be null.
                taskManager.failTask(taskId, "处理失败", e.getMessage());
            } finally {
                 // Uploaded copies are removed on every outcome; the output folder and zip stay on
                 // disk.
                 for (File uploadedFile : sourceFiles) {
                     FileUtil.deleteFile(uploadedFile);
                 }
            }
        });

        // Returns before processing starts; clients follow progress by this ID.
        return Result.success(Map.of("taskId", taskId), "任务已提交");
    }

    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        // The stream is created by SseUtil from the task ID alone.
        return SseUtil.createSseEmitter(taskId);
    }

    @GetMapping("/status/{taskId}")
    public Result<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        java.util.HashMap<String, Object> statusMap = new java.util.HashMap<>();
        
        // A recorded zip is reported as completed with progress 100 without asking the task
        // manager.
        if (taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return Result.success(statusMap);
        }
        
        String status = taskManager.getTaskStatus(taskId);
        statusMap.put("status", status);
        
        // With no recorded zip, "idle" is reported as not_found, since it cannot be told apart
        // from an unknown ID.
        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
             statusMap.put("status", "not_found");
        }
        
        return Result.success(statusMap);
    }

    @GetMapping("/download")
    public ResponseEntity<Resource> downloadResult(@RequestParam("taskId") String taskId) throws IOException {
        // A null entry means the task is unknown, still running or failed.
        File zipFile = taskResultMap.get(taskId);
        if (zipFile != null && zipFile.exists()) {
            Resource resource = new FileSystemResource(zipFile);
            // The name is URL-encoded as UTF-8 and sent in the filename* form so non-ASCII names
            // can travel in the header.
            String filename = URLEncoder.encode(zipFile.getName(), StandardCharsets.UTF_8.toString());
            return ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename*=UTF-8''" + filename)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(resource);
        }
        // A missing entry or a zip deleted from disk both give 404 with an empty body.
        return ResponseEntity.status(404).body(null);
    }

    /**
     * Creates the target folder on demand, cleans the client-supplied name, picks the destination
     * through resolveUniqueFile and returns the stored file.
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
