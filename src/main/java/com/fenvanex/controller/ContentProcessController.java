/*
 * Accepts uploaded spreadsheet or CSV files, runs one chosen content operation on each file in a
 * background task, and exposes endpoints for progress, status, result listing, download, preview
 * and opening the output folder. processContent saves the uploads and opens a history record
 * through historyService, then submits a lambda to taskManager. That lambda writes every output
 * into one directory per task, updates history and task status, and deletes the uploaded sources.
 * The two in-memory maps are the state the endpoints share. The output directory is registered
 * before processing starts, and the result list only after every file succeeds, so listResults,
 * downloadResult and getTaskStatus only see finished, successful tasks. Preview runs synchronously
 * on a temporary copy.
 */
package com.fenvanex.controller;

import com.fenvanex.entity.OperationHistory;
import com.fenvanex.service.OperationHistoryService;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ContentProcessUtil;
import com.fenvanex.util.CsvProcessUtil;
import com.fenvanex.util.ExcelImageUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.SseUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@RequestMapping("/contentProcess")
public class ContentProcessController {
    private static final Logger logger = LoggerFactory.getLogger(ContentProcessController.class);
    /**
     * Gives folder names a stamp of eight date digits, an underscore and six time digits, so names
     * only differ down to the second.
     */
    private static final DateTimeFormatter OUTPUT_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    @Autowired
    private AsyncTaskManager taskManager;

    @Autowired
    private OperationHistoryService historyService;

    /**
     * uploadDir holds saved sources until the background task deletes them, tempDir holds preview
     * copies, and outputDir is the default base for task output folders.
     */
    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;

