/*
 * Turns Excel image jobs (replace, delete, and converting image URLs to embedded images) into
 * background tasks and lets clients follow them by task id. Each POST handler copies its request
 * parameters into a String-keyed map. It passes the uploaded files, an operation name ("replace",
 * "delete" or "convert") and that map to ImageService.submitImageTask, then returns the task id it
 * gets back. Clients then track the id through the SSE progress stream or the status endpoint,
 * fetch the finished ZIP through download, or ask the server to open the result folder. The
 * controller keeps no task state of its own; every lookup by id goes through ImageService or
 * SseUtil.
 */
package com.fenvanex.controller;

import com.fenvanex.service.ImageService;
import com.fenvanex.util.SseUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

@Tag(name = "图片处理模块", description = "提供Excel图片替换、删除、地址转图片功能")
@RestController
@RequestMapping("/image")
public class ImageController {

    /**
     * Spring injects this field after construction; it is the only source of task submission,
     * results, status and result-directory opening here.
     */
    @Autowired
    private ImageService imageService;

    /**
     * 图片替换
     */
    @Operation(
        summary = "替换图片",
        description = "批量替换Excel中的指定图片"
    )
    @PostMapping("/replace")
    public ResponseEntity<Map<String, Object>> replaceImages(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "替换后的图片路径") @RequestParam(value = "replacementImagePath", required = false) String replacementImagePath,
            @Parameter(description = "替换的新图片(兼容旧参数)") @RequestParam(value = "replacementImage", required = false) MultipartFile replacementImage,
            @Parameter(description = "匹配用目标图片(完全相同则命中，可选)") @RequestParam(value = "targetImage", required = false) MultipartFile targetImage,
            @Parameter(description = "替换模式: digest|index|all") @RequestParam(value = "replaceMode", defaultValue = "digest") String replaceMode,
            @Parameter(description = "目标图片索引(从0开始，可选)") @RequestParam(value = "targetIndex", required = false) Integer targetIndex,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        
        try {
            // 将参数转换为任务参数，传递给Service
            Map<String, Object> params = new HashMap<>();
            // Blank paths and empty uploads are left out rather than stored, so the presence of a
            // key always means a non-blank value was sent.
            if (replacementImagePath != null && !replacementImagePath.isBlank()) {
                params.put("replacementImagePath", replacementImagePath);
            }
            if (replacementImage != null && !replacementImage.isEmpty()) {
                params.put("replacementImage", replacementImage);
            }
            if (targetImage != null && !targetImage.isEmpty()) {
                params.put("targetImage", targetImage);
            }
            // replaceMode always gets a value: a blank value such as "  " maps back to "digest",
            // and other values are trimmed, so " index " becomes "index"; nothing here checks it
            // against digest|index|all.
            params.put("replaceMode", (replaceMode == null || replaceMode.isBlank()) ? "digest" : replaceMode.trim());
            if (targetIndex != null) {
                params.put("targetIndex", targetIndex);
            }
            // Unlike replacementImagePath, outputPath is stored whenever it is non-null, even if
            // it is an empty string.
            if (outputPath != null) {
                params.put("outputPath", outputPath);
            }
            
            // 提交任务
            String taskId = imageService.submitImageTask(files, "replace", params);
            
            return createSuccessResponse(taskId);
        } catch (Exception e) {
            // Any exception from building the map or submitting is answered as HTTP 500 with the
            // exception message, which may be null.
            return createErrorResponse(e.getMessage());
        }
    }

    /**
     * 图片删除
     */
    @Operation(
        summary = "删除图片",
        description = "批量删除Excel中的图片"
    )
    @PostMapping("/delete")
    public ResponseEntity<Map<String, Object>> deleteImages(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "是否删除所有图片") @RequestParam(value = "deleteAll", defaultValue = "false") boolean deleteAll,
            @Parameter(description = "是否删除二维码") @RequestParam(value = "deleteQrcode", defaultValue = "false") boolean deleteQrcode,
            @Parameter(description = "匹配用目标图片(完全相同则命中，可选)") @RequestParam(value = "targetImage", required = false) MultipartFile targetImage,
            @Parameter(description = "指定删除图片索引列表") @RequestParam(value = "specifiedIndices", required = false) String specifiedIndicesStr,
            @Parameter(description = "目标图片索引(兼容替换逻辑)") @RequestParam(value = "targetIndex", required = false) Integer targetIndex,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        
        try {
            // 将参数转换为任务参数，传递给Service
            Map<String, Object> params = new HashMap<>();
            // Both flags are always present as Booleans because the request binding defaults them
            // to false.
            params.put("deleteAll", deleteAll);
            params.put("deleteQrcode", deleteQrcode);
            if (targetImage != null && !targetImage.isEmpty()) {
                params.put("targetImage", targetImage);
            }
            // The index list is stored as the raw string, possibly null, without the parsing that
            // convertUrlToImage applies to colIndices.
            params.put("specifiedIndices", specifiedIndicesStr);
            if (targetIndex != null) {
                params.put("targetIndex", targetIndex);
            }
            if (outputPath != null) {
                params.put("outputPath", outputPath);
            }
            
            // 提交任务
            String taskId = imageService.submitImageTask(files, "delete", params);
            
            return createSuccessResponse(taskId);
        } catch (Exception e) {
            return createErrorResponse(e.getMessage());
        }
    }

    /**
     * 图片地址转图片
     */
    @Operation(
        summary = "图片地址转图片",
        description = "将单元格中的图片地址转换为嵌入式图片"
    )
    @PostMapping("/url-to-image")
    public ResponseEntity<Map<String, Object>> convertUrlToImage(
            @Parameter(description = "Excel文件列表") @RequestParam("files") MultipartFile[] files,
            @Parameter(description = "包含图片地址的列索引列表") @RequestParam(value = "colIndices", required = false) List<String> colIndices,
            @Parameter(description = "是否处理所有列") @RequestParam(value = "allColumns", defaultValue = "false") boolean allColumns,
            @Parameter(description = "是否处理所有工作表") @RequestParam(value = "allSheets", defaultValue = "false") boolean allSheets,
            @Parameter(description = "指定工作表名称列表") @RequestParam(value = "sheetNames", required = false) List<String> sheetNames,
            @Parameter(description = "图片显示位置: cover|left|right") @RequestParam(value = "imagePosition", defaultValue = "cover") String imagePosition,
            @Parameter(description = "是否保留原始文本") @RequestParam(value = "keepOriginalText", defaultValue = "false") boolean keepOriginalText,
                        @Parameter(description = "是否调整图片所在单元格尺寸") @RequestParam(value = "adjustCellSize", defaultValue = "true") boolean adjustCellSize,
                        @Parameter(description = "单元格宽度模式: auto|fixed") @RequestParam(value = "cellWidthMode", defaultValue = "auto") String cellWidthMode,
                        @Parameter(description = "固定单元格宽度") @RequestParam(value = "cellWidth", required = false) String cellWidth,
                        @Parameter(description = "单元格高度模式: auto|fixed") @RequestParam(value = "cellHeightMode", defaultValue = "auto") String cellHeightMode,
                        @Parameter(description = "固定单元格高度") @RequestParam(value = "cellHeight", required = false) String cellHeight,
                        @Parameter(description = "是否锁定图片宽高比") @RequestParam(value = "lockAspectRatio", defaultValue = "true") boolean lockAspectRatio,
            @Parameter(description = "输出目录") @RequestParam(value = "outputPath", required = false) String outputPath) {
        
        try {
            // 将参数转换为任务参数，传递给Service
            Map<String, Object> params = new HashMap<>();
            // parseColIndices never returns null, so parsed is an empty list when no usable
            // indices arrive.
            List<Integer> parsed = parseColIndices(colIndices);

            // allColumns wins: when it is true, any parsed colIndices are discarded and only the
            // flag is sent.
            if (allColumns) {
                params.put("allColumns", true);
            } else {
                // A request with no usable column is rejected before submission; for example
                // colIndices=["A"] parses to an empty list, because letters are not integers, and
                // yields this error.
                if (parsed == null || parsed.isEmpty()) {
                    return createErrorResponse("缺少参数：请指定列名/列索引（colIndices），或选择所有列（allColumns=true）");
                }
                params.put("colIndices", parsed);
            }

            // When allSheets is false and no sheet names are given, the handler still sends
            // allSheets=true, so both cases process every sheet.
            if (allSheets) {
                params.put("allSheets", true);
            } else {
                if (sheetNames == null || sheetNames.isEmpty()) {
                    params.put("allSheets", true);
                } else {
                    // 兼容 sheetNames 既可能是 List(multipart重复字段)，也可能是 List(["A,B"]) 的单元素含逗号串
                    if (sheetNames.size() == 1 && sheetNames.get(0) != null && sheetNames.get(0).contains(",")) {
                        // A single value "Sheet1, Sheet2," becomes ["Sheet1","Sheet2"]; a list of
                        // two or more elements is kept as sent, even if one of them holds a comma.
                        sheetNames = Arrays.stream(sheetNames.get(0).split(","))
                            .map(String::trim)
                            .filter(s -> !s.isEmpty())
                            .collect(Collectors.toList());
                    }
                    params.put("sheetNames", sheetNames);
                }
            }
            // The position and size-mode strings are passed through as sent, without checks
            // against cover|left|right or auto|fixed.
            params.put("imagePosition", imagePosition);
            params.put("keepOriginalText", keepOriginalText);
                        params.put("adjustCellSize", adjustCellSize);
                        params.put("cellWidthMode", cellWidthMode);
                        // Width and height stay strings and are added only when sent, so fixed
                        // mode without a size reaches the service without that key.
                        if (cellWidth != null) {
                                params.put("cellWidth", cellWidth);
                        }
                        params.put("cellHeightMode", cellHeightMode);
                        if (cellHeight != null) {
                                params.put("cellHeight", cellHeight);
                        }
                        params.put("lockAspectRatio", lockAspectRatio);
            if (outputPath != null) {
                params.put("outputPath", outputPath);
            }
            
            // 提交任务
            String taskId = imageService.submitImageTask(files, "convert", params);
            
            return createSuccessResponse(taskId);
        } catch (Exception e) {
            return createErrorResponse(e.getMessage());
        }
    }

    /**
     * Flattens column indices from repeated values, a bracketed list or comma-separated text into
     * one integer list in input order, keeping duplicates; for example ["[1, 2]", "3,4", "5"]
     * gives [1, 2, 3, 4, 5]. Null input gives an empty list.
     */
    private List<Integer> parseColIndices(List<String> rawValues) {
        ArrayList<Integer> result = new ArrayList<>();
        if (rawValues == null) {
            return result;
        }

        for (String raw : rawValues) {
            // A whitespace-only value passes this check, but addIndex drops it after trimming.
            if (raw == null || raw.isEmpty()) {
                continue;
            }

            String trimmed = raw.trim();
            // Brackets are stripped only as an outer pair; "[1,2" falls to the comma branch, where
            // "[1" fails to parse and is skipped, leaving [2].
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                String inner = trimmed.substring(1, trimmed.length() - 1);
                for (String part : inner.split(",")) {
                    addIndex(result, part);
                }
                continue;
            }

            if (trimmed.contains(",")) {
                for (String part : trimmed.split(",")) {
                    addIndex(result, part);
                }
                continue;
            }

            addIndex(result, trimmed);
        }

        return result;
    }

    /**
     * Adds the trimmed value as an int. Text such as "A" or "\"1\"", and numbers beyond int range,
     * raise NumberFormatException and are dropped silently. Negative values such as "-1" are
     * accepted.
     */
    private void addIndex(List<Integer> result, String value) {
        String v = value != null ? value.trim() : "";
        if (v.isEmpty()) {
            return;
        }
        try {
            result.add(Integer.parseInt(v));
        } catch (NumberFormatException ignored) {
            // 忽略非法值
        }
    }

    /**
     * 获取任务进度(SSE)
     */
    @Operation(
        summary = "获取任务进度(SSE)",
        description = "通过SSE实时推送任务进度"
    )
    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        // Creating the emitter and tying it to the task id is left to SseUtil; this method does
        // not check that the id exists.
        return SseUtil.createSseEmitter(taskId);
    }

    /**
     * 下载结果文件
     */
    @Operation(
        summary = "下载结果文件",
        description = "下载处理完成的ZIP包"
    )
    @GetMapping("/download")
    public ResponseEntity<byte[]> downloadResult(@RequestParam("taskId") String taskId) {
        try {
            // A null result and a file missing from disk both produce 404 with an empty body.
            File zipFile = imageService.getTaskResult(taskId);
            if (zipFile == null || !zipFile.exists()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
            }
            
            // The whole ZIP is read into a byte array before the response is built.
            byte[] content = FileUtils.readFileToByteArray(zipFile);
            HttpHeaders headers = new HttpHeaders();
            // The download name is built from the id; task id "abc" downloads as
            // image-result-abc.zip.
            headers.add("Content-Disposition", "attachment; filename=image-result-" + taskId + ".zip");
            
            return new ResponseEntity<>(content, headers, HttpStatus.OK);
        } catch (IOException e) {
            // A read failure gives 500 with no body, unlike the JSON error shape used by the POST
            // handlers.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
        }
    }

    /**
     * 获取任务状态
     */
    @Operation(
        summary = "获取任务状态",
        description = "轮询获取任务状态和进度"
    )
    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        Map<String, Object> statusMap = new HashMap<>();
        
        // 已有结果文件则视为已完成
        if (imageService.getTaskResult(taskId) != null) {
            // An existing result file overrides whatever status the service reports, and progress
            // is set only in this branch, always to 100.
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }
        
        // 获取任务状态
        String status = imageService.getTaskStatus(taskId);
        // Any other status is passed through as reported, with no progress field.
        statusMap.put("status", status);
        
        // 状态为 idle 且无结果时视为任务不存在
        if ("idle".equals(status) && imageService.getTaskResult(taskId) == null) {
            // An idle task without a result is reported as not_found; the second getTaskResult
            // call repeats the check made above.
            statusMap.put("status", "not_found");
        }
        
        return ResponseEntity.ok(statusMap);
    }

    /**
     * 服务器端打开任务结果所在目录
     */
    @Operation(
        summary = "打开输出目录",
        description = "在服务器端打开任务结果所在的文件夹"
    )
    @GetMapping("/openDir")
    public ResponseEntity<Map<String, Object>> openResultDir(@RequestParam("taskId") String taskId) {
        try {
            // Any exception from the service becomes 500 with its message under "error" and
            // success=false.
            imageService.openTaskDir(taskId);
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

    /**
     * 创建成功响应
     */
    private ResponseEntity<Map<String, Object>> createSuccessResponse(String taskId) {
        // Every accepted POST answers 200 with the task id, success=true and a fixed message.
        Map<String, Object> response = new HashMap<>();
        response.put("taskId", taskId);
        response.put("success", true);
        response.put("message", "任务已提交");
        return ResponseEntity.ok(response);
    }

    /**
     * 创建错误响应
     */
    private ResponseEntity<Map<String, Object>> createErrorResponse(String message) {
        // This shape is used for both validation messages and caught exceptions, always with
        // status 500.
        Map<String, Object> error = new HashMap<>();
        error.put("success", false);
        error.put("error", message);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
    }
}
