/*
 * Runs a folder merge under a random task id. The POST handler hands AsyncTaskManager a lambda
 * that scans the folder, merges its Excel files into one .xlsx, zips that file and reports
 * progress at 10, 30, 90 and 100 before it completes or fails the task. The zip's location goes
 * into taskResultMap, which the status and download endpoints read by the same task id, so a
 * download can only succeed after the lambda has stored that entry. The SSE endpoint passes the
 * task id to SseUtil.
 */
package com.fenvanex.controller;

import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelMergeSplitUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.FolderMergeUtil;
import com.fenvanex.util.SseUtil;

import java.io.File;
import java.io.IOException;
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
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/excel/folder")
public class FolderMergeController {

    @Autowired
    private AsyncTaskManager taskManager;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * Maps a task id to its finished zip. Only the merge lambda writes it, and getTaskStatus and
     * download read it. Nothing in this class removes entries, so results stay reachable for the
     * lifetime of this controller instance.
     */
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    /**
     * 按文件夹合并Excel
     */
    @PostMapping("/mergeByFolder")
    public ResponseEntity<Map<String, Object>> mergeByFolder(
            @RequestParam("folderPath") String folderPath,
            @RequestParam("mergeType") String mergeType,
            @RequestParam(value = "includeHeader", defaultValue = "true") boolean includeHeader,
            @RequestParam(value = "outputPath", required = false) String outputPath,
            @RequestParam(value = "outputFileName", required = false) String outputFileName) {

        try {
            // The UUID names the task, the temp work directory, the default output subfolder and
            // the zip, so concurrent requests get distinct default paths.
            String taskId = UUID.randomUUID().toString();
            
            // Any exception inside the lambda is turned into failTask, so the HTTP caller gets
            // only the task id and must poll status or SSE for the outcome.
            taskManager.submitTask(taskId, () -> {
                // 创建临时目录
                File workDirFile = new File(tempDir, taskId);
                if (!workDirFile.exists()) {
                    workDirFile.mkdirs();
                }
                
                try {
                    // 1. 扫描并合并
                    taskManager.updateTaskStatus(taskId, "running", 10, "正在扫描文件夹...", folderPath);
                    File folder = new File(folderPath);
                    List<File> sourceFiles = FolderMergeUtil.listExcelFiles(folder);
                    
                    // A folder in which listExcelFiles finds nothing fails the task through the
                    // catch below, rather than producing an empty workbook.
                    if (sourceFiles.isEmpty()) {
                        throw new IllegalArgumentException("文件夹内未找到Excel文件");
                    }

                    taskManager.updateTaskStatus(taskId, "running", 30, "正在合并Excel...", "文件数: " + sourceFiles.size());
                    
                    // A blank or missing name falls back to merged_<current millis>.xlsx. The
                    // suffix check ignores case, so "report" becomes "report.xlsx" while
                    // "Data.XLSX" is kept as is.
                    String finalFileName = (outputFileName != null && !outputFileName.trim().isEmpty()) ? outputFileName : "merged_" + System.currentTimeMillis() + ".xlsx";
                    
                    if (!finalFileName.toLowerCase().endsWith(".xlsx")) {
                        finalFileName += ".xlsx";
                    }
                    
                    // Without an outputPath each task writes to its own outputDir/<taskId>; a
                    // supplied outputPath is used as given.
                    File taskOutputDir = (outputPath != null && !outputPath.trim().isEmpty()) ? new File(outputPath) : new File(outputDir, taskId);
                    if (!taskOutputDir.exists()) {
                        taskOutputDir.mkdirs();
                    }
                    
                    // The same File returned here is both the merge target and the only zip entry.
                    File mergedFile = FileUtil.resolveOutputFile(taskOutputDir, finalFileName);
                    ExcelMergeSplitUtil.mergeExcelFiles(sourceFiles, mergedFile, mergeType, includeHeader);
                    taskManager.updateTaskStatus(taskId, "running", 90, "合并完成，正在打包...", "");
                    
                    // 2. 打包
                    File zipFile = new File(tempDir, "merge-by-folder-" + taskId + ".zip");
                    // Only the merged workbook is zipped, and the zip is placed in tempDir, so
                    // other files in a supplied outputPath are left out.
                    FileUtil.zipFiles(Collections.singletonList(mergedFile), zipFile);
                    
                    // The zip is stored before the 100% update and completeTask, so once status
                    // reports completed, download already finds it.
                    taskResultMap.put(taskId, zipFile);
                    taskManager.updateTaskStatus(taskId, "running", 100, "打包完成", "");
                    
                    Map<String, Object> result = new HashMap<>();
                    result.put("fileCount", 1);
                    result.put("outputDir", taskOutputDir.getAbsolutePath());
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("outputPath", taskOutputDir.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                    taskManager.completeTask(taskId, "按文件夹合并完成", result);
                    
                } catch (Exception e) {
                    // The exception message, possibly null, becomes the failure detail. No result
                    // is stored, so status falls through to taskManager and download answers 404.
                    taskManager.failTask(taskId, "按文件夹合并失败", e.getMessage());
                }
            });
            
            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("success", true);
            response.put("message", "任务已提交");
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // This is reached only if creating the id or calling submitTask itself throws.
            return ResponseEntity.status(500).body(Collections.singletonMap("error", e.getMessage()));
        }
    }

    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        return SseUtil.createSseEmitter(taskId);
    }

    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        Map<String, Object> statusMap = new HashMap<>();
        if (taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }
        
        String status = taskManager.getTaskStatus(taskId);
        statusMap.put("status", status);
        // 如果 AsyncTaskManager 返回 idle 且没有结果，可能是无效ID
        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
             statusMap.put("status", "not_found");
        }
        return ResponseEntity.ok(statusMap);
    }

    @GetMapping("/download")
    public ResponseEntity<byte[]> download(@RequestParam("taskId") String taskId) {
        try {
            File zipFile = taskResultMap.get(taskId);
            // A 404 covers both an unknown task id and a zip no longer on disk.
            if (zipFile == null || !zipFile.exists()) {
                return ResponseEntity.status(404).body(null);
            }
            
            // The whole zip is read into memory and sent with the filename
            // merge-by-folder-<taskId>.zip.
            byte[] content = FileUtils.readFileToByteArray(zipFile);
            HttpHeaders headers = new HttpHeaders();
            headers.add("Content-Disposition", "attachment; filename=" + zipFile.getName());
            headers.add("Content-Type", "application/zip");
            return new ResponseEntity<>(content, headers, HttpStatus.OK);
        } catch (IOException e) {
            return ResponseEntity.status(500).body(null);
        }
    }
}
