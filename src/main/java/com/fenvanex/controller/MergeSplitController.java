/*
 * Accepts uploaded spreadsheets, merges or splits them in a background task, and serves the zipped
 * result afterwards. Each POST saves the uploads into the upload directory on the request thread,
 * submits a job under a fresh UUID to AsyncTaskManager, and returns that id at once. The job
 * reports progress through the manager, writes into a per-task output directory, zips that
 * directory into the temp directory, and records the zip in taskResultMap. Clients follow the id
 * through the progress stream or the status endpoint, then fetch the zip through download once it
 * appears in the map.
 */
package com.fenvanex.controller;

import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.MergeSplitUtil;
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

@RestController
@RequestMapping("/mergeSplit")
public class MergeSplitController {

    @Autowired
    private AsyncTaskManager taskManager;

    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * Maps a task id to its finished zip archive. Background jobs write it while request threads
     * read it, hence the concurrent map. An entry exists only after zipping has succeeded, so
     * status and download treat its presence as completion. Entries are only ever added in this
     * class.
     */
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    @PostMapping("/merge")
    public ResponseEntity<Map<String, Object>> mergeFiles(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam(value = "filename", defaultValue = "merged.xlsx") String filename,
            @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            String taskId = UUID.randomUUID().toString();

            // Uploads are copied to disk before the job is submitted, so the background job works
            // on its own files rather than on the request's multipart data. A failing save lands
            // in the outer catch and yields a 500 with no task submitted.
            List<File> sourceFiles = new ArrayList<>();
            for (MultipartFile file : files) {
                File sourceFile = saveUploadFile(file, uploadDir);
                sourceFiles.add(sourceFile);
            }

            taskManager.submitTask(taskId, () -> {
                try {
                    // Progress moves to 10, then 30, then 100 as reading, merging and completion
                    // are reached. The messages are handed to the task manager unchanged.
                    taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始合并 " + files.length + " 个文件");

                    // resolveTaskOutputDir chooses the directory from the optional outputPath or
                    // falls back to outputDir, with taskId and the label as further inputs. The
                    // merged workbook is placed in it under the requested filename, which defaults
                    // to merged.xlsx.
                    File taskOutputDir = FileUtil.resolveTaskOutputDir(outputPath, outputDir, taskId, "merge-split-merge");
                    File outputFile = FileUtil.resolveOutputFile(taskOutputDir, filename);

                    taskManager.updateTaskStatus(taskId, "running", 30, "正在合并...", "输出文件: " + filename);
                    MergeSplitUtil.mergeWithHeaderLogic(sourceFiles, outputFile);

                    taskManager.updateTaskStatus(taskId, "running", 100, "合并完成", "");

                    // The zip covers the whole task directory, not just the merged file. It is
                    // placed in tempDir under a name that includes the task id, so each task gets
                    // its own archive name.
                    File zipFile = new File(tempDir, "mergeSplit-merge-" + taskId + ".zip");
                    FileUtil.zipDirectory(taskOutputDir, zipFile);
                    // The zip is stored only after zipDirectory returns, so status and download
                    // keep reporting not-ready until the archive is complete.
                    taskResultMap.put(taskId, zipFile);

                    // Both paths appear under two keys each (outputDir/outputPath and
                    // zipFile/downloadFile), so readers looking up either name find them, as the
                    // history conversion does. fileCount is fixed at 1 because a merge yields one
                    // workbook.
                    Map<String, Object> result = new HashMap<>();
                    result.put("fileCount", 1);
                    result.put("outputDir", taskOutputDir.getAbsolutePath());
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("outputPath", taskOutputDir.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                    taskManager.completeTask(taskId, "合并完成", result);
                } catch (Exception e) {
                    // The failure is recorded in the manager before the rethrow, so progress
                    // listeners see the error even though the wrapped exception only reaches
                    // whatever runs the submitted task.
                    taskManager.failTask(taskId, "合并失败", e.getMessage());
                    throw new RuntimeException(e);
                } finally {
                    // Runs on success and on failure alike, removing the saved uploads once the
                    // job no longer needs them.
                    for (File sourceFile : sourceFiles) {
                        FileUtil.deleteFile(sourceFile);
                    }
                }
            });

            // The response only confirms that the task was submitted; the outcome must be fetched
            // later with the returned taskId.
            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("success", true);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            return ResponseEntity.status(500).body(Collections.singletonMap("error", e.getMessage()));
        }
    }