    // 保存任务ID与结果文件的映射
    private final Map<String, List<File>> taskResultMap = new java.util.concurrent.ConcurrentHashMap<>();
    // 保存任务ID与输出目录的映射
    private final Map<String, File> taskOutputDirMap = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * 处理 Excel 内容的接口
     */
    @PostMapping("/process")
    public ResponseEntity<Map<String, Object>> processContent(
            @RequestParam("files") MultipartFile[] files,
            @RequestParam("operation") String operation,
            @RequestParam(value = "deleteTypes", required = false) List<String> deleteTypes,
            @RequestParam(value = "retainHeader", required = false, defaultValue = "false") Boolean retainHeader,
            @RequestParam(value = "rules", required = false) String rulesJson,
            @RequestParam(value = "imageColumns", required = false) List<Integer> imageColumns,
            @RequestParam(value = "outputPath", required = false) String outputPath) {

        // This try only covers submission: saving uploads, creating history and handing the lambda
        // to taskManager. Failures inside the background run never reach its catch.
        try {
            // 生成任务ID
            String taskId = UUID.randomUUID().toString();

            // 保存上传的文件
            List<File> sourceFiles = new ArrayList<>();
            for (MultipartFile file : files) {
                // Sources go to uploadDir with their original name, or a non-clashing variant,
                // unless uploadDir resolves to the same directory as tempDir.
                File sourceFile = saveUploadFile(file, uploadDir);
                sourceFiles.add(sourceFile);
            }

            // 创建操作历史记录
            String operationName = getOperationName(operation);
            // The history record is addressed by its id from here on. The recorded output path is
            // the request value or outputDir, not the per-task subfolder chosen later.
            OperationHistory history = historyService.createHistory("content", operationName);
            List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

                    // 启动异步任务
            taskManager.submitTask(taskId, () -> {
                // Any exception here fails the whole batch, including the deliberate ones for
                // unsupported CSV operations. Outputs already written for earlier files stay on
                // disk but are not recorded in history or in taskResultMap.
                try {
                    taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                    historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");

                    // 创建任务专属输出目录
                    String finalOutputBaseDir = StringUtils.isNotBlank(outputPath) ? outputPath : outputDir;
                    // modifyContent and replaceContent get a timestamped folder with a unique
                    // suffix; every other operation gets a folder named by taskId under the base
                    // directory.
                    File taskOutputDir = resolveTaskOutputDir(finalOutputBaseDir, operation, taskId);
                    logger.info("内容处理输出目录：taskId={}, outputPathParam={}, finalOutputBaseDir={}, taskOutputDir={}",
                        taskId, outputPath, finalOutputBaseDir, taskOutputDir.getAbsolutePath());
                    if (!taskOutputDir.exists()) {
                        taskOutputDir.mkdirs();
                    }
                    // Registered before any file is processed, so openDir can locate the folder
                    // while the task is still running or after it fails.
                    taskOutputDirMap.put(taskId, taskOutputDir);

                    // 处理文件
                    List<File> resultFiles = new ArrayList<>();
                    int processedCount = 0;

                    for (File sourceFile : sourceFiles) {
                        String originalBaseName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());
                        // CSV is detected only by a case-insensitive ".csv" name suffix.
                        boolean isCsvInput = sourceFile.getName() != null && sourceFile.getName().toLowerCase(Locale.ROOT).endsWith(".csv");
                        String sourceExt = FileUtil.getFileExtension(sourceFile.getName());
                        // 修改/替换/删除公式以及 xls 输入（各操作都按原格式写出）时保留原扩展名，其余输出为 xlsx
                        String outputExt = ("modifyContent".equals(operation) || "replaceContent".equals(operation)
                            || "deleteFormula".equals(operation)
                            || "xls".equalsIgnoreCase(sourceExt))
                            ? sourceExt : "xlsx";
                        // Examples: "a.xls" with deleteBlank keeps "xls"; "a.xlsm" with
                        // deleteBlank becomes "xlsx"; "a.xlsm" with modifyContent keeps "xlsm". A
                        // name with no extension under modifyContent yields "" here, which falls
                        // back to "xlsx".
                        if (outputExt.isEmpty()) {
                            outputExt = "xlsx";
                        }

                        // Examples: "report.csv" with deleteDuplicate gives
                        // "report_processed.csv", and "sales.xlsx" with modifyContent gives
                        // "sales_按规则修改.xlsx".
                        String baseName = buildOutputFileName(originalBaseName, operation, isCsvInput, outputExt);

                        File outputFile = FileUtil.resolveOutputFile(taskOutputDir, baseName);

                        // Progress covers the band 10 to 90 across files. With 4 files, before the
                        // third file processedCount is 2, so 10 + 2/4 × 80 = 50. The float cast
                        // keeps the division from truncating to 0.
                        taskManager.updateTaskStatus(taskId, "running", 10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                            "正在处理: " + sourceFile.getName(), "操作: " + operation);

                        // 根据操作类型调用不同的处理逻辑
                        if ("deleteBlank".equals(operation)) {
                            if (isCsvInput) {
                                // For CSV, Boolean.TRUE.equals turns a null retainHeader into
                                // false. The spreadsheet branch passes the Boolean object
                                // unchanged.
                                CsvProcessUtil.cleanContent(sourceFile, outputFile, deleteTypes, Boolean.TRUE.equals(retainHeader));
                            } else {
                                ContentProcessUtil.cleanContent(sourceFile, outputFile, deleteTypes, retainHeader);
                            }
                        } else if ("deleteDuplicate".equals(operation)) {
                            if (isCsvInput) {
                                CsvProcessUtil.deleteDuplicateRows(sourceFile, outputFile);
                            } else {
                                ContentProcessUtil.deleteDuplicateRows(sourceFile, outputFile);
                            }
                        } else if ("modifyContent".equals(operation)) {
                            // 解析修改规则（替换/删除）
                            List<ContentProcessUtil.ModificationRule> rules = new ArrayList<>();
                            // An absent or empty rulesJson leaves an empty rule list. A parse
                            // error becomes a RuntimeException carrying the parser message, which
                            // fails the task.
                            if (StringUtils.isNotEmpty(rulesJson)) {
                                try {
                                    ObjectMapper objectMapper = new ObjectMapper();
                                    rules = objectMapper.readValue(rulesJson, new TypeReference<List<ContentProcessUtil.ModificationRule>>() {});
                                } catch (Exception e) {
                                    throw new RuntimeException("规则解析失败: " + e.getMessage());
                                }
                            }

                            // CSV input goes through CsvProcessUtil.modifyContent and spreadsheet
                            // input through replaceContent. The replaceContent branch below makes
                            // the same calls, so in this controller the two operations differ only
                            // in their history label.
                            if (isCsvInput) {
                                CsvProcessUtil.modifyContent(sourceFile, outputFile, rules);
                            } else {
                                ContentProcessUtil.replaceContent(sourceFile, outputFile, rules);
                            }
                        } else if ("replaceContent".equals(operation)) {
                            // 解析修改规则（替换/删除）
                            List<ContentProcessUtil.ModificationRule> rules = new ArrayList<>();
                            if (StringUtils.isNotEmpty(rulesJson)) {
                                try {
                                    ObjectMapper objectMapper = new ObjectMapper();
                                    rules = objectMapper.readValue(rulesJson, new TypeReference<List<ContentProcessUtil.ModificationRule>>() {});
                                } catch (Exception e) {
                                    throw new RuntimeException("规则解析失败: " + e.getMessage());
                                }
                            }

                            if (isCsvInput) {
                                CsvProcessUtil.modifyContent(sourceFile, outputFile, rules);
                            } else {
                                ContentProcessUtil.replaceContent(sourceFile, outputFile, rules);
                            }
                        } else if ("deleteFormula".equals(operation)) {
                            if (isCsvInput) {
                                // The check runs per file, so in a mixed batch any spreadsheets
                                // listed before the CSV have already been written when this
                                // aborts.
                                throw new RuntimeException("CSV 不支持删除公式");
                            }
                            ContentProcessUtil.deleteFormulas(sourceFile, outputFile);
                        } else if ("deleteMacro".equals(operation)) {
                            if (isCsvInput) {
                                throw new RuntimeException("CSV 不支持删除宏");
                            }
                            ContentProcessUtil.deleteMacros(sourceFile, outputFile);
                        } else if ("convertImage".equals(operation)) {
                            if (isCsvInput) {
                                throw new RuntimeException("CSV 不支持图片路径转图片");
                            }
                            ContentProcessUtil.convertImagePathsToImages(sourceFile, outputFile, imageColumns);
                        } else if ("deleteImage".equals(operation)) {
                            if (isCsvInput) {
                                throw new RuntimeException("CSV 不支持删除图片");
                            }
                            // deleteTypes is reused here to choose which images to delete.
                            com.fenvanex.util.ExcelImageUtil.deleteImages(sourceFile, outputFile, deleteTypes);
                        }

                        // Outputs are recorded in upload order, which is the order reported to the
                        // client.
                        resultFiles.add(outputFile);
                        processedCount++;
                    }

                    // Reported as 90 rather than 100; the task only completes after history and
                    // the result map are written.
                    taskManager.updateTaskStatus(taskId, "running", 90, "处理完成", "共生成 " + resultFiles.size() + " 个文件");

                    // 更新历史记录
                    List<String> resultFilePaths = resultFiles.stream()
                        .map(File::getAbsolutePath)
                        .collect(Collectors.toList());
                    // History keeps absolute paths, while the client response and the logs carry
                    // bare file names.
                    historyService.setResultFiles(history.getId(), resultFilePaths);
                    historyService.updateHistory(history.getId(), "completed", 100, "内容处理完成");

                    List<String> resultFileNames = resultFiles.stream()
                        .map(File::getName)
                        .collect(Collectors.toList());

                    logger.info("内容处理任务完成：taskId={}, outputDir={}, 文件数={}, 文件列表={}",
                        taskId, taskOutputDir.getAbsolutePath(), resultFiles.size(), resultFileNames);

                    // 保存结果映射
                    taskResultMap.put(taskId, resultFiles);

                    // 完成任务
                    Map<String, Object> result = new HashMap<>();
                    result.put("fileCount", resultFiles.size());
                    result.put("outputPath", taskOutputDir.getAbsolutePath());
                    result.put("resultFiles", resultFileNames);

                    // taskResultMap is filled before this call, so getTaskStatus can already
                    // answer completed just before the manager marks the task done.
                    taskManager.completeTask(taskId, "内容处理完成", result);

                } catch (Exception e) {
                    // The exception message may be null; it is passed through as it is to both
                    // history and the task manager.
                    historyService.setError(history.getId(), e.getMessage());
                    taskManager.failTask(taskId, "内容处理失败", e.getMessage());
                    // Wrapping rethrows even RuntimeExceptions to whatever runs the submitted
                    // task, after status has been recorded.
                    throw new RuntimeException(e);
                } finally {
                    // 清理上传的源文件
                    for (File file : sourceFiles) {
                        // Runs on success and on failure alike, so uploaded sources never outlive
                        // the task. Output files are kept.
                        FileUtil.deleteFile(file);
                    }
                }
            });

            // Returns as soon as the task is queued. The client then uses taskId against the
            // progress, status, results and download endpoints.
            Map<String, Object> response = new HashMap<>();
            response.put("data", Collections.singletonMap("taskId", taskId));
            response.put("message", "任务已提交");
            response.put("success", true);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            Map<String, Object> response = new HashMap<>();
            response.put("message", "任务提交失败");
            response.put("error", e.getMessage());
            response.put("success", false);
            // Submission failures are the only case answered with 500 here; processing errors are
            // reported through task status instead.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * SSE流式进度查询接口
     */
    @GetMapping("/progress/{taskId}")
    public org.springframework.web.servlet.mvc.method.annotation.SseEmitter streamProgress(
            @PathVariable String taskId) {
        // Delegates entirely to SseUtil, which receives nothing but the task id.
        return com.fenvanex.util.SseUtil.createSseEmitter(taskId);
    }

    /**
     * 预览 Excel 内容（最多20行）
     */
    @PostMapping("/preview")
    public ResponseEntity<Map<String, Object>> previewContent(@RequestParam("file") MultipartFile file) {
        File tempFile = null;
        try {
            // Missing or zero-byte uploads are rejected with 400 before anything is written to
            // disk.
            if (file == null || file.isEmpty()) {
                Map<String, Object> response = new HashMap<>();
                response.put("success", false);
                response.put("message", "请上传非空 Excel 文件");
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
            }

            // Saving into tempDir gives a UUID-suffixed name, so concurrent previews of the same
            // file name do not overwrite each other.
            tempFile = saveUploadFile(file, tempDir);
            List<Map<String, Object>> previewData = ContentProcessUtil.readPreviewData(tempFile, 20);

            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("data", previewData);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Map<String, Object> response = new HashMap<>();
            response.put("success", false);
            // Every preview failure maps to 400, with a generic format hint when the exception has
            // no message.
            response.put("message", "文件预览失败：" + (e.getMessage() != null ? e.getMessage() : "请检查文件格式"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
        } finally {
            if (tempFile != null) {
                // tempFile is non-null only after a successful save, so cleanup happens exactly
                // when a copy exists.
                FileUtil.deleteFile(tempFile);
            }
        }
    }

    @GetMapping("/results")
    public ResponseEntity<Map<String, Object>> listResults(@RequestParam("taskId") String taskId) {
        // Entries appear only after a successful background run, so running or failed tasks both
        // answer 404.
        List<File> files = taskResultMap.get(taskId);
        if (files == null) {
            Map<String, Object> resp = new HashMap<>();
            resp.put("success", false);
            resp.put("message", "任务不存在或结果尚未生成");
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(resp);
        }
        List<String> fileNames = files.stream().map(File::getName).collect(Collectors.toList());
        Map<String, Object> resp = new HashMap<>();
        resp.put("success", true);
        // The double-brace initializer declares a local named outputDir, which shadows the field;
        // that is why the default directory is read through ContentProcessController.this.
        resp.put("data", new HashMap<String, Object>() {{
            put("taskId", taskId);
            File outputDir = taskOutputDirMap.get(taskId);
            // The fallback to outputDir/taskId is used only if no directory was registered for the
            // task.
            put("outputPath", (outputDir != null ? outputDir : new File(ContentProcessController.this.outputDir, taskId)).getAbsolutePath());
            put("files", fileNames);
        }});
        return ResponseEntity.ok(resp);
    }

    @GetMapping("/download")
    public ResponseEntity<byte[]> downloadResult(
            @RequestParam("taskId") String taskId,
            @RequestParam("fileName") String fileName) {
        try {
            // fileName is matched only against this task's recorded outputs, so the first existing
            // file with exactly that name is the only file ever read.
            List<File> files = taskResultMap.get(taskId);
            if (files == null || files.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
            }
            File target = null;
            for (File f : files) {
                // Recorded outputs that were deleted later are skipped, and the request then ends
                // in 404.
                if (f != null && f.exists() && f.getName().equals(fileName)) {
                    target = f;
                    break;
                }
            }
            if (target == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
            }
            // The whole file is loaded into memory before the response is built.
            byte[] content = FileUtils.readFileToByteArray(target);
            HttpHeaders headers = new HttpHeaders();
            // URLEncoder applies form encoding, which writes spaces as "+". Replacing them with
            // %20 suits the filename* parameter, for example "my file.xlsx" becomes
            // "my%20file.xlsx". The plain filename is a fixed ASCII fallback.
            String encodedFileName = java.net.URLEncoder.encode(fileName, StandardCharsets.UTF_8)
                .replace("+", "%20");
            headers.add(HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename=\"download\"; filename*=UTF-8''" + encodedFileName);
            headers.add(HttpHeaders.CONTENT_TYPE, "application/octet-stream");
            headers.add(HttpHeaders.CONTENT_LENGTH, String.valueOf(content.length));
            logger.info("下载任务结果文件：taskId={}, fileName={}, size={}", taskId, fileName, content.length);
            return new ResponseEntity<>(content, headers, HttpStatus.OK);
        } catch (IOException e) {
            // Only IOException is mapped to 500 with an empty body; other runtime exceptions
            // propagate to the framework.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
        }
    }

    /**
     * 查询任务状态（轮询接口，用于前端轮询）
     */
    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        Map<String, Object> statusMap = new HashMap<>();
        
        // 首先检查结果映射（任务可能已完成）
        if (taskResultMap.containsKey(taskId)) {
            // The result map is written only after every file succeeded, so its presence alone is
            // treated as completion.
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }
        
        // 检查任务管理器中的状态
        String status = taskManager.getTaskStatus(taskId);
        // Any other state string from the task manager is passed to the client unchanged.
        statusMap.put("status", status);
        
        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
            // An idle task that has no stored result is reported as not_found.
            statusMap.put("status", "not_found");
        }
        
        return ResponseEntity.ok(statusMap);
    }

    /**
     * 打开结果所在目录（通过系统文件管理器）
     */
    @GetMapping("/openDir")
    public ResponseEntity<Map<String, Object>> openResultDir(@RequestParam("taskId") String taskId) {
        try {
            // Lookup order: the registered task directory, then outputDir/taskId, then outputDir
            // itself if that folder does not exist.
            File dir = taskOutputDirMap.get(taskId);
            if (dir == null) {
                // 回退到默认输出目录下的任务目录
                dir = new File(outputDir, taskId);
            }
            if (!dir.exists()) {
                dir = new File(outputDir);
            }
            // Any exception from opening the folder becomes a 500 carrying its message.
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

    // 辅助方法

    private File saveUploadFile(MultipartFile file, String targetDir) throws IOException {
        // Creates the directory tree if needed. The mkdirs result is not checked, so a directory
        // that cannot be created shows up later as an IOException from transferTo.
        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String originalFilename = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        
        // 如果是临时目录，使用 UUID 避免重复；如果是正式上传目录，使用原始文件名（可能添加序号）
        File dest;
        // Canonical paths are compared, so relative, absolute or ".." spellings of the temp
        // directory all count as temp. There "report.xlsx" becomes "report_" plus a random UUID
        // plus ".xlsx".
        if (targetDir != null && new java.io.File(targetDir).getCanonicalFile().equals(new java.io.File(tempDir).getCanonicalFile())) {
            // 临时目录，使用 UUID
            String baseName = FileUtil.getFileNameWithoutExtension(originalFilename);
            String extension = FileUtil.getFileExtension(originalFilename);
            String uniqueFilename = baseName + "_" + java.util.UUID.randomUUID().toString();
            // With no extension, no trailing dot is added.
            if (extension != null && !extension.isEmpty()) {
                uniqueFilename += "." + extension;
            }
            dest = new File(dir, uniqueFilename);
        } else {
            // 正式上传目录，使用原始文件名，如与已有文件“同名”则自动添加序号避免覆盖
            dest = FileUtil.resolveUniqueFile(new File(dir, originalFilename));
        }
        
        // Writes the upload to dest and returns that path, which is the one later processed and
        // deleted.
        file.transferTo(dest);
        return dest;
    }

    /**
     * Maps the operation code to the label stored in history; any unknown code gets the generic
     * label.
     */
    private String getOperationName(String operation) {
        switch (operation) {
            case "deleteBlank": return "删除空白行";
            case "deleteDuplicate": return "删除重复行";
            case "modifyContent": return "修改内容";
            case "replaceContent": return "替换内容";
            case "deleteFormula": return "删除公式";
            case "deleteMacro": return "删除宏";
            case "convertImage": return "图片路径转图片";
            case "deleteImage": return "删除图片";
            default: return "内容处理";
        }
    }

    /**
     * CSV input always produces a .csv name whatever outputExt says. Rule-based operations always
     * add the rule suffix, and everything else adds "_processed" once.
     */
    private String buildOutputFileName(String baseName, String operation, boolean isCsvInput, String outputExt) {
        String fileExt = isCsvInput ? "csv" : outputExt;
        if ("modifyContent".equals(operation) || "replaceContent".equals(operation)) {
            return baseName + "_按规则修改." + fileExt;
        }
        if (isCsvInput) {
            // Prevents a doubled suffix: "a_processed.csv" stays "a_processed.csv" and does not
            // become "a_processed_processed.csv".
            return baseName + (baseName.endsWith("_processed") ? "" : "_processed") + ".csv";
        }
        if (baseName.endsWith("_processed")) {
            return baseName + "." + outputExt;
        }
        return baseName + "_processed." + outputExt;
    }

    /**
     * Two rule-based runs started in the same second produce the same stamp;
     * resolveUniqueDirectory then gives the later run a numbered variant.
     */
    private File resolveTaskOutputDir(String baseDir, String operation, String taskId) {
        if ("modifyContent".equals(operation) || "replaceContent".equals(operation)) {
            String dirName = "按规则修改Excel内容_" + LocalDateTime.now().format(OUTPUT_TIMESTAMP_FORMATTER);
            return resolveUniqueDirectory(new File(baseDir, dirName));
        }
        return new File(baseDir, taskId);
    }

    /**
     * Returns the first free name and does not create it; the caller does that with mkdirs.
     * Example: if "X" and "X(1)" exist, the result is "X(2)".
     */
    private File resolveUniqueDirectory(File dir) {
        if (!dir.exists()) {
            return dir;
        }
        File parent = dir.getParentFile();
        String name = dir.getName();
        int index = 1;
        while (true) {
            File candidate = new File(parent, name + "(" + index + ")");
            if (!candidate.exists()) {
                return candidate;
            }
            index++;
        }
    }

}
