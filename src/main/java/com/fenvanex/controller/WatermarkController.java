/*
 * Exposes HTTP endpoints that apply or strip watermarks and background images on uploaded
 * spreadsheet and image files, running the work as background tasks. Each endpoint that changes
 * files builds its per-file operation and hands it to processTask. processTask stores the uploads,
 * opens a history record, submits a task under a fresh UUID and returns that id at once. The task
 * writes one output file per upload and reports progress to both the task manager and the history
 * service. When no custom output path was given, it also zips the results and records the zip in
 * taskResultMap. Clients then use the id with the status, progress, download and openDir
 * endpoints, which check taskResultMap first and the task manager or output folder second.
 */
package com.fenvanex.controller;

import com.alibaba.excel.support.ExcelTypeEnum;
import com.fenvanex.entity.OperationHistory;
import com.fenvanex.service.OperationHistoryService;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelWatermarkUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.FormatConvertUtil;
import com.fenvanex.util.SheetProcessUtil;
import com.fenvanex.util.SseUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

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
@RequestMapping("/watermark")
public class WatermarkController {

    @Autowired
    private AsyncTaskManager taskManager;
    
    @Autowired
    private OperationHistoryService historyService;

    /**
     * Folder where processTask saves the uploaded source files; each task deletes its own copies
     * when it ends, whether it succeeds or fails.
     */
    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    /**
     * Scratch folder for uploaded watermark and background pictures, .xls-to-.xlsx conversions and
     * the result zips.
     */
    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Default root for results: a task without a custom output path writes into a subfolder named
     * after its task id.
     */
    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * Maps task id to the result zip. Background task threads write it and request threads read
     * it, hence the concurrent map. Entries are added only for tasks that used the default output
     * folder and are never removed here, so a present key means the task finished with a zip.
     */
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    /**
     * Queues a text watermark over every uploaded file. Every style parameter has a default, so a
     * request carrying only files and content is complete. A colour string that cannot be parsed
     * falls back to black rather than failing the request.
     */
    @PostMapping("/addText")
    public ResponseEntity<Map<String, Object>> addTextWatermark(@RequestParam("files") MultipartFile[] files,
                                                                @RequestParam("content") String content,
                                                                @RequestParam(value = "fontName", defaultValue = "Arial") String fontName,
                                                                @RequestParam(value = "fontSize", defaultValue = "36") int fontSize,
                                                                @RequestParam(value = "color", defaultValue = "#000000") String colorHex,
                                                                @RequestParam(value = "opacity", defaultValue = "0.3") float opacity,
                                                                @RequestParam(value = "rotation", defaultValue = "-45") double rotation,
                                                                @RequestParam(value = "tile", defaultValue = "true") boolean tile,
                                                                @RequestParam(value = "position", defaultValue = "center") String position,
                                                                @RequestParam(value = "offsetX", defaultValue = "0") int offsetX,
                                                                @RequestParam(value = "offsetY", defaultValue = "0") int offsetY,
                                                                @RequestParam(value = "stroke", defaultValue = "false") boolean stroke,
                                                                @RequestParam(value = "strokeWidth", defaultValue = "1.0") float strokeWidth,
                                                                @RequestParam(value = "target", defaultValue = "sheet_background") String targetType,
                                                                @RequestParam(value = "outputPath", required = false) String outputPath) {
        ExcelWatermarkUtil.WatermarkConfig config = new ExcelWatermarkUtil.WatermarkConfig();
        config.setContent(content);
        config.setFontName(fontName);
        config.setFontSize(fontSize);
        config.setColor(parseColor(colorHex, Color.BLACK));
        config.setOpacity(opacity);
        config.setRotation(rotation);
        config.setTile(tile);
        config.setPosition(position);
        config.setOffsetX(offsetX);
        config.setOffsetY(offsetY);
        config.setStroke(stroke);
        config.setStrokeWidth(strokeWidth);

        // The target picks the operation for every file alike: exactly "excel_images" watermarks
        // the pictures embedded in the workbook, and any other value, including a misspelt one,
        // falls to the sheet-level text watermark.
        return processTask(files, "添加文字水印", outputPath, (input, output) -> {
            if ("excel_images".equals(targetType)) {
                ExcelWatermarkUtil.addWatermarkToImagesInExcel(input, output, config);
            } else {
                ExcelWatermarkUtil.addTextWatermark(input, output, config);
            }
        });
    }