    @PostMapping("/split")
    public ResponseEntity<Map<String, Object>> splitFiles(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("splitSize") int splitSize,
            @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            String taskId = UUID.randomUUID().toString();

            List<File> sourceFiles = new ArrayList<>();
            // Keyed by the saved File, so each saved source keeps the name it was uploaded with.
            // The value is the client's file name without its extension, which is later passed to
            // the split to name the parts.
            Map<File, String> originalNames = new HashMap<>();
            for (MultipartFile file : files) {
                File sourceFile = saveUploadFile(file, uploadDir);
                sourceFiles.add(sourceFile);
                originalNames.put(sourceFile, FileUtil.getFileNameWithoutExtension(file.getOriginalFilename()));
            }

            taskManager.submitTask(taskId, () -> {
                try {
                    taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始拆分 " + files.length + " 个文件");

                    File taskOutputDir = FileUtil.resolveTaskOutputDir(outputPath, outputDir, taskId, "merge-split-split");

                    for (int i = 0; i < sourceFiles.size(); i++) {
                        File sourceFile = sourceFiles.get(i);
                        String originalName = originalNames.get(sourceFile);

                        // Spreads the files across 10 to 90 percent, reported before each split
                        // starts. With 3 files the steps are 10, 36 (10 + 1/3*80 = 36.66,
                        // truncated) and 63 (10 + 53.33); 100 is only sent after all files are
                        // done.
                        taskManager.updateTaskStatus(taskId, "running", 10 + (int)((float)i / sourceFiles.size() * 80),
                                "正在拆分文件 " + (i + 1) + "/" + sourceFiles.size(), originalName);

                        // splitSize is passed straight through; what it means and how it is
                        // checked are left to MergeSplitUtil.
                        MergeSplitUtil.split(sourceFile, splitSize, taskOutputDir, originalName);
                    }

                    // Counts every top-level entry of the task directory after splitting, and that
                    // count becomes fileCount. A directory that is missing or cannot be listed
                    // gives zero.
                    List<File> resultFiles = new ArrayList<>();
                    if (taskOutputDir.exists() && taskOutputDir.listFiles() != null) {
                        resultFiles.addAll(Arrays.asList(taskOutputDir.listFiles()));
                    }

                    taskManager.updateTaskStatus(taskId, "running", 100, "拆分完成", "共生成 " + resultFiles.size() + " 个文件");

                    File zipFile = new File(tempDir, "mergeSplit-split-" + taskId + ".zip");
                    FileUtil.zipDirectory(taskOutputDir, zipFile);
                    taskResultMap.put(taskId, zipFile);

                    Map<String, Object> result = new HashMap<>();
                    result.put("fileCount", resultFiles.size());
                    result.put("outputDir", taskOutputDir.getAbsolutePath());
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("outputPath", taskOutputDir.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                    taskManager.completeTask(taskId, "拆分完成", result);
                } catch (Exception e) {
                    taskManager.failTask(taskId, "拆分失败", e.getMessage());
                    throw new RuntimeException(e);
                } finally {
                    for (File f : sourceFiles) {
                        FileUtil.deleteFile(f);
                    }
                }
            });

            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("success", true);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            return ResponseEntity.status(500).body(Collections.singletonMap("error", e.getMessage()));
        }
    }

    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        // Delegates to SseUtil, which creates the emitter for this task id; this controller pushes
        // nothing itself.
        return SseUtil.createSseEmitter(taskId);
    }

    @GetMapping("/download")
    public ResponseEntity<byte[]> downloadResult(@RequestParam("taskId") String taskId) {
        try {
            // A missing entry means the task is unknown, still running or failed; all of these
            // answer 404 with an empty body.
            File zipFile = taskResultMap.get(taskId);
            if (zipFile == null || !zipFile.exists()) {
                return ResponseEntity.status(404).body(null);
            }

            // The whole archive is read into memory and returned as a single byte array.
            byte[] content = FileUtils.readFileToByteArray(zipFile);

            HttpHeaders headers = new HttpHeaders();
            // The download name is built from the task id, not from the merge filename, for
            // example result-<taskId>.zip.
            headers.add("Content-Disposition", "attachment; filename=result-" + taskId + ".zip");
            headers.add("Content-Type", "application/zip");

            return new ResponseEntity<>(content, headers, HttpStatus.OK);

        } catch (IOException e) {
            return ResponseEntity.status(500).body(null);
        }
    }

    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        Map<String, Object> statusMap = new HashMap<>();

        // A recorded zip is the definitive completion signal, so it short-circuits before the
        // manager is asked and reports completed at 100.
        if (taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }

        // Otherwise the manager's status string is returned as is, except that "idle" is reported
        // as not_found because no result is recorded for the id.
        String status = taskManager.getTaskStatus(taskId);
        statusMap.put("status", status);

        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "not_found");
        }

        return ResponseEntity.ok(statusMap);
    }

    @GetMapping("/openDir")
    public ResponseEntity<Map<String, Object>> openResultDir(@RequestParam("taskId") String taskId) {
        try {
            // Looks up the same entry as download, so this succeeds only for completed tasks. The
            // stored file is handed to FileUtil.openInFileManager.
            File dir = taskResultMap.get(taskId);
            if (dir == null || !dir.exists()) {
                throw new RuntimeException("Output directory not found");
            }

            FileUtil.openInFileManager(dir);

            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Map<String, Object> response = new HashMap<>();
            response.put("success", false);
            response.put("error", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    private File saveUploadFile(MultipartFile file, String targetDir) throws IOException {
        // Creates the target directory on first use. If it cannot be created, transferTo fails and
        // the IOException reaches the caller.
        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The client-supplied name is sanitized first; resolveUniqueFile is then given the
        // candidate path, and the path it returns is where the upload is written.
        String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        File dest = FileUtil.resolveUniqueFile(new File(dir, original));
        file.transferTo(dest);

        return dest;
    }
}
