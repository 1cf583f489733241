/*
 * Exposes HTTP endpoints under /attr that take batches of uploaded Excel files, pack each
 * operation's options into a parameter map and pass them to AttrService.submitAttrTask along with
 * an operation name; the reply carries the task id the service returns. Clients then follow that
 * id, either by an SSE stream from SseUtil or by polling the status endpoint, and finally download
 * the result or ask the server to open its output directory. Every follow-up call keys on the id
 * from submission, so a submit must come first. Submission failures become a JSON body with
 * success false and HTTP 500, while the status and directory endpoints always answer 200.
 */
package com.fenvanex.controller;

import com.fenvanex.service.AttrService;
import com.fenvanex.util.SseUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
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
 * 文件属性模块控制器
 */
@Tag(name = "文件属性模块", description = "提供元数据操作、文档保护、优化压缩功能")
@RestController
@RequestMapping("/attr")
public class AttrController {
    /**
     * The service holds all task state; the same task id links the submit, status, download and
     * directory calls made against it.
     */
    @Autowired
    private AttrService attrService;

    /**
     * Every clear flag defaults to true, so a request that sends only files clears all eight
     * categories; each flag goes into the map under the same name as its request parameter.
     */
    @Operation(summary = "清空元数据", description = "批量清空Excel元数据")
    @PostMapping("/metadata/clear")
    public ResponseEntity<Map<String, Object>> clearMetadata(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "清除作者信息") @RequestParam(value = "clearAuthor", defaultValue = "true") boolean clearAuthor,
            @Parameter(description = "清除公司信息") @RequestParam(value = "clearCompany", defaultValue = "true") boolean clearCompany,
            @Parameter(description = "清除标题和主题") @RequestParam(value = "clearTitleSubject", defaultValue = "true") boolean clearTitleSubject,
            @Parameter(description = "清除关键词") @RequestParam(value = "clearKeywords", defaultValue = "true") boolean clearKeywords,
            @Parameter(description = "清除注释") @RequestParam(value = "clearComments", defaultValue = "true") boolean clearComments,
            @Parameter(description = "清除创建时间") @RequestParam(value = "clearCreationTime", defaultValue = "true") boolean clearCreationTime,
            @Parameter(description = "清除修改时间") @RequestParam(value = "clearModificationTime", defaultValue = "true") boolean clearModificationTime,
            @Parameter(description = "清除自定义属性") @RequestParam(value = "clearCustomProperties", defaultValue = "true") boolean clearCustomProperties,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("clearAuthor", clearAuthor);
            params.put("clearCompany", clearCompany);
            params.put("clearTitleSubject", clearTitleSubject);
            params.put("clearKeywords", clearKeywords);
            params.put("clearComments", clearComments);
            params.put("clearCreationTime", clearCreationTime);
            params.put("clearModificationTime", clearModificationTime);
            params.put("clearCustomProperties", clearCustomProperties);
            // outputPath is stored even when the client omits it, so the key is always present,
            // with a null value in that case.
            params.put("outputPath", outputPath);

