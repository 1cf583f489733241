/*
 * Exposes a REST workflow that fills a spreadsheet template with rows from an uploaded data
 * source. The analyze endpoint saves both uploads to the temp directory, reports the template's
 * placeholders, the data headers and up to five preview rows, then deletes the copies. The
 * generate endpoint checks its options, saves the uploads to the upload directory, resolves an
 * output folder and submits a background task. That task maps rows to placeholders, writes one
 * file per row or one multi-sheet file, zips the results and records the zip in a shared map keyed
 * by task ID. The status and download endpoints read that map together with the task manager's
 * record, so a task counts as finished once its zip is registered.
 */
package com.fenvanex.controller;

import com.fenvanex.entity.OperationHistory;
import com.fenvanex.service.OperationHistoryService;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.SseUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 模板生成Excel控制器
 * 功能：读取模板文件和数据源，根据模板填充数据生成Excel文件
 */
@RestController
@RequestMapping("/templateGenerate")
@Validated
public class TemplateGenerateController {

    /**
     * Holds task status, progress and results by task ID; the generate task reports through it,
     * and the status and cancel endpoints read or change that state.
     */
    @Autowired
    private AsyncTaskManager taskManager;

    /**
     * Keeps a persistent history entry for each generate request, updated at the same milestones
     * as the task manager.
     */
    @Autowired
    private OperationHistoryService historyService;

