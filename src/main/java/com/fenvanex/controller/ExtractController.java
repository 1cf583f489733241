/*
 * Exposes extraction endpoints that hand uploaded workbooks and an options map to ExtractService,
 * which returns a task ID; no extraction happens here. Each submit endpoint copies every request
 * parameter, null or not, into a HashMap under fixed keys, leaving defaults to the service.
 * Clients then follow the task through an SSE stream from SseUtil or by polling the status
 * endpoint. They fetch the result through the download endpoint, all keyed by the returned ID.
 * Submission failures become a 500 response carrying success false and the exception message.
 */
package com.fenvanex.controller;

import com.fenvanex.service.ExtractService;
import com.fenvanex.util.SseUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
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
 * 数据提取控制器
 * 
 * 提供图片提取、内容提取功能
 * 
 */
@Tag(name = "数据提取模块", description = "提供图片提取、内容提取功能")
@RestController
@RequestMapping("/extract")
public class ExtractController {
    
    /**
     * The only collaborator; task submission, status and result files are all looked up through
     * it.
     */
    @Autowired
    private ExtractService extractService;
    
    /**
     * 提取图片接口
     */
    @Operation(summary = "提取图片", description = "批量提取Excel中的图片")
    @PostMapping(value = "/image")
    public ResponseEntity<Map<String, Object>> extractImages(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "图片格式") @RequestParam(value = "imageFormat", required = false) String imageFormat,
            @Parameter(description = "文件名规则") @RequestParam(value = "fileNameRule", required = false) String fileNameRule) {
        // Any exception, including one thrown by the service for bad input, ends up as a 500
        // through createErrorResponse.
        try {
            // 准备配置参数
            HashMap<String, Object> config = new HashMap<>();
            // Missing parameters are stored as null values, which HashMap permits.
            config.put("imageFormat", imageFormat);
            config.put("fileNameRule", fileNameRule);
            
            // 提交任务到服务层
            String taskId = extractService.submitImageExtractTask(files, config);
            
            // 返回任务ID
            return createSuccessResponse(taskId);
        } catch (Exception e) {
            return createErrorResponse(e.getMessage());
        }
    }
    
    /**
     * 提取内容接口
     */
    @Operation(summary = "提取内容", description = "批量提取Excel中的指定内容")
    @PostMapping(value = "/content")
    public ResponseEntity<Map<String, Object>> extractContent(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "提取范围") @RequestParam(value = "extractRange", required = false) String extractRange,
            @Parameter(description = "范围地址") @RequestParam(value = "rangeAddress", required = false) String rangeAddress,
            @Parameter(description = "工作表名称") @RequestParam(value = "sheetName", required = false) String sheetName,
            @Parameter(description = "提取内容类型") @RequestParam(value = "extractContent", required = false) String extractContent,
            @Parameter(description = "输出格式") @RequestParam(value = "outputFormat", required = false) String outputFormat,
            @Parameter(description = "编码格式") @RequestParam(value = "encoding", required = false) String encoding,
            @Parameter(description = "包含表头") @RequestParam(value = "includeHeader", required = false) Boolean includeHeader,
            @Parameter(description = "去除空行") @RequestParam(value = "removeEmpty", required = false) Boolean removeEmpty,
            @Parameter(description = "输出路径") @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            // 准备规则参数
            HashMap<String, Object> rule = new HashMap<>();
            // Keys match the request parameter names. includeHeader and removeEmpty stay Boolean,
            // so an omitted flag arrives as null rather than false.
            rule.put("extractRange", extractRange);
            rule.put("rangeAddress", rangeAddress);
            rule.put("sheetName", sheetName);
            rule.put("extractContent", extractContent);
            rule.put("outputFormat", outputFormat);
            rule.put("encoding", encoding);
            rule.put("includeHeader", includeHeader);
            rule.put("removeEmpty", removeEmpty);
            rule.put("outputPath", outputPath);
            
            // 提交任务到服务层
            String taskId = extractService.submitContentExtractTask(files, rule);
            
            // 返回任务ID
            return createSuccessResponse(taskId);
        } catch (Exception e) {
            return createErrorResponse(e.getMessage());
        }
    }
    
    /**
     * 获取任务进度SSE接口
     */
    @Operation(summary = "获取任务进度(SSE)", description = "通过SSE实时推送任务进度")
    @GetMapping(value = "/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        // 统一使用SseUtil创建SseEmitter
        return SseUtil.createSseEmitter(taskId);
    }
    
    /**
     * 下载结果接口
     */
    @Operation(summary = "下载结果文件", description = "下载处理完成的ZIP包或Excel文件")
    @GetMapping(value = "/download")
    public ResponseEntity<byte[]> downloadResult(@RequestParam("taskId") String taskId) {
        try {
            // A null result covers both an unknown ID and a task that has not produced a file.
            File resultFile = extractService.getTaskResult(taskId);
            // A result file deleted since completion is treated the same as no result: 404 with an
            // empty body.
            if (resultFile == null || !resultFile.exists()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
            }
            
            // The whole file is read into memory before the response is built.
            byte[] content = FileUtils.readFileToByteArray(resultFile);
            HttpHeaders headers = new HttpHeaders();
            // The attachment disposition makes browsers save the file instead of showing it.
            headers.add("Content-Disposition", "attachment; filename=" + resultFile.getName());
            
            return new ResponseEntity<>(content, headers, HttpStatus.OK);
        } catch (IOException e) {
            // Only I/O errors are mapped here; other exceptions propagate to Spring's handling.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
        }
    }

    /**
     * 获取任务状态
     */
    @Operation(summary = "获取任务状态", description = "轮询获取任务状态和进度")
    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        java.util.HashMap<String, Object> statusMap = new java.util.HashMap<>();
        
        // 检查任务结果是否存在
        if (extractService.getTaskResult(taskId) != null) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }
        
        // 检查任务管理器中的状态
        String status = extractService.getTaskStatus(taskId);
        statusMap.put("status", status);
        
        // 如果状态是 idle 但结果不存在，可能意味着任务未开始或不存在
        if ("idle".equals(status) && extractService.getTaskResult(taskId) == null) {
            statusMap.put("status", "not_found");
        }
        
        return ResponseEntity.ok(statusMap);
    }
    
    /**
     * 创建成功响应
     * @param taskId 任务ID
     * @return 成功响应
     */
    private ResponseEntity<Map<String, Object>> createSuccessResponse(String taskId) {
        // Success body has taskId, success true and a fixed message, with HTTP 200.
        java.util.HashMap<String, Object> response = new java.util.HashMap<>();
        response.put("taskId", taskId);
        response.put("success", true);
        response.put("message", "任务已提交");
        return ResponseEntity.ok(response);
    }
    
    /**
     * 创建错误响应
     * @param message 错误信息
     * @return 错误响应
     */
    private ResponseEntity<Map<String, Object>> createErrorResponse(String message) {
        // Error body has no taskId and always uses status 500, whatever the cause.
        java.util.HashMap<String, Object> error = new java.util.HashMap<>();
        error.put("success", false);
        error.put("error", message);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
    }
}