            // The literal operation name is the only thing that tells this task apart from the
            // others submitted through the same service method.
            String taskId = attrService.submitAttrTask(files, "clearMetadata", params);
            return createSuccessResponse(taskId);
        } catch (Exception e) {
            // Any exception becomes a 500 reply carrying only the exception message, which may
            // itself be null and then yields a null error field.
            return createErrorResponse(e.getMessage());
        }
    }

    /**
     * Unlike the clear endpoint, the fields have no defaults; an omitted field means no value is
     * sent for it, not that it is cleared.
     */
    @Operation(summary = "修改元数据", description = "批量修改Excel元数据")
    @PostMapping("/metadata/modify")
    public ResponseEntity<Map<String, Object>> modifyMetadata(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "作者") @RequestParam(value = "author", required = false) String author,
            @Parameter(description = "公司") @RequestParam(value = "company", required = false) String company,
            @Parameter(description = "标题") @RequestParam(value = "title", required = false) String title,
            @Parameter(description = "主题") @RequestParam(value = "subject", required = false) String subject,
            @Parameter(description = "关键词") @RequestParam(value = "keywords", required = false) String keywords,
            @Parameter(description = "类别") @RequestParam(value = "category", required = false) String category,
            @Parameter(description = "备注") @RequestParam(value = "comments", required = false) String comments,
            @Parameter(description = "上次保存者") @RequestParam(value = "lastSavedBy", required = false) String lastSavedBy,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        
        try {
            HashMap<String, Object> params = new HashMap<>();
            HashMap<String, String> metadata = new HashMap<>();
            
            // Only supplied fields enter the nested map, so an omitted field is absent rather than
            // null, while an empty string is kept; sending only author=X gives the one-entry map
            // {author=X}.
            if (author != null) metadata.put("author", author);
            if (company != null) metadata.put("company", company);
            if (title != null) metadata.put("title", title);
            if (subject != null) metadata.put("subject", subject);
            if (keywords != null) metadata.put("keywords", keywords);
            if (category != null) metadata.put("category", category);
            if (comments != null) metadata.put("comments", comments);
            if (lastSavedBy != null) metadata.put("lastSavedBy", lastSavedBy);
            
            // The field values sit in their own map under "metadata", while outputPath stays
            // beside it at the top level.
            params.put("metadata", metadata);
            params.put("outputPath", outputPath);

            String taskId = attrService.submitAttrTask(files, "modifyMetadata", params);
            return createSuccessResponse(taskId);
        } catch (Exception e) {
            return createErrorResponse(e.getMessage());
        }
    }

    /**
     * Both passwords are optional and both keys are always put, each holding null when its
     * password is omitted.
     */
    @Operation(summary = "添加保护", description = "批量添加Excel保护")
    @PostMapping("/protection/add")
    public ResponseEntity<Map<String, Object>> addProtection(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "打开密码") @RequestParam(value = "openPwd", required = false) String openPwd,
            @Parameter(description = "编辑密码") @RequestParam(value = "editPwd", required = false) String editPwd,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("openPwd", openPwd);
            params.put("editPwd", editPwd);
            params.put("outputPath", outputPath);

            String taskId = attrService.submitAttrTask(files, "addProtection", params);
            return createSuccessResponse(taskId);
        } catch (Exception e) {
            return createErrorResponse(e.getMessage());
        }
    }

    /**
     * Only the current open password is forwarded; there is no edit password parameter for
     * removal.
     */
    @Operation(summary = "移除保护", description = "批量移除Excel保护")
    @PostMapping("/protection/remove")
    public ResponseEntity<Map<String, Object>> removeProtection(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "当前打开密码") @RequestParam(value = "openPwd", required = false) String openPwd,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("openPwd", openPwd);
            params.put("outputPath", outputPath);

            String taskId = attrService.submitAttrTask(files, "removeProtection", params);
            return createSuccessResponse(taskId);
        } catch (Exception e) {
            return createErrorResponse(e.getMessage());
        }
    }

    /**
     * quality is a boxed Float defaulting to 0.8 and is passed to the service exactly as sent,
     * with no range check in this method.
     */
    @Operation(summary = "优化压缩", description = "压缩Excel中的图片，减小体积")
    @PostMapping("/compress")
    public ResponseEntity<Map<String, Object>> compress(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "压缩质量(0.1-1.0)") @RequestParam(value = "quality", defaultValue = "0.8") Float quality,
            @Parameter(description = "是否压缩图片") @RequestParam(value = "compressImages", defaultValue = "true") boolean compressImages,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("quality", quality);
            params.put("compressImages", compressImages);
            params.put("outputPath", outputPath);

            String taskId = attrService.submitAttrTask(files, "compress", params);
            return createSuccessResponse(taskId);
        } catch (Exception e) {
            return createErrorResponse(e.getMessage());
        }
    }

    @Operation(summary = "获取任务进度(SSE)", description = "通过SSE实时推送任务进度")
    @GetMapping(value = "/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        // Delegates entirely to SseUtil; the id is not looked up in AttrService before the stream
        // is returned.
        return SseUtil.createSseEmitter(taskId);
    }

    @Operation(summary = "下载结果文件", description = "下载处理完成的文件或ZIP包")
    @GetMapping("/download")
    public ResponseEntity<byte[]> downloadResult(@RequestParam("taskId") String taskId) {
        try {
            File file = attrService.getTaskResult(taskId);

            // A null result, a path that no longer exists or a directory all give 404 with an
            // empty body, so only a single finished file, such as a ZIP, can be downloaded.
            if (file == null || !file.exists() || file.isDirectory()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
            }

            // The whole file is read into memory before the reply is built, so response size
            // equals file size.
            byte[] content = FileUtils.readFileToByteArray(file);
            HttpHeaders headers = new HttpHeaders();
            // 处理中文文件名编码
            ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
                    .filename(file.getName(), StandardCharsets.UTF_8)
                    .build();
            headers.setContentDisposition(contentDisposition);

            return new ResponseEntity<>(content, headers, HttpStatus.OK);
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace goes to standard error, and the 500 body is the exception's toString
            // as UTF-8 bytes rather than a JSON map.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Operation(summary = "获取任务状态", description = "轮询获取任务状态和进度")
    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        HashMap<String, Object> statusMap = new HashMap<>();
        
        // 检查任务是否有结果文件，如果有则认为已完成
        if (attrService.getTaskResult(taskId) != null) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }

        // Otherwise the service's status string is returned as is, and no progress field is added.
        String status = attrService.getTaskStatus(taskId);
        statusMap.put("status", status);

        // An idle status with no result is renamed, giving {status=not_found}; every other status
        // passes through unchanged.
        if ("idle".equals(status) && attrService.getTaskResult(taskId) == null) {
            statusMap.put("status", "not_found");
        }

        return ResponseEntity.ok(statusMap);
    }

    @Operation(summary = "打开输出目录", description = "在服务器端打开任务结果所在的文件夹")
    @GetMapping("/openDir")
    public ResponseEntity<Map<String, Object>> openResultDir(@RequestParam("taskId") String taskId) {
        HashMap<String, Object> response = new HashMap<>();
        // The directory is resolved here to detect a missing one and to report its absolute path;
        // openTaskDir is later given the task id, not this File.
        File dir = attrService.resolveTaskDir(taskId);
        // A missing directory is still answered with HTTP 200; the failure shows only in success
        // false and the fixed error text.
        if (dir == null) {
            response.put("success", false);
            response.put("error", "找不到任务输出目录");
            return ResponseEntity.ok(response);
        }
        boolean opened = attrService.openTaskDir(taskId);
        response.put("success", opened);
        response.put("path", dir.getAbsolutePath());
        // When opening fails, the path stays in the reply next to the error, so the client still
        // learns where the output is.
        if (!opened) {
            response.put("error", "无法打开目录");
        }
        return ResponseEntity.ok(response);
    }

    /**
     * Shared reply for all five submit endpoints: HTTP 200 with the task id, success true and a
     * fixed confirmation message.
     */
    private ResponseEntity<Map<String, Object>> createSuccessResponse(String taskId) {
        HashMap<String, Object> response = new HashMap<>();
        response.put("taskId", taskId);
        response.put("success", true);
        response.put("message", "任务已提交");
        return ResponseEntity.ok(response);
    }

    /**
     * Counterpart of the success reply, always HTTP 500 and without a task id.
     */
    private ResponseEntity<Map<String, Object>> createErrorResponse(String message) {
        HashMap<String, Object> error = new HashMap<>();
        error.put("success", false);
        error.put("error", message);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
    }
}
