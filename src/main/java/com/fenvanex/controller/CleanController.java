/*
 * Serves the /clean endpoints for duplicate-row removal, formula removal and blank-row removal.
 * The two preview endpoints run synchronously: they copy the upload to a temp file, read it
 * through CleanUtil, delete the copy and return the rows directly. The batch endpoints only submit
 * work to CleanService and return a taskId. Clients then follow that task through the SSE stream
 * at /progress/{taskId} or by polling /status/{taskId}, and /openDir asks the service to open the
 * task's result folder. Responses are plain maps with a "success" flag, and failures are reported
 * as HTTP 500 with the exception message.
 */
package com.fenvanex.controller;

import com.fenvanex.service.CleanService;
import com.fenvanex.util.CleanUtil;
import com.fenvanex.util.SseUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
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
 * 数据清洗模块控制器
 *
 */
@Tag(name = "数据清洗模块", description = "提供Excel去重、清除公式等功能")
@RestController
@RequestMapping("/clean")
public class CleanController {

    /**
     * Holds task submission, status lookup and result lookup for all endpoints below.
     */
    @Autowired
    private CleanService cleanService;

    // ========== 重复行预览接口 ==========
    @Operation(summary = "预览重复行")
    @PostMapping("/duplicate/preview")
    public ResponseEntity<Map<String, Object>> previewDuplicateRows(
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "compareColIndices", required = false) List<Integer> compareColIndices,
            @RequestParam(value = "keepFirst", defaultValue = "true") boolean keepFirst) {
        // Any exception while copying, reading or deleting ends in the 500 response below,
        // carrying the exception message.
        try {
            // 临时保存上传文件
            File tempFile = File.createTempFile("preview_", "_" + file.getOriginalFilename());
            // CleanUtil reads from a File, so the upload is written to disk first. Because the
            // original filename is the createTempFile suffix, the temp name ends with the uploaded
            // name, including its extension.
            file.transferTo(tempFile);

            // 调用工具类获取预览数据（含重复标记）
            Map<String, Object> previewResult = CleanUtil.readPreviewDataWithDuplicateRows(
                    tempFile, 25, compareColIndices, keepFirst
            );

            // 清理临时文件
            tempFile.delete();

            // Only "columns" and "dataRows" are forwarded; any other keys CleanUtil puts in its
            // result are dropped.
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("columns", previewResult.get("columns"));
            response.put("dataRows", previewResult.get("dataRows"));
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>();
            error.put("success", false);
            error.put("error", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    /**
     * If compareColIndices is omitted it arrives as null and is passed through unchanged. A value
     * that is not an integer fails Spring's binding before this method runs, so the catch below
     * does not handle it.
     */
    @Operation(summary = "删除重复行", description = "支持按指定列去重、保留首行/尾行，批量处理")
    @PostMapping("/duplicate")
    public ResponseEntity<Map<String, Object>> removeDuplicates(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "比较列索引(从0开始)，为空则比较所有列") @RequestParam(value = "compareColIndices", required = false) List<Integer> compareColIndices,
            @Parameter(description = "是否保留首行(true:首行, false:尾行)") @RequestParam(value = "keepFirst", defaultValue = "true") boolean keepFirst,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            // Returns right after submission; the task's outcome is only visible through the
            // progress and status endpoints.
            String taskId = cleanService.submitDuplicateRemovalTask(files, compareColIndices, keepFirst, outputPath);
            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("success", true);
            response.put("message", "任务已提交");
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>();
            error.put("success", false);
            error.put("error", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    /**
     * Takes only files and an output directory; there are no options.
     */
    @Operation(summary = "删除公式", description = "批量清除单元格公式，仅保留计算结果")
    @PostMapping("/formula")
    public ResponseEntity<Map<String, Object>> removeFormulas(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            String taskId = cleanService.submitFormulaRemovalTask(files, outputPath);
            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("success", true);
            response.put("message", "任务已提交");
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>();
            error.put("success", false);
            error.put("error", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    /**
     * keepHeader defaults to true, and both column and sheet deletion default to false, so by
     * default only blank rows are targeted.
     */
    @Operation(summary = "删除空白行", description = "批量删除Excel中的空白行")
    @PostMapping("/blank")
    public ResponseEntity<Map<String, Object>> removeBlankRows(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "是否保留表头") @RequestParam(value = "keepHeader", defaultValue = "true") boolean keepHeader,
            @Parameter(description = "是否删除空白列") @RequestParam(value = "deleteEmptyCols", defaultValue = "false") boolean deleteEmptyCols,
            @Parameter(description = "是否删除空白Sheet") @RequestParam(value = "deleteEmptySheets", defaultValue = "false") boolean deleteEmptySheets,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            String taskId = cleanService.submitBlankRemovalTask(files, keepHeader, deleteEmptyCols, deleteEmptySheets, outputPath);
            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("success", true);
            response.put("message", "任务已提交");
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>();
            error.put("success", false);
            error.put("error", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    // ========== 空白行预览接口 ==========
    @PostMapping("/blank/preview")
    public ResponseEntity<Map<String, Object>> previewBlankRows(
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "keepHeader", defaultValue = "true") boolean keepHeader) {
        // Uses the same temp-file flow as the duplicate preview, but it returns CleanUtil's list
        // as is under "data" instead of splitting it into columns and rows.
        try {
            File tempFile = File.createTempFile("preview_", "_" + file.getOriginalFilename());
            file.transferTo(tempFile);

            // 调用工具类获取预览数据
            List<Map<String, Object>> previewData = CleanUtil.readPreviewDataWithBlankRows(
                    tempFile, 15
            );

            tempFile.delete();
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("data", previewData);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>();
            error.put("success", false);
            error.put("error", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    /**
     * The emitter comes from SseUtil keyed by taskId, and the client keeps this connection open to
     * receive progress events.
     */
    @Operation(summary = "获取任务进度(SSE)", description = "通过SSE实时推送任务进度")
    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        return SseUtil.createSseEmitter(taskId);
    }

    /**
     * Always answers 410 with an empty body, whatever taskId is given.
     */
    @Operation(summary = "下载结果文件", description = "已禁用：桌面端直接保存到指定目录，不再提供ZIP下载")
    @GetMapping("/download")
    public ResponseEntity<byte[]> downloadResult(@RequestParam("taskId") String taskId) {
        // 返回410 Gone状态码
        return ResponseEntity.status(HttpStatus.GONE).body(null);
    }

    /**
     * Always answers HTTP 200; the outcome is carried in the "status" field.
     */
    @Operation(summary = "获取任务状态", description = "轮询获取任务状态和进度")
    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        Map<String, Object> statusMap = new HashMap<>();
        
        // 优先检查是否已存在任务结果
        if (cleanService.getTaskResultFiles(taskId) != null) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }
        
        // Any status string other than "idle" is returned unchanged and without a progress key.
        String status = cleanService.getTaskStatus(taskId);
        statusMap.put("status", status);
        // The result files are checked again here, so a task whose files appear between the two
        // lookups is reported as idle rather than not_found.
        if ("idle".equals(status) && cleanService.getTaskResultFiles(taskId) == null) {
            statusMap.put("status", "not_found"); // 区分任务不存在和空闲
        }
        return ResponseEntity.ok(statusMap);
    }
    
    /**
     * Opens the folder on the machine running the server, not on the client; any failure from the
     * service becomes a 500 response with its message.
     */
    @Operation(summary = "打开输出目录", description = "在服务器端打开任务结果所在的文件夹")
    @GetMapping("/openDir")
    public ResponseEntity<Map<String, Object>> openResultDir(@RequestParam("taskId") String taskId) {
        try {
            cleanService.openTaskDir(taskId);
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

}