    /**
     * Queues an image watermark, which can be an uploaded picture or, for standalone image files
     * only, text drawn from the font settings. Opacity, rotation and tile are boxed, so an omitted
     * value leaves whatever WatermarkConfig already holds instead of forcing a request default.
     */
    @PostMapping("/addImageWatermark")
    public ResponseEntity<Map<String, Object>> addImageWatermark(@RequestParam("files") MultipartFile[] files,
                                                                 @RequestParam(value = "watermarkText", required = false) String watermarkText,
                                                                 @RequestParam(value = "watermarkImage", required = false) MultipartFile watermarkImage,
                                                                 @RequestParam(value = "fontName", defaultValue = "Arial") String fontName,
                                                                 @RequestParam(value = "fontSize", defaultValue = "36") int fontSize,
                                                                 @RequestParam(value = "color", defaultValue = "#000000") String colorHex,
                                                                 @RequestParam(value = "opacity", required = false) Float opacity,
                                                                 @RequestParam(value = "rotation", required = false) Double rotation,
                                                                 @RequestParam(value = "tile", required = false) Boolean tile,
                                                                 @RequestParam(value = "position", defaultValue = "center") String position,
                                                                 @RequestParam(value = "offsetX", defaultValue = "0") int offsetX,
                                                                 @RequestParam(value = "offsetY", defaultValue = "0") int offsetY,
                                                                 @RequestParam(value = "scale", defaultValue = "100") int scale,
                                                                 @RequestParam(value = "stroke", defaultValue = "false") boolean stroke,
                                                                 @RequestParam(value = "strokeWidth", defaultValue = "1.0") float strokeWidth,
                                                                 @RequestParam(value = "target", defaultValue = "sheet_background") String targetType,
                                                                 @RequestParam(value = "outputPath", required = false) String outputPath) {
        ExcelWatermarkUtil.WatermarkConfig config = new ExcelWatermarkUtil.WatermarkConfig();
        // Empty text is treated like absent text, so the config keeps its own content.
        if (watermarkText != null && !watermarkText.isEmpty()) {
            config.setContent(watermarkText);
        }
        config.setFontName(fontName);
        config.setFontSize(fontSize);
        config.setColor(parseColor(colorHex, Color.BLACK));
        if (opacity != null) config.setOpacity(opacity);
        if (rotation != null) config.setRotation(rotation);
        if (tile != null) config.setTile(tile);
        config.setPosition(position);
        config.setOffsetX(offsetX);
        config.setOffsetY(offsetY);
        config.setScale(scale);
        config.setStroke(stroke);
        config.setStrokeWidth(strokeWidth);

        File watermarkImageFile = null;
        // The picture is saved once to the temp folder before any task starts and is shared by
        // every input file. A failure to save it ends the request with a 500, and no task is
        // created.
        if (watermarkImage != null && !watermarkImage.isEmpty()) {
            try {
                watermarkImageFile = saveUploadFile(watermarkImage, tempDir);
            } catch (IOException e) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("error", "保存水印图片失败"));
            }
        }
        
        // Final variable for lambda
        File finalWatermarkImageFile = watermarkImageFile;
        // The watermark image is shared by all files; delete it only after the last one
        AtomicInteger remainingUses = new AtomicInteger(files.length);

        // Files in one task run one after another, so the counter reaches zero on the last file.
        // With three files it goes 2, 1, 0, and the picture is deleted in the finally of the third
        // call.
        return processTask(files, "添加图片水印", outputPath, (input, output) -> {
            try {
                // image_files treats each upload as a picture; with no uploaded watermark picture
                // it falls back to a text watermark built from the same config.
                if ("image_files".equals(targetType)) {
                    // Process standalone images
                    if (finalWatermarkImageFile != null) {
                        // Use the uploaded image as watermark
                        ExcelWatermarkUtil.addImageWatermarkToImageFile(input, output, config, finalWatermarkImageFile);
                    } else {
                        // Use text watermark
                        ExcelWatermarkUtil.addWatermarkToImageFile(input, output, config);
                    }
                } else {
                    // Both Excel targets need a picture. The exception is raised inside the task,
                    // so it reaches the task's catch, which records the message in history and
                    // fails the task rather than the HTTP request.
                    if (finalWatermarkImageFile == null) {
                        throw new RuntimeException("请提供水印图片 watermarkImage");
                    }

                    // Any target other than image_files and sheet_background is handled as
                    // excel_images.
                    if ("sheet_background".equals(targetType)) {
                        ExcelWatermarkUtil.addImageWatermarkToSheets(input, output, config, finalWatermarkImageFile);
                    } else {
                        // excel_images
                        File inputProc = input;
                        File tempProcFile = null;
                        try {
                            // An .xls workbook is first converted to a temporary .xlsx in the temp
                            // folder, and that copy is watermarked. The finally removes the copy
                            // whether or not watermarking throws, and the original upload is left
                            // for processTask to delete.
                            boolean isXls = SheetProcessUtil.detectExcelType(input) == ExcelTypeEnum.XLS;
                            if (isXls) {
                                tempProcFile = FormatConvertUtil.convertXlsToXlsx(input, new File(tempDir));
                                inputProc = tempProcFile;
                            }
                            ExcelWatermarkUtil.addImageWatermarkToImagesInExcel(inputProc, output, config, finalWatermarkImageFile);
                        } finally {
                            if (tempProcFile != null) FileUtil.deleteFile(tempProcFile);
                        }
                    }
                }
            } finally {
                 if (finalWatermarkImageFile != null && remainingUses.decrementAndGet() <= 0) FileUtil.deleteFile(finalWatermarkImageFile);
            }
        });
    }

    /**
     * Removes background images from every upload; the util method's (input, output) signature
     * matches the callback directly.
     */
    @PostMapping("/deleteBackground")
    public ResponseEntity<Map<String, Object>> deleteBackground(@RequestParam("files") MultipartFile[] files,
                                                                @RequestParam(value = "outputPath", required = false) String outputPath) {
        return processTask(files, "删除背景图片", outputPath, ExcelWatermarkUtil::removeBackground);
    }

    /**
     * Same flow as deleteBackground, with removeWatermark as the per-file step.
     */
    @PostMapping("/delete")
    public ResponseEntity<Map<String, Object>> deleteWatermark(@RequestParam("files") MultipartFile[] files,
                                                               @RequestParam(value = "outputPath", required = false) String outputPath) {
        return processTask(files, "删除水印", outputPath, ExcelWatermarkUtil::removeWatermark);
    }
    
    /**
     * Saves the background picture once to the temp folder and applies that same file to every
     * upload. A failure to save it returns a 500 with an empty body before any task exists.
     */
    @PostMapping("/setBackground")
    public ResponseEntity<Map<String, Object>> setBackground(@RequestParam("files") MultipartFile[] files,
                                                             @RequestParam("image") MultipartFile image,
                                                             @RequestParam(value = "outputPath", required = false) String outputPath) {
        try {
            File imageFile = saveUploadFile(image, tempDir);
            return processTask(files, "设置背景图片", outputPath, (input, output) -> {
                ExcelWatermarkUtil.setBackground(input, output, imageFile);
            });
        } catch (IOException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Runs the shared pipeline. Synchronously it saves every upload, creates the history record
     * with source names and output path, and submits the task; any exception in this part yields
     * an empty 500. The response carries only the task id, so results must be fetched later by
     * that id. The operation receives each saved source file and the output file it must write.
     */
    private ResponseEntity<Map<String, Object>> processTask(MultipartFile[] files, String taskName, String outputPath, BiConsumer<File, File> operation) {
        try {
            // This id is separate from the history id: the task manager and taskResultMap are
            // keyed on it, the history service on history.getId().
            String taskId = UUID.randomUUID().toString();
            List<File> sourceFiles = new ArrayList<>();
            
            for (MultipartFile file : files) {
                sourceFiles.add(saveUploadFile(file, uploadDir));
            }

            OperationHistory history = historyService.createHistory("watermark", taskName);
            List<String> fileNames = sourceFiles.stream()
                    .map(File::getName)
                    .collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            historyService.setOutputPath(history.getId(), outputPath != null ? outputPath : outputDir);
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");

            // Everything inside this lambda runs later under the task manager, using sourceFiles,
            // history, files and outputPath as captured here.
            taskManager.submitTask(taskId, () -> {
                try {
                    taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");
                    historyService.updateHistory(history.getId(), "running", 10, "正在读取文件...");
                    
                    File taskOutputDir;
                    // A blank custom path counts as none, so results go to outputDir/<taskId> and
                    // are zipped further down.
                    if (outputPath != null && !outputPath.trim().isEmpty()) {
                         taskOutputDir = new File(outputPath);
                    } else {
                         taskOutputDir = new File(outputDir, taskId);
                    }
                    
                    if (!taskOutputDir.exists()) {
                        taskOutputDir.mkdirs();
                    }

                    List<File> resultFiles = new ArrayList<>();
                    
                    int processedCount = 0;
                    for (File sourceFile : sourceFiles) {
                        String baseName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());
                        String ext = FileUtil.getFileExtension(sourceFile.getName());
                        // Outputs are named <base>_processed.<ext> in the task folder, with
                        // FileUtil.resolveOutputFile choosing the final file for that name.
                        File outputFile = FileUtil.resolveOutputFile(taskOutputDir, baseName + "_processed." + ext);
                        
                        // Progress spreads the file loop over 10 to 90 and is reported before each
                        // file. For three files the steps are 10, 36 (10 + (int)(1/3 × 80)) and 63
                        // (10 + (int)(2/3 × 80)). The float cast keeps the division from
                        // truncating to 0.
                        taskManager.updateTaskStatus(taskId, "running", 10 + (int)((float)processedCount / sourceFiles.size() * 80), "正在处理: " + sourceFile.getName(), taskName);
                        historyService.updateHistory(history.getId(), "running", 10 + (int)((float)processedCount / sourceFiles.size() * 80), "正在处理: " + sourceFile.getName());
                        
                        // An exception here stops the loop, skips the remaining files and goes
                        // straight to the catch below.
                        operation.accept(sourceFile, outputFile);
                        // Operations that work through XSSF turn an .xls into an .xlsx package,
                        // so the output takes the .xlsx name
                        if ("xls".equalsIgnoreCase(ext) && SheetProcessUtil.detectExcelType(outputFile) == ExcelTypeEnum.XLSX) {
                            // Example: for report.xls whose output came back as an XLSX package,
                            // the file is moved to report_processed.xlsx, replacing any file
                            // already at that name, and the moved file is what gets recorded.
                            File xlsxFile = FileUtil.resolveOutputFile(taskOutputDir, baseName + "_processed.xlsx");
                            Files.move(outputFile.toPath(), xlsxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            outputFile = xlsxFile;
                        }
                        
                        resultFiles.add(outputFile);
                        processedCount++;
                    }
                    
                    taskManager.updateTaskStatus(taskId, "running", 90, "处理完成...", "共生 ' " + resultFiles.size() + " 个文件");

                    // Record result files in history
                    List<String> resultFileNames = resultFiles.stream()
                            .map(File::getAbsolutePath)
                            .collect(Collectors.toList());
                    // History stores absolute paths of results, while setSourceFiles earlier
                    // stored only the saved upload names.
                    historyService.setResultFiles(history.getId(), resultFileNames);
                    // History is marked completed before zipping, so a zip failure after this
                    // point still reaches the catch, which then records the error over it.
                    historyService.updateHistory(history.getId(), "completed", 100, taskName + "完成");
                    
                    File zipFile = null;
                    // Zip results for download only when no custom output path was given
                    if (outputPath == null || outputPath.trim().isEmpty()) {
                        taskManager.updateTaskStatus(taskId, "running", 95, "正在打包结果...", "");
                        // The zip sits in the temp folder, not in the task folder. Its path enters
                        // taskResultMap only after zipDirectory returns, so download and status
                        // never find a half-written zip through the map.
                        zipFile = new File(tempDir, "watermark-" + taskId + ".zip");
                        FileUtil.zipDirectory(taskOutputDir, zipFile);
                        taskResultMap.put(taskId, zipFile);
                    }

                    // outputDir and outputPath carry the same folder. downloadFile points to the
                    // zip when one exists, otherwise to the output folder, or is empty when no
                    // files were produced.
                    Map<String, Object> result = new HashMap<>();
                    result.put("fileCount", resultFiles.size());
                    result.put("outputDir", taskOutputDir.getAbsolutePath());
                    result.put("outputPath", taskOutputDir.getAbsolutePath());
                    
                    if (zipFile != null) {
                        result.put("zipFile", zipFile.getAbsolutePath());
                        result.put("downloadFile", zipFile.getAbsolutePath());
                    } else {
                        if (!resultFiles.isEmpty()) {
                            result.put("downloadFile", taskOutputDir.getAbsolutePath());
                        } else {
                            result.put("downloadFile", "");
                        }
                    }

                    taskManager.updateTaskStatus(taskId, "running", 100, "处理完成", "");
                    taskManager.completeTask(taskId, taskName + "完成", result);
                } catch (Exception e) {
                    // Failure is written to both history and the task manager before the exception
                    // is rethrown wrapped, so both hold the message whatever the task manager then
                    // does with the exception.
                    historyService.setError(history.getId(), e.getMessage());
                    taskManager.failTask(taskId, taskName + "失败", e.getMessage());
                    throw new RuntimeException(e);
                } finally {
                    // Uploaded copies are removed on success and on failure; output files, the
                    // task folder and the zip are kept.
                    for (File f : sourceFiles) FileUtil.deleteFile(f);
                }
            });

            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("message", "任务已提交");
            response.put("success", true);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Opens a task's folder through FileUtil.openInFileManager. A known task resolves to its zip,
     * so the reported path is the zip and the folder opened is its parent, the temp folder. An
     * unknown id tries outputDir/<taskId>. Tasks with a custom output path match neither and get
     * the output root with success false, or a 404 when the root is missing too.
     */
    @GetMapping("/openDir")
    public ResponseEntity<Map<String, Object>> openResultDir(@RequestParam("taskId") String taskId) {
        File dir = taskResultMap.get(taskId);
        Map<String, Object> response = new HashMap<>();
        
        if (dir == null) {
            dir = new File(outputDir, taskId);
        }
        
        if (dir.exists()) {
            response.put("path", dir.getAbsolutePath());
            try {
                 if (dir.isFile()) dir = dir.getParentFile();
                 FileUtil.openInFileManager(dir);
                 response.put("success", true);
                 return ResponseEntity.ok(response);
            } catch (Exception e) {
                 response.put("success", false);
                 response.put("error", e.getMessage());
                 return ResponseEntity.ok(response);
            }
        } else {
             File rootDir = new File(outputDir);
             if (rootDir.exists()) {
                 response.put("path", rootDir.getAbsolutePath());
                 response.put("success", false);
                 response.put("error", "Task directory not found, returning root");
                 return ResponseEntity.ok(response);
             }
             return ResponseEntity.status(404).body(Collections.singletonMap("error", "Directory not found"));
        }
    }

    /**
     * Passes the task id to SseUtil.createSseEmitter and returns its emitter for server-sent
     * progress events.
     */
    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        return SseUtil.createSseEmitter(taskId);
    }

    /**
     * Serves the result zip for tasks that used the default output folder. Custom-path tasks have
     * no map entry and get a 404, as does a task whose zip file no longer exists. The whole zip is
     * read into memory and sent with an explicit length.
     */
    @GetMapping("/download")
    public ResponseEntity<byte[]> downloadResult(@RequestParam("taskId") String taskId) {
        try {
            File zipFile = taskResultMap.get(taskId);
            if (zipFile == null || !zipFile.exists()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
            }

            byte[] fileContent = FileUtils.readFileToByteArray(zipFile);
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=watermark-result-" + taskId + ".zip");
            headers.add(HttpHeaders.CONTENT_TYPE, "application/zip");
            headers.add(HttpHeaders.CONTENT_LENGTH, String.valueOf(fileContent.length));

            return new ResponseEntity<>(fileContent, headers, HttpStatus.OK);
        } catch (IOException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
        }
    }

    /**
     * A map entry is taken as proof of completion without asking the task manager, since only
     * finished default-path tasks have one. Otherwise the task manager's status is passed through,
     * except that "idle" is reported as "not_found".
     */
    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        Map<String, Object> statusMap = new HashMap<>();
        
        if (taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }
        
        String status = taskManager.getTaskStatus(taskId);
        statusMap.put("status", status);
        
        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
             statusMap.put("status", "not_found");
        }
        
        return ResponseEntity.ok(statusMap);
    }

    /**
     * Creates the target folder on first use, cleans the client's file name through
     * FileUtil.sanitizeOriginalFilename, and lets FileUtil.resolveUniqueFile pick the destination
     * before copying the upload there.
     */
    private File saveUploadFile(MultipartFile file, String targetDir) throws IOException {
        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        File dest = FileUtil.resolveUniqueFile(new File(dir, original));
        
        file.transferTo(dest);
        return dest;
    }

    /**
     * Accepts "rgb(r, g, b)" or "rgba(r, g, b, a)", reading only the first three numbers, or
     * anything Color.decode understands, such as "#FF8800". For example "rgba(300, 20, -5, 0.5)"
     * becomes (255, 20, 0). Blank input, non-integer channels, fewer than three parts or an
     * undecodable string all return the fallback instead of throwing.
     */
    private Color parseColor(String value, Color fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        String color = value.trim();
        try {
            if (color.startsWith("rgba") || color.startsWith("rgb")) {
                int start = color.indexOf('(');
                int end = color.indexOf(')');
                if (start >= 0 && end > start) {
                    String[] parts = color.substring(start + 1, end).split(",");
                    if (parts.length >= 3) {
                        int r = Integer.parseInt(parts[0].trim());
                        int g = Integer.parseInt(parts[1].trim());
                        int b = Integer.parseInt(parts[2].trim());
                        return new Color(clampColor(r), clampColor(g), clampColor(b));
                    }
                }
            }
            return Color.decode(color);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Pins a channel into 0..255 so java.awt.Color does not reject it: 300 becomes 255 and -5
     * becomes 0.
     */
    private int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }
    
    /**
     * Two-argument callback taking the input file and the output file to write. Its accept
     * declares no checked exceptions, so operations must report failures as unchecked exceptions,
     * which the task's catch in processTask records.
     */
    @FunctionalInterface
    interface BiConsumer<T, U> {
        void accept(T t, U u);
    }
}