    /**
     * Directory for uploads that must outlive the generate request; the background task's finally
     * block removes them.
     */
    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    /**
     * Directory for the short-lived uploads of the analyze call and for result ZIP archives, which
     * stay there after the task ends.
     */
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Base folder against which relative output paths of the generate call are resolved; absolute
     * paths do not use it.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    // 用于存储任务结果的ZIP文件路径
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    // 允许的文件类型
    private static final Set<String> ALLOWED_MIME_TYPES = new HashSet<>();
    static {
        // saveUploadFile checks uploads against this set only when the client sends a content
        // type; an upload with no content type skips this check and goes on to the header check.
        ALLOWED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); // .xlsx
        ALLOWED_MIME_TYPES.add("application/vnd.ms-excel"); // .xls
        ALLOWED_MIME_TYPES.add("application/vnd.ms-excel.sheet.macroEnabled.12"); // .xlsm
        ALLOWED_MIME_TYPES.add("text/csv"); // .csv
    }

    /**
     * 分析模板文件，获取占位符和数据源表头
     * @param template 模板文件
     * @param dataSource 数据源文件
     * @return 分析结果（占位符列表和数据源表头列表）
     */
    @PostMapping("/analyze")
    public ResponseEntity<Map<String, Object>> analyzeTemplate(
            @RequestParam("template") MultipartFile template,
            @RequestParam("dataSource") MultipartFile dataSource) {
        // Declared outside the try so the finally block can delete whichever uploads were saved,
        // even when the second save or the analysis throws.
        File templateFile = null;
        File dataSourceFile = null;
        try {
            // 保存上传文件
            templateFile = saveUploadFile(template, tempDir);
            dataSourceFile = saveUploadFile(dataSource, tempDir);

            // 获取模板中的占位符
            Set<String> placeholders = ExcelUtil.getTemplatePlaceholders(templateFile);

            // 获取数据源的表头
            List<String> headers = ExcelUtil.getExcelHeaders(dataSourceFile);

            // 读取数据源中的示例数据（用于预览）
            List<Map<String, Object>> previewData = ExcelUtil.readPreviewData(dataSourceFile, 5);

            // The response bundles the three analysis results so the client can build a
            // placeholder-to-header mapping before calling generate.
            Map<String, Object> result = new HashMap<>();
            result.put("placeholders", placeholders);
            result.put("headers", headers);
            result.put("previewData", previewData);
            result.put("success", true);

            return ResponseEntity.ok(result);

        } catch (Exception e) {
            // Any failure, including a rejected file type or a header mismatch from
            // saveUploadFile, ends as a 500 with the exception message, not a 400.
            Map<String, Object> response = new HashMap<>();
            response.put("success", false);
            response.put("message", "分析失败: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        } finally {
            // 清理临时文件
            if (templateFile != null) {
                FileUtil.deleteFile(templateFile);
            }
            if (dataSourceFile != null) {
                FileUtil.deleteFile(dataSourceFile);
            }
        }
    }

    /**
     * 根据模板和数据源生成Excel文件
     * @param template 模板文件
     * @param dataSource 数据源文件
     * @param mappingJson 字段映射（可选）
     * @param fileNamePattern 文件名规则
     * @param overwrite 是否覆盖同名文件
     * @param conflictMode 冲突处理模式（rename/overwrite/skip）
     * @param outputPath 输出路径
     * @param generateMode 生成模式（single/multi）
     * @return 任务ID
     */
    @PostMapping("/generate")
    public ResponseEntity<Map<String, Object>> generateExcel(
            @RequestParam("template") MultipartFile template,
            @RequestParam("dataSource") MultipartFile dataSource,
            @RequestParam(value = "mapping", required = false) String mappingJson,
            @RequestParam("fileNamePattern") @NotBlank(message = "文件名规则不能为空") String fileNamePattern,
            @RequestParam(value = "overwrite", required = false, defaultValue = "false") boolean overwrite,
            @RequestParam(value = "conflictMode", required = false) String conflictMode,
            @RequestParam("outputPath") String outputPath,
            @RequestParam(value = "generateMode", required = false, defaultValue = "multi") String generateMode) {

        try {
            // A null or whitespace-only path counts as missing and is rejected with 400 before any
            // file is saved.
            String requestedOutputPath = outputPath != null ? outputPath.trim() : "";
            if (requestedOutputPath.isEmpty()) {
                Map<String, Object> response = new HashMap<>();
                response.put("message", "请选择输出目录");
                response.put("error", "输出路径不能为空");
                response.put("success", false);
                return ResponseEntity.badRequest().body(response);
            }

            // 解析映射关系
            Map<String, String> mapping = new HashMap<>();
            // Mapping is optional; without it, rows reach the template with their original column
            // names only. JSON that is not a flat string-to-string object makes readValue throw,
            // which ends in the 500 response below.
            if (mappingJson != null && !mappingJson.isEmpty()) {
                ObjectMapper mapper = new ObjectMapper();
                mapping = mapper.readValue(mappingJson, new TypeReference<Map<String, String>>() {});
            }

            Map<String, String> finalMapping = new HashMap<>();
            // Keys lose any ${...} or {...} wrapper, so "${name}" and "{ name }" both become
            // "name"; keys that end up empty are dropped, while a null or blank header is kept and
            // later yields an empty value.
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String placeholder = normalizePlaceholder(entry.getKey());
                String header = entry.getValue() != null ? entry.getValue().trim() : null;
                if (placeholder != null && !placeholder.isEmpty()) {
                    finalMapping.put(placeholder, header);
                }
            }

            // An explicit conflictMode wins over the overwrite flag. A null mode with
            // overwrite=true gives "overwrite", a null mode with false gives "rename", and " Skip
            // " becomes "skip". Any other value is rejected before files are saved.
            String normalizedConflictMode = conflictMode == null || conflictMode.isBlank()
                    ? (overwrite ? "overwrite" : "rename")
                    : conflictMode.trim().toLowerCase();
            if (!Set.of("rename", "overwrite", "skip").contains(normalizedConflictMode)) {
                throw new IllegalArgumentException("不支持的文件冲突处理方式");
            }

            // 创建任务
            String taskId = UUID.randomUUID().toString();
            // Lambdas need effectively final values; this copy feeds both generator calls inside
            // the task.
            final String finalConflictMode = normalizedConflictMode;

            // 保存上传文件
            File templateFile = saveUploadFile(template, uploadDir);
            // Saved under uploadDir because the background task reads them after this request
            // returns.
            File dataSourceFile = saveUploadFile(dataSource, uploadDir);

            File outputDirectory;
            File provided = new File(requestedOutputPath);
            // An absolute path is used as given. An existing file selects its parent folder. A
            // nonexistent name containing a dot, such as /data/out/report.xlsx, is taken as a file
            // name, so /data/out is used. Otherwise the path itself is the folder.
            if (provided.isAbsolute()) {
                if (provided.exists() && provided.isFile()) {
                    outputDirectory = provided.getParentFile();
                } else {
                    String name = provided.getName();
                    outputDirectory = name.contains(".") && !provided.isDirectory() ? provided.getParentFile() : provided;
                }
            } else {
                // Relative paths go through FileUtil.validatePath against outputDir; a null result
                // is reported as an invalid directory.
                outputDirectory = FileUtil.validatePath(new File(outputDir), requestedOutputPath);
            }
            if (outputDirectory == null) {
                throw new RuntimeException("输出目录无效");
            }
            // Created before the history entry records its absolute path and before any generator
            // writes into it.
            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs();
            }

            final Map<String, String> finalMappingFinal = finalMapping;
            // Any value other than exactly "single" selects multi-file mode, including "Single" or
            // an empty string.
            final boolean isSingleFileMode = "single".equals(generateMode);

            // 创建操作历史记录
            final OperationHistory history = historyService.createHistory("template", "模板生成Excel");
            // The history entry is created and set to running before submission, so setError in
            // the task always has an ID to update.
            historyService.setOutputPath(history.getId(), outputDirectory.getAbsolutePath());
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

            // 提交异步任务
            taskManager.submitTask(taskId, () -> {
                // The try covers the whole job, so any failure is written to both the history
                // entry and the task manager.
                try {
                    // 读取数据源
                    taskManager.updateTaskStatus(taskId, "running", 10,
                        isSingleFileMode ? "读取数据源..." : "读取数据源文件...",
                        "开始读取数据源Excel文件");
                    historyService.updateHistory(history.getId(), "running", 10, "正在读取数据源...");

                    List<Map<String, Object>> dataList = readDataSource(dataSourceFile);

                    // Each mapped row starts as a copy of all source columns. Every placeholder
                    // key is then set to the value of its mapped header, or "" when the header is
                    // blank or not found. A placeholder named like an existing column overwrites
                    // that column in the copy.
                    if (!finalMappingFinal.isEmpty()) {
                        List<Map<String, Object>> mappedDataList = new ArrayList<>();
                        for (Map<String, Object> row : dataList) {
                            Map<String, Object> mappedRow = new HashMap<>();
                            mappedRow.putAll(row);
                            for (Map.Entry<String, String> entry : finalMappingFinal.entrySet()) {
                                String placeholder = entry.getKey();
                                String header = entry.getValue();
                                Object value = (header != null && !header.isBlank()) ? getValueByHeader(row, header) : null;
                                mappedRow.put(placeholder, value != null ? value : "");
                            }
                            mappedDataList.add(mappedRow);
                        }
                        dataList = mappedDataList;
                    }
                    // Mapping neither adds nor drops rows, so this equals the source row count and
                    // is the base for skippedCount.
                    int totalCount = dataList.size();

                    taskManager.updateTaskStatus(taskId, "running", 20,
                        "数据源读取完成，共 " + totalCount + " 条数据",
                        "数据源读取完成");

                    // 生成Excel文件
                    List<File> generatedFiles;
                    // Both generators get the same kind of callback, which forwards each progress
                    // value and message to the task manager as status and detail.
                    if (isSingleFileMode) {
                        // 模式1：生成单文件多Sheet
                        taskManager.updateTaskStatus(taskId, "running", 30,
                            "开始生成单文件多Sheet...",
                            "开始根据模板生成Excel");
                        File singleFile = ExcelUtil.generateSingleFileMultiSheet(templateFile, dataList, outputDirectory,
                            fileNamePattern, finalConflictMode, (progress, message) -> {
                                taskManager.updateTaskStatus(taskId, "running", progress, message, message);
                            });
                        generatedFiles = new ArrayList<>();
                        // A null result from the single-file generator is counted below as one
                        // skipped output, not as an error.
                        if (singleFile != null) {
                            generatedFiles.add(singleFile);
                        }
                    } else {
                        // 模式2：批量生成多文件
                        taskManager.updateTaskStatus(taskId, "running", 30,
                            "开始批量生成Excel文件...",
                            "开始根据模板生成Excel文件");
                        generatedFiles = ExcelUtil.batchGenerateExcel(templateFile, dataList, outputDirectory,
                            fileNamePattern, finalConflictMode, (progress, message) -> {
                                taskManager.updateTaskStatus(taskId, "running", progress, message, message);
                            });
                    }

                    taskManager.updateTaskStatus(taskId, "running", 80,
                        "生成完成，开始打包文件...",
                        "Excel文件生成完成，开始打包");

                    // History stores the absolute paths of the files in the output folder, not the
                    // zip copy.
                    List<String> resultFileNames = generatedFiles.stream()
                        .map(File::getAbsolutePath)
                        .collect(Collectors.toList());
                    historyService.setResultFiles(history.getId(), resultFileNames);
                    // History reaches 100 here, while the task manager stays at 80 until
                    // completeTask runs below.
                    historyService.updateHistory(history.getId(), "completed", 100,
                        "模板生成完成，共" + generatedFiles.size() + "个文件");

                    // 打包文件
                    File zipFile = new File(tempDir, "template-result-" + taskId + ".zip");
                    // The archive goes to tempDir under a name that embeds the task ID, matching
                    // the file name the download endpoint sends.
                    FileUtil.zipFiles(generatedFiles, zipFile);
                    // Registering the zip here makes the status endpoint report completed at 100,
                    // even before completeTask runs.
                    taskResultMap.put(taskId, zipFile);

                    Map<String, Object> result = new HashMap<>();
                    result.put("fileCount", generatedFiles.size());
                    result.put("successCount", generatedFiles.size());
                    result.put("failCount", 0);
                    // Single mode counts one skip when no file came back. Multi mode counts rows
                    // without a file, so 10 rows and 8 files give 2, and the count never goes
                    // below 0.
                    result.put("skippedCount", isSingleFileMode ? (generatedFiles.isEmpty() ? 1 : 0) : Math.max(0, totalCount - generatedFiles.size()));
                    result.put("outputPath", outputDirectory.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());
                    taskManager.completeTask(taskId, "模板生成Excel完成，共生成 " + generatedFiles.size() + " 个文件", result);

                } catch (Exception e) {
                    historyService.setError(history.getId(), e.getMessage());
                    taskManager.failTask(taskId, "模板生成Excel失败", e.getMessage());
                    // Rethrown after both records are updated; the finally block still runs and
                    // removes the uploads.
                    throw e;
                } finally {
                    // 清理临时文件
                    FileUtil.deleteFile(templateFile);
                    FileUtil.deleteFile(dataSourceFile);
                }
            });

            // The response returns as soon as the task is submitted; the client follows it by
            // taskId through the status or progress endpoints.
            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("message", "任务已提交，正在处理");
            response.put("success", true);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // Option, mapping, upload and output-path errors all end here as a 500 with the
            // exception message.
            Map<String, Object> response = new HashMap<>();
            response.put("message", "任务提交失败");
            response.put("error", e.getMessage());
            response.put("success", false);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * Cancellation is delegated wholly to the task manager; the response reports success whenever
     * cancelTask returns without throwing, whatever state the task was in.
     */
    @PostMapping("/cancel")
    public ResponseEntity<Map<String, Object>> cancelTask(@RequestParam("taskId") String taskId) {
        try {
            taskManager.cancelTask(taskId);
            Map<String, Object> response = new HashMap<>();
            response.put("message", "任务已取消");
            response.put("success", true);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Map<String, Object> response = new HashMap<>();
            response.put("message", "取消任务失败");
            response.put("error", e.getMessage());
            response.put("success", false);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * 下载生成结果（ZIP文件）
     * @param taskId 任务ID
     * @return ZIP文件流
     */
    @GetMapping("/download")
    public ResponseEntity<byte[]> downloadResult(@RequestParam("taskId") String taskId) {
        // Only zips registered by a generate task in this controller can be fetched. An unknown
        // ID, or a zip no longer on disk, gives 404 with an empty body.
        try {
            File zipFile = taskResultMap.get(taskId);
            if (zipFile == null || !zipFile.exists()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
            }

            // The whole archive is loaded into memory so its exact length can be sent in
            // Content-Length.
            byte[] content = FileUtils.readFileToByteArray(zipFile);

            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename=template-result-" + taskId + ".zip");
            headers.add(HttpHeaders.CONTENT_TYPE, "application/zip");
            headers.add(HttpHeaders.CONTENT_LENGTH, String.valueOf(content.length));

            return new ResponseEntity<>(content, headers, HttpStatus.OK);

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
        }
    }

    /**
     * 获取任务状态
     * @param taskId 任务ID
     * @return 任务状态
     */
    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable("taskId") String taskId) {
        Map<String, Object> statusMap = new HashMap<>();

        AsyncTaskManager.TaskRecord record = taskManager.getTaskRecord(taskId);
        if (record != null) {
            statusMap.put("taskId", record.getTaskId());
            statusMap.put("status", record.getStatus());
            statusMap.put("progress", record.getProgress());
            statusMap.put("message", record.getMessage());
            statusMap.put("error", record.getError());
            if (record.getResult() != null) {
                statusMap.put("result", record.getResult());
            }

            // A registered zip overrides the record's status and progress, so a task whose archive
            // is ready reads as completed at 100 even while the record still shows running.
            if (taskResultMap.containsKey(taskId)) {
                statusMap.put("status", "completed");
                statusMap.put("progress", 100);
            }
            return ResponseEntity.ok(statusMap);
        }

        // Without a record, the registered zip alone still reports completed.
        if (taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }

        // As a last fallback the task manager gives a bare status; "idle" is shown to the client
        // as not_found.
        String status = taskManager.getTaskStatus(taskId);
        statusMap.put("status", status);
        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "not_found");
        }

        return ResponseEntity.ok(statusMap);
    }

    /**
     * 获取任务进度（SSE）
     * @param taskId 任务ID
     * @return SSE发射器
     */
    @GetMapping("/progress/{taskId}")
    public SseEmitter getTaskProgress(@PathVariable("taskId") String taskId) {
        // The stream is built entirely by SseUtil from the task ID alone.
        return SseUtil.createSseEmitter(taskId);
    }

    // ========== 私有辅助方法 ==========

    private File saveUploadFile(MultipartFile file, String directory) throws IOException {
        // Runs its checks in order: declared content type, then leading bytes against the
        // extension, then writes the file. The stored name is a random UUID plus the original
        // extension, so report.xlsx becomes <uuid>.xlsx and uploads with the same name never
        // collide.
        String contentType = file.getContentType();
        if (contentType != null && !ALLOWED_MIME_TYPES.contains(contentType)) {
            throw new IllegalArgumentException("上传的文件类型不允许");
        }

        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String originalName = file.getOriginalFilename();
        File destFile = new File(dir, UUID.randomUUID().toString() + "." + getFileExtension(originalName));

        // 验证文件头与扩展名是否匹配
        byte[] header = new byte[8];
        try (InputStream is = file.getInputStream()) {
            // read may fill fewer than 8 bytes; an empty upload returns -1 and skips the header
            // check entirely.
            int read = is.read(header);
            if (read > 0 && !isValidFileHeader(header, getFileExtension(originalName))) {
                throw new IllegalArgumentException("文件内容与扩展名不匹配");
            }
        }

        file.transferTo(destFile);
        return destFile;
    }

    /**
     * Returns false only when the extension is null or the leading bytes of an xlsx, xlsm or xls
     * upload do not match; csv, txt and every other extension pass.
     */
    private boolean isValidFileHeader(byte[] header, String extension) {
        if (extension == null) {
            return false;
        }
        String extLower = extension.toLowerCase();

        // Four leading bytes are compared for these formats; the xls branch below compares two
        // after requiring a buffer of at least eight.
        if (extLower.equals("xlsx") || extLower.equals("xlsm")) {
            // XLSX文件以PK开头 (ZIP格式)
            return header != null && header.length >= 4 &&
                   header[0] == 'P' && header[1] == 'K' &&
                   header[2] == 3 && header[3] == 4;
        }

        if (extLower.equals("xls")) {
            // XLS文件以D0 CF开头 (OLE格式)
            return header != null && header.length >= 8 &&
                   (header[0] & 0xFF) == 0xD0 && (header[1] & 0xFF) == 0xCF;
        }

        if (extLower.equals("csv") || extLower.equals("txt")) {
            return true;
        }

        return true;
    }

    /**
     * Takes the text after the last dot, so "a.b.xlsx" gives "xlsx". ".xlsx" and "data" both give
     * "", since a dot at index 0 does not count.
     */
    private String getFileExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.');
        return lastDotIndex > 0 ? fileName.substring(lastDotIndex + 1) : "";
    }

    /**
     * Rows come back as maps keyed by column name, which getValueByHeader searches during mapping.
     */
    private List<Map<String, Object>> readDataSource(File dataSourceFile) {
        return ExcelUtil.readExcelToMap(dataSourceFile);
    }

    /**
     * Strips one ${...} or {...} wrapper and the spaces around it and inside it. " ${ name } "
     * gives "name", "{id}" gives "id", and "$name" stays as it is.
     */
    private String normalizePlaceholder(String placeholder) {
        if (placeholder == null) {
            return null;
        }

        String trimmed = placeholder.trim();
        if (trimmed.startsWith("${") && trimmed.endsWith("}")) {
            return trimmed.substring(2, trimmed.length() - 1).trim();
        }
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            return trimmed.substring(1, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    /**
     * Tries an exact key first, then compares keys after the same wrapper stripping, so a mapped
     * header "name" matches a column titled "{name}" or " name ". It returns the first such key in
     * the map's iteration order, or null, which the caller turns into "".
     */
    private Object getValueByHeader(Map<String, Object> row, String header) {
        if (row == null || header == null) {
            return null;
        }

        if (row.containsKey(header)) {
            return row.get(header);
        }

        String normalizedHeader = normalizePlaceholder(header);
        for (String key : row.keySet()) {
            if (key == null) {
                continue;
            }
            String normalizedKey = normalizePlaceholder(key);
            if (normalizedKey.equals(normalizedHeader)) {
                return row.get(key);
            }
        }
        return null;
    }
}
