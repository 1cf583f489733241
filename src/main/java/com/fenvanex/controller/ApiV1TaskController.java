/*
 * Exposes task state from the injected AsyncTaskManager over HTTP under /api/v1/tasks. Clients can
 * list history, read one task's record or status, subscribe to a server-sent event stream, request
 * cancellation, open a task's output folder on the server host, and download its result. Most
 * endpoints fetch a TaskRecord by id and read path strings from its result map under the keys
 * outputPath, outputDir, downloadFile and zipFile. The download endpoint zips directories into the
 * system temp directory before streaming them.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.common.ResultCode;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.SseUtil;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * API v1 Task Controller
 * 
 * Unified task query and SSE event streams,
 * plus cancel, open-directory and download endpoints
 */
@RestController
@RequestMapping("/api/v1/tasks")
@Validated
public class ApiV1TaskController {
    
    private static final Logger logger = LoggerFactory.getLogger(ApiV1TaskController.class);
    
    /**
     * Every lookup, status read and cancellation goes through this one manager, so the endpoints
     * hold no task state of their own.
     */
    @Autowired
    private AsyncTaskManager taskManager;
    
    @GetMapping("/history")
    public Result<Object> history() {
        return Result.success(taskManager.getAllHistory());
    }
    
    @GetMapping("/{taskId}")
    public Result<Object> detail(@PathVariable @NotBlank(message = "任务ID不能为空") String taskId) {
        // A missing record is answered with a NOT_FOUND result body rather than a thrown
        // exception.
        AsyncTaskManager.TaskRecord rec = taskManager.getTaskRecord(taskId);
        if (rec == null) {
            return Result.error(ResultCode.NOT_FOUND, "任务不存在");
        }
        return Result.success(rec);
    }
    
    @GetMapping("/{taskId}/status")
    public Result<Map<String, Object>> status(@PathVariable @NotBlank(message = "任务ID不能为空") String taskId) {
        AsyncTaskManager.TaskRecord rec = taskManager.getTaskRecord(taskId);
        // A task can be known to the manager without having a record, so not-found is returned
        // only when both checks miss.
        if (rec == null && !taskManager.isTaskExists(taskId)) {
            return Result.error(ResultCode.NOT_FOUND, "任务不存在");
        }
        // Without a record only the id and the manager's status string are available, so just
        // those two fields are returned.
        if (rec == null) {
            // Fallback minimal info
            return Result.success(Map.of(
                "taskId", taskId,
                "status", taskManager.getTaskStatus(taskId)
            ));
        }
        // A HashMap is used because Map.of rejects null values, and fields such as error, result
        // or endTime can be null while a task is still running.
        HashMap<String, Object> data = new HashMap<>();
        data.put("taskId", rec.getTaskId());
        data.put("status", rec.getStatus());
        data.put("progress", rec.getProgress());
        data.put("message", rec.getMessage());
        data.put("error", rec.getError());
        data.put("result", rec.getResult());
        data.put("startTime", rec.getStartTime());
        data.put("endTime", rec.getEndTime());
        return Result.success(data);
    }
    
    @GetMapping("/{taskId}/events")
    public SseEmitter events(@PathVariable @NotBlank(message = "任务ID不能为空") String taskId) {
        // The emitter is returned even when no record exists, so a client can stay subscribed; the
        // SseUtil send calls below reach it only through the task id.
        SseEmitter emitter = SseUtil.createSseEmitter(taskId);
        
        AsyncTaskManager.TaskRecord rec = taskManager.getTaskRecord(taskId);
        if (rec != null) {
            // The snapshot event runs on the common fork-join pool after a 100 ms pause, which
            // lets this method return the emitter first; the status is read once, so only one
            // event is sent.
            CompletableFuture.runAsync(() -> {
                try {
                    Thread.sleep(100);
                    String st = rec.getStatus();
                    // "completed" maps to a complete event, "failed" or "error" to an error event,
                    // and any other status, such as a running one, to a progress event carrying
                    // that status.
                    if ("completed".equals(st)) {
                        SseUtil.sendComplete(taskId, rec.getMessage(), rec.getResult());
                    } else if ("failed".equals(st) || "error".equals(st)) {
                        SseUtil.sendError(taskId, rec.getMessage(), rec.getError());
                    } else {
                        SseUtil.sendProgress(taskId, rec.getProgress(), rec.getMessage(), st, null);
                    }
                } catch (Exception e) {
                    // Send failures are printed here and never reach the HTTP response, which has
                    // already been returned.
                    e.printStackTrace();
                }
            });
        }
        return emitter;
    }

    @PostMapping("/{taskId}/cancel")
    public Result<Map<String, Object>> cancel(@PathVariable @NotBlank(message = "任务ID不能为空") String taskId) {
        // Cancellation is requested without checking that the task exists, and the reply is a
        // success containing the id either way.
        taskManager.cancelTask(taskId);
        return Result.success(Map.of("taskId", taskId), "取消请求已提交");
    }

