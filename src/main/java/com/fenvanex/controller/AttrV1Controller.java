/*
 * Exposes POST endpoints under /api/v1/attr that take a batch of uploaded files plus option
 * parameters and hand them to AttrService.submitAttrTask. Each endpoint follows the same sequence:
 * pack its options into a string-keyed map, submit it with a fixed operation name, then wrap the
 * returned task id in a map under "taskId" inside Result.success. The operation name strings and
 * the map keys are the contract with the service, so renaming either here changes what the service
 * receives. Any exception from building or submitting the task becomes Result.error with
 * ResultCode.FAILURE and the exception message, so clients get an error result rather than an HTTP
 * error status.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.common.ResultCode;
import com.fenvanex.service.AttrService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件属性模块控制器
 */
@Tag(name = "文件属性模块V1", description = "提供元数据操作、文档保护、优化压缩功能")
@RestController
@RequestMapping("/api/v1/attr")
public class AttrV1Controller {

    /**
     * Injected by Spring and shared by every endpoint; the controller keeps no other state.
     */
    @Autowired
    private AttrService attrService;

    /**
     * Every flag defaults to true, so a request that sends only files asks for all eight
     * categories to be cleared; a client must send false explicitly to keep a category.
     */
    @Operation(summary = "清空元数据", description = "批量清空Excel元数据")
    @PostMapping("/metadata/clear")
    public Result<Map<String, String>> clearMetadata(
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
            // The flags go in as boxed Boolean values under the same names as the request
            // parameters, and outputPath is stored even when null because HashMap accepts null
            // values.
            Map<String, Object> params = new java.util.HashMap<>();
            params.put("clearAuthor", clearAuthor);
            params.put("clearCompany", clearCompany);
            params.put("clearTitleSubject", clearTitleSubject);
            params.put("clearKeywords", clearKeywords);
            params.put("clearComments", clearComments);
            params.put("clearCreationTime", clearCreationTime);
            params.put("clearModificationTime", clearModificationTime);
            params.put("clearCustomProperties", clearCustomProperties);
            params.put("outputPath", outputPath);

            // The literal "clearMetadata" picks the operation on the service side, and the
            // returned id is what the client later uses to follow the task.
            String taskId = attrService.submitAttrTask(files, "clearMetadata", params);
            Map<String, String> data = new java.util.HashMap<>();
            data.put("taskId", taskId);
            return Result.success(data);
        } catch (Exception e) {
            // The message is copied as is, so an exception without a message yields an error
            // result with a null message.
            return Result.error(ResultCode.FAILURE, e.getMessage());
        }
    }



    /**
     * All metadata fields are optional; the result depends on which ones the client actually
     * sends.
     */
    @Operation(summary = "修改元数据", description = "批量修改Excel元数据")
    @PostMapping("/metadata/modify")
    public Result<Map<String, String>> modifyMetadata(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "作者") @RequestParam(value = "author", required = false) String author,
            @Parameter(description = "公司") @RequestParam(value = "company", required = false) String company,
            @Parameter(description = "上次保存者") @RequestParam(value = "lastSavedBy", required = false) String lastSavedBy,
            @Parameter(description = "标题") @RequestParam(value = "title", required = false) String title,
            @Parameter(description = "主题") @RequestParam(value = "subject", required = false) String subject,
            @Parameter(description = "关键词") @RequestParam(value = "keywords", required = false) String keywords,
            @Parameter(description = "类别") @RequestParam(value = "category", required = false) String category,
            @Parameter(description = "备注") @RequestParam(value = "comments", required = false) String comments,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            Map<String, Object> params = new java.util.HashMap<>();
            // Unlike the other endpoints, the fields go into a nested map stored under "metadata"
            // rather than as top-level keys.
            Map<String, String> metadata = new java.util.HashMap<>();
            // Only parameters that were sent are added, so an omitted field is absent from the map
            // while one sent as an empty string is present. For example, author=X with title
            // omitted gives {author=X}.
            if (author != null) metadata.put("author", author);
            if (company != null) metadata.put("company", company);
            if (lastSavedBy != null) metadata.put("lastSavedBy", lastSavedBy);
            if (title != null) metadata.put("title", title);
            if (subject != null) metadata.put("subject", subject);
            if (keywords != null) metadata.put("keywords", keywords);
            if (category != null) metadata.put("category", category);
            if (comments != null) metadata.put("comments", comments);
            // The nested map is always stored, even when empty because no field was sent.
            params.put("metadata", metadata);
            params.put("outputPath", outputPath);

            String taskId = attrService.submitAttrTask(files, "modifyMetadata", params);
            Map<String, String> data = new java.util.HashMap<>();
            data.put("taskId", taskId);
            return Result.success(data);
        } catch (Exception e) {
            return Result.error(ResultCode.FAILURE, e.getMessage());
        }
    }

    /**
     * Both passwords are optional and are stored as received, null included; this method does not
     * check whether at least one is present.
     */
    @Operation(summary = "添加保护", description = "批量添加Excel保护")
    @PostMapping("/protection/add")
    public Result<Map<String, String>> addProtection(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "打开密码") @RequestParam(value = "openPwd", required = false) String openPwd,
            @Parameter(description = "编辑密码") @RequestParam(value = "editPwd", required = false) String editPwd,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            Map<String, Object> params = new java.util.HashMap<>();
            params.put("openPwd", openPwd);
            params.put("editPwd", editPwd);
            params.put("outputPath", outputPath);
            String taskId = attrService.submitAttrTask(files, "addProtection", params);
            Map<String, String> data = new java.util.HashMap<>();
            data.put("taskId", taskId);
            return Result.success(data);
        } catch (Exception e) {
            return Result.error(ResultCode.FAILURE, e.getMessage());
        }
    }

    /**
     * Only the open password is accepted here; there is no edit password parameter for removal.
     */
    @Operation(summary = "移除保护", description = "批量移除Excel保护")
    @PostMapping("/protection/remove")
    public Result<Map<String, String>> removeProtection(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "打开密码") @RequestParam(value = "openPwd", required = false) String openPwd,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            Map<String, Object> params = new java.util.HashMap<>();
            params.put("openPwd", openPwd);
            params.put("outputPath", outputPath);
            String taskId = attrService.submitAttrTask(files, "removeProtection", params);
            Map<String, String> data = new java.util.HashMap<>();
            data.put("taskId", taskId);
            return Result.success(data);
        } catch (Exception e) {
            return Result.error(ResultCode.FAILURE, e.getMessage());
        }
    }

    /**
     * Quality defaults to 0.5 and is stored as a Double.
     */
    @Operation(summary = "优化压缩", description = "批量压缩Excel文件")
    @PostMapping("/compress")
    public Result<Map<String, String>> compress(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "压缩质量(0-1)") @RequestParam(value = "quality", defaultValue = "0.5") double quality,
            @Parameter(description = "是否压缩图片") @RequestParam(value = "compressImages", defaultValue = "true") boolean compressImages,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            Map<String, Object> params = new java.util.HashMap<>();
            // The controller does not check the 0-1 range in the description, so a value such as
            // 1.5 is passed on unchanged.
            params.put("quality", quality);
            params.put("compressImages", compressImages);
            params.put("outputPath", outputPath);
            String taskId = attrService.submitAttrTask(files, "compress", params);
            Map<String, String> data = new java.util.HashMap<>();
            data.put("taskId", taskId);
            return Result.success(data);
        } catch (Exception e) {
            return Result.error(ResultCode.FAILURE, e.getMessage());
        }
    }
}
