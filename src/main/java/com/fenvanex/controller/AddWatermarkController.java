/*
 * Accepts uploaded spreadsheets and watermark settings, saves the uploads to disk, and returns a
 * task id while the work runs in a job handed to taskManager. The job watermarks each file into an
 * output folder, reporting progress through taskManager. When no output path is given, it zips the
 * folder into the temp dir and records the zip in taskResultMap. Clients then poll /status or
 * stream /progress by that id, fetch the zip from /download, or cancel. taskResultMap is the state
 * shared between the background job and the download and status endpoints.
 */
package com.fenvanex.controller;

import com.fenvanex.util.AddWatermarkUtil;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.SseUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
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
 * 水印控制器
 */
@RestController
@RequestMapping("/addWatermark")
public class AddWatermarkController {

    /**
     * Receives the submitted job and every status update. getTaskStatus reads its status string
     * back.
     */
    @Autowired
    private AsyncTaskManager taskManager;

    /**
     * Saved uploads go here and are deleted when the job ends.
     */
    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    /**
     * Result zips are written here as watermark-result-<taskId>.zip.
     */
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Parent of the per-task output folders used when the request gives no outputPath.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    // 任务结果映射
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    /**
     * Uploads are copied to disk in the request thread before submission. The job works only on
     * these copies; from the upload array it uses just its length.
     */
    @PostMapping("/process")
    public ResponseEntity<Map<String, Object>> process(
            @RequestParam("excelFiles") MultipartFile[] files,
            @RequestParam("watermarkType") String watermarkType,
            @RequestParam(value = "watermarkText", required = false) String watermarkText,
            @RequestParam(value = "watermarkImage", required = false) MultipartFile watermarkImage,
            @RequestParam(value = "outputPath", required = false) String outputPath) {

        try {
            String taskId = UUID.randomUUID().toString();
            
            List<File> sourceFiles = new ArrayList<>();
            // Keyed by the saved File because its name is sanitized and made unique, while output
            // files are named from the client's original name.
            Map<File, String> originalNames = new HashMap<>();
            
            for (MultipartFile file : files) {
                File savedFile = saveUploadFile(file, uploadDir);
                sourceFiles.add(savedFile);
                originalNames.put(savedFile, file.getOriginalFilename());
            }
            
            File savedImageFile = null;
            // The image is saved only for type "image"; otherwise it stays null, and in the loop
            // below an "image" task without an image, or any type besides "text" and "image",
            // writes nothing.
            if ("image".equals(watermarkType) && watermarkImage != null) {
                savedImageFile = saveUploadFile(watermarkImage, uploadDir);
            }
            
            // The lambda can capture only an effectively final local, hence this copy.
            final File finalImageFile = savedImageFile;

            taskManager.submitTask(taskId, () -> {
                try {
                    taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                    
                    File taskOutputDir;
                    // A blank or missing outputPath selects a folder under outputDir named after
                    // the task id.
                    if (outputPath != null && !outputPath.trim().isEmpty()) {
                        taskOutputDir = new File(outputPath);
                    } else {
                        taskOutputDir = new File(outputDir, taskId);
                    }
                    
                    if (!taskOutputDir.exists()) {
                        taskOutputDir.mkdirs();
                    }
                    
                    for (int i = 0; i < sourceFiles.size(); i++) {
                        File sourceFile = sourceFiles.get(i);
                        String originalName = originalNames.get(sourceFile);
                        File targetFile = FileUtil.resolveOutputFile(taskOutputDir, originalName);
                        
                        // Spreads files over 10–90 percent. The float cast prevents integer
                        // division from yielding 0. With 4 files: 10, 30, 50, 70, then 90 after
                        // the loop.
                        taskManager.updateTaskStatus(taskId, "running", 10 + (int) ((float) i / sourceFiles.size() * 80), 
                                "正在处理文件 " + (i + 1) + "/" + sourceFiles.size(), originalName);
                        
                        if ("text".equals(watermarkType)) {
                            AddWatermarkUtil.addTextWatermark(sourceFile, targetFile, watermarkText);
                        } else if ("image".equals(watermarkType) && finalImageFile != null) {
                            AddWatermarkUtil.addImageWatermark(sourceFile, targetFile, finalImageFile);
                        }
                    }

                    // Collects everything in the output folder, not just this loop's targets;
                    // listFiles returns null when the path is not a readable directory, leaving
                    // the list empty.
                    List<File> resultFiles = new ArrayList<>();
                    File[] filesInDir;
                    if (taskOutputDir.exists() && taskOutputDir.listFiles() != null) {
                        filesInDir = taskOutputDir.listFiles();
                        if (filesInDir != null) {
                            resultFiles.addAll(Arrays.asList(filesInDir));
                        }
                    }

                    taskManager.updateTaskStatus(taskId, "running", 90, "处理完成...", "共生成 " + resultFiles.size() + " 个文件");

                    File zipFile = null;
                    // A zip, and thus a taskResultMap entry, exists only for default-folder
                    // output; with a custom outputPath, /download answers 404 for this task.
                    if (outputPath == null || outputPath.trim().isEmpty()) {
                        taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
                        zipFile = new File(tempDir, "watermark-result-" + taskId + ".zip");
                        FileUtil.zipFiles(resultFiles, zipFile);
                        taskResultMap.put(taskId, zipFile);
                    }

                    // outputDir and outputPath carry the same path. downloadFile is the zip path,
                    // else the folder path when files exist, else an empty string.
                    Map<String, Object> result = new HashMap<>();
                    result.put("fileCount", resultFiles.size());
                    result.put("outputDir", taskOutputDir.getAbsolutePath());
                    result.put("outputPath", taskOutputDir.getAbsolutePath());
                    if (zipFile != null) {
                        result.put("zipFile", zipFile.getAbsolutePath());
                        result.put("downloadFile", zipFile.getAbsolutePath());
                    } else if (!resultFiles.isEmpty()) {
                        result.put("downloadFile", taskOutputDir.getAbsolutePath());
                    } else {
                        result.put("downloadFile", "");
                    }

                    taskManager.completeTask(taskId, "处理完成", result);

                } catch (Exception e) {
                    // The failure is recorded with taskManager first, then rethrown wrapped so the
                    // job itself also ends exceptionally.
                    taskManager.failTask(taskId, "处理失败", e.getMessage());
                    throw new RuntimeException(e);
                } finally {
                    // Runs on success and failure alike: the saved uploads and image are removed,
                    // while outputs and the zip are kept.
                    for (File f : sourceFiles) {
                        FileUtil.deleteFile(f);
                    }
                    if (finalImageFile != null) {
                        FileUtil.deleteFile(finalImageFile);
                    }
                }
            });

            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("success", true);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // Only errors while saving uploads or submitting reach here. They return a 500 with an
            // "error" entry, bypassing the global handler because they are caught.
            return ResponseEntity.status(500).body(Collections.singletonMap("error", e.getMessage()));
        }
    }

    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        // Progress events for the task are pushed through the emitter that SseUtil creates for
        // this id.
        return SseUtil.createSseEmitter(taskId);
    }

    @GetMapping("/download/{taskId}")
    public ResponseEntity<byte[]> downloadResult(@PathVariable String taskId) {
        try {
            // A missing map entry or a zip deleted from disk both give 404 with an empty body;
            // otherwise the whole zip is read into memory.
            File zipFile = taskResultMap.get(taskId);
            if (zipFile == null || !zipFile.exists()) {
                return ResponseEntity.status(404).body(null);
            }

            byte[] content = FileUtils.readFileToByteArray(zipFile);
            HttpHeaders headers = new HttpHeaders();
            // The download name matches the zip's name in the temp dir.
            headers.add("Content-Disposition", "attachment; filename=watermark-result-" + taskId + ".zip");
            headers.add("Content-Type", "application/zip");
            return new ResponseEntity<>(content, headers, HttpStatus.OK);
        } catch (IOException e) {
            return ResponseEntity.status(500).body(null);
        }
    }

    @PostMapping("/cancel/{taskId}")
    public ResponseEntity<String> cancelTask(@PathVariable String taskId) {
        // Replies "Cancelled" whatever the task's state or whether the id exists.
        taskManager.cancelTask(taskId);
        return ResponseEntity.ok("Cancelled");
    }

    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        Map<String, Object> statusMap = new HashMap<>();
        // A taskResultMap entry means a zip was produced, so 100 percent is reported without
        // asking taskManager; custom-output tasks always fall through to it.
        if (taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }
        
        String status = taskManager.getTaskStatus(taskId);
        statusMap.put("status", status);
        // taskManager reports "idle" for an id it does not know, which is returned as not_found.
        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
             statusMap.put("status", "not_found");
        }
        return ResponseEntity.ok(statusMap);
    }

    /**
     * Creates the target dir if needed, sanitizes the client's filename, then passes the path
     * through FileUtil.resolveUniqueFile before writing the upload there; IO failures propagate to
     * the caller.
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