    @PostMapping("/{taskId}/open-dir")
    public Result<Map<String, Object>> openDir(@PathVariable @NotBlank(message = "任务ID不能为空") String taskId) {
        AsyncTaskManager.TaskRecord rec = taskManager.getTaskRecord(taskId);
        if (rec == null || rec.getResult() == null) {
            return Result.error(ResultCode.NOT_FOUND, "任务结果不存在");
        }

        String path = null;

        // outputPath is preferred over outputDir, and a value counts only if it is a non-blank
        // String; values of any other type are ignored.
        Object op = rec.getResult().get("outputPath");
        if (op instanceof String && !((String) op).isBlank()) {
            path = (String) op;
        }


        if (path == null) {
            Object od = rec.getResult().get("outputDir");
            if (od instanceof String && !((String) od).isBlank()) {
                path = (String) od;
            }
        }

        if (path == null) {
            return Result.error(ResultCode.NOT_FOUND, "任务结果路径不存在");
        }

        File dir = new File(path);
        if (!dir.exists()) {
            return Result.error(ResultCode.NOT_FOUND, "目录不存在");
        }
        
        // If it's a file, get its parent directory
        if (dir.isFile()) {
            // When the result points at a file, its containing folder is opened instead.
            dir = dir.getParentFile();
        }
        
        // Resolve the canonical path
        try {
            // Canonicalisation resolves ".." segments and symbolic links, so the logged and
            // returned path is the real location.
            dir = dir.getCanonicalFile();
        } catch (IOException e) {
            logger.error("Failed to validate directory path for taskId={}", taskId, e);
            return Result.error(ResultCode.FAILURE, "目录路径验证失败");
        }

        // The name is lowercased so the substring checks below match, e.g. "Windows 11" becomes
        // "windows 11", which contains "win".
        String osName = System.getProperty("os.name").toLowerCase();
        boolean opened = false;
        
        logger.debug("Attempting to open directory, taskId={}, path={}", taskId, dir.getAbsolutePath());
        
        try {
            // The Desktop API needs a display, so headless hosts skip straight to the native
            // command.
            if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir);
                opened = true;
                logger.debug("Opened using Desktop API, taskId={}", taskId);
            } else {
                logger.debug("Desktop API not supported or headless, taskId={}", taskId);
            }
        } catch (Exception e) {
            // A Desktop failure is only logged, and opened stays false so the native command is
            // tried next.
            logger.warn("Desktop API failed for taskId={}", taskId, e);
        }

        if (!opened) {
            try {
                String absolutePath = dir.getAbsolutePath();
                logger.debug("Fallback to native command for OS={}, taskId={}", osName, taskId);
                
                // "linux" matches through "nux"; an OS matching none of the three branches runs
                // nothing. The started process is not waited on.
                if (osName.contains("win")) {
                    new ProcessBuilder("explorer.exe", absolutePath).start();
                } else if (osName.contains("mac")) {
                    new ProcessBuilder("open", absolutePath).start();
                } else if (osName.contains("nix") || osName.contains("nux")) {
                    new ProcessBuilder("xdg-open", absolutePath).start();
                }
            } catch (IOException e) {
                logger.error("Native command to open directory failed, taskId={}", taskId, e);
            }
        }

        // Success is returned whether or not a window actually opened, so the caller always
        // receives the resolved path.
        return Result.success(Map.of("taskId", taskId, "path", dir.getAbsolutePath()), "已返回目录路径");
    }

    @GetMapping("/{taskId}/download")
    public ResponseEntity<Resource> download(@PathVariable String taskId) throws IOException {
        // No record or no result map gives a bare 404 with an empty body.
        AsyncTaskManager.TaskRecord rec = taskManager.getTaskRecord(taskId);
        if (rec == null || rec.getResult() == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }

        String filePath = null;

        // Prefer downloadFile, then zipFile
        Object downloadFileObj = rec.getResult().get("downloadFile");
        // Only a non-blank String is accepted here, the same rule openDir applies to its keys.
        if (downloadFileObj instanceof String && !((String) downloadFileObj).isBlank()) {
            filePath = (String) downloadFileObj;
        }

        if (filePath == null) {
            Object zipFileObj = rec.getResult().get("zipFile");
            if (zipFileObj instanceof String && !((String) zipFileObj).isBlank()) {
                filePath = (String) zipFileObj;
            }
        }

        // Fallback to outputPath/outputDir
        if (filePath == null) {
            // This fallback reads the same keys as openDir, but here the path must be an existing
            // directory, so a plain file gives 404.
            String path = null;
            Object op = rec.getResult().get("outputPath");
            if (op instanceof String && !((String) op).isBlank()) {
                path = (String) op;
            }

            if (path == null) {
                Object od = rec.getResult().get("outputDir");
                if (od instanceof String && !((String) od).isBlank()) {
                    path = (String) od;
                }
            }

            if (path == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
            }

            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
            }

            // The name depends only on the task id, so repeated downloads of one task write to the
            // same temp file name.
            File zip = new File(System.getProperty("java.io.tmpdir"),
                "task-download-" + taskId + ".zip");
            FileUtil.zipDirectory(dir, zip);
            filePath = zip.getAbsolutePath();
        }

        File resultFile = new File(filePath);
        // A downloadFile or zipFile path that no longer exists gives 404.
        if (!resultFile.exists()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }

        if (resultFile.isDirectory()) {
            // A directory named by downloadFile or zipFile is zipped under the "download-" prefix,
            // which keeps it apart from the "task-download-" archive built above.
            File zip = new File(System.getProperty("java.io.tmpdir"),
                "download-" + taskId + ".zip");
            FileUtil.zipDirectory(resultFile, zip);
            resultFile = zip;
        }

        FileSystemResource resource = new FileSystemResource(resultFile);
        // RFC 5987 percent-encoding: spaces must be %20, not '+'
        String filename = URLEncoder.encode(resultFile.getName(),
            StandardCharsets.UTF_8.toString()).replace("+", "%20");

        // filename* with the UTF-8 charset keeps non-ASCII names intact; e.g. "my report.zip"
        // encodes to "my+report.zip" and then to "my%20report.zip". The octet-stream type makes
        // the client treat the body as a binary file.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                    "attachment; filename*=UTF-8''" + filename)
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(resource);
    }
}
