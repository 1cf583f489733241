/*
 * Accepts a batch of Excel uploads with macro-removal options, packs the options into a map and
 * hands both to MacroService, which returns a task ID. The endpoint answers with that ID straight
 * away and leaves the processing and its output to the service.
 */
package com.fenvanex.controller;

import com.fenvanex.service.MacroService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 宏处理控制器
 * 提供Excel宏的删除功能
 */
@Tag(name = "宏处理模块", description = "提供Excel宏的删除等功能")
@RestController
@RequestMapping("/api/deleteMacro")
public class DeleteMacroController {

    /**
     * All the work, including handling the uploads, is done in the service; this controller keeps
     * no state of its own.
     */
    @Autowired
    private MacroService macroService;

    /**
     * 删除Excel宏
     * 
     * @param files 上传的Excel文件列表
     * @param preserveSignature 是否保留数字签名
     * @param overwrite 是否覆盖原文件
     * @param outputPath 输出目录
     * @return 处理结果
     */
    @Operation(summary = "删除Excel中的宏", description = "批量删除上传的Excel文件中的所有宏")
    @PostMapping("/process")
    public ResponseEntity<Map<String, Object>> deleteMacro(
            @Parameter(description = "待处理的Excel文件列表") @RequestParam("excelFiles") MultipartFile[] files,
            @Parameter(description = "是否保留数字签名") @RequestParam(value = "preserveSignature", defaultValue = "false") boolean preserveSignature,
            @Parameter(description = "是否覆盖原文件") @RequestParam(value = "overwrite", defaultValue = "false") boolean overwrite,
            @Parameter(description = "输出目录") @RequestParam("outputPath") String outputPath
    ) {
        try {
            // The service receives the options only through these keys, so their spelling must
            // match what it reads.
            Map<String, Object> params = new HashMap<>();
            params.put("preserveSignature", preserveSignature);
            params.put("overwrite", overwrite);
            // outputPath is a required parameter, so Spring rejects a request without it before
            // this method runs.
            params.put("outputPath", outputPath);

            // 提交异步处理任务
            String taskId = macroService.submitDeleteMacroTask(files, params);
            
            // 返回任务提交成功的消息
            Map<String, Object> response = new HashMap<>();
            // Clients read success and message, then use taskId to follow the task.
            response.put("success", true);
            response.put("message", "任务已提交");
            response.put("taskId", taskId);
            
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            // Any exception thrown while submitting becomes a 400 whose message carries the
            // exception text; failures inside the later task do not reach this handler.
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "任务提交失败: " + e.getMessage());
            
            return ResponseEntity.badRequest().body(errorResponse);
        }
    }
}
