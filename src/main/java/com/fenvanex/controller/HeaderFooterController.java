/*
 * Accepts spreadsheet uploads plus a JSON config and saves the uploads to the upload directory. It
 * then runs a background task through AsyncTaskManager that writes header and footer text into
 * each file, or strips it out, and zips the outputs into the temp directory. The task id returned
 * by /process is the key for every other endpoint: progress streaming, status, opening the result
 * folder and downloading. Download and openDir only find a task after the background task has
 * stored its zip in taskResultMap, so callers must wait for completion first. Uploaded copies are
 * deleted when the task ends, whether it succeeded or failed.
 */
package com.fenvanex.controller;

import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelHeaderFooterUtil;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.SseUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
@RequestMapping("/headerFooter")
public class HeaderFooterController {
    @Autowired
    private AsyncTaskManager taskManager;

    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    /**
     * Maps a task id to its result zip; written by the background task thread and read by request
     * handlers, and nothing here ever removes entries.
     */
    private final Map<String, File> taskResultMap = new HashMap<>();

    @PostMapping("/process")
    public ResponseEntity<Map<String, Object>> processFiles(
            @RequestParam("excelFiles") MultipartFile[] files,
            @RequestParam("config") String configJson
    ) {
        try {
            String taskId = UUID.randomUUID().toString();
            
            // 解析配置
            ObjectMapper mapper = new ObjectMapper();
            // Parsed as an untyped map, so a field with an unexpected JSON type makes the casts
            // below throw, which the outer catch turns into a 500.
            Map<String, Object> configMap = mapper.readValue(configJson, Map.class);

            // 提取参数
            Map<String, Object> font = (Map<String, Object>) configMap.get("font");
            // Built from header/footer control codes: &"name,Regular" picks the font and &size the
            // point size, e.g. name SimSun, size 12 gives &"宋体,Regular"&12.
            String fontPrefix = "";
            if (font != null) {
                // normalizeHeaderFooterFontName returns "" for a missing name, so the emptiness
                // check below skips the font code.
                String name = normalizeHeaderFooterFontName((String) font.get("name"));
                Object sizeObj = font.get("size");
                // String.valueOf turns a missing size into the text "null", which is why that
                // literal is rejected below.
                String size = String.valueOf(sizeObj);
                if (name != null && !name.isEmpty()) {
                    fontPrefix += "&\"" + name + ",Regular\"";
                }
                if (size != null && !size.isEmpty() && !"null".equals(size)) {
                    fontPrefix += "&" + size;
                }
            }

            final String finalFontPrefix = fontPrefix;
            final ExcelHeaderFooterUtil.HeaderFooterConfig config = new ExcelHeaderFooterUtil.HeaderFooterConfig();
            // The same prefix is prepended to each section separately; a missing or empty section
            // stays null in the config.
            config.headerLeft = applyFont((String) configMap.get("headerLeft"), finalFontPrefix);
            config.headerCenter = applyFont((String) configMap.get("headerCenter"), finalFontPrefix);
            config.headerRight = applyFont((String) configMap.get("headerRight"), finalFontPrefix);
            config.footerLeft = applyFont((String) configMap.get("footerLeft"), finalFontPrefix);
            config.footerCenter = applyFont((String) configMap.get("footerCenter"), finalFontPrefix);
            config.footerRight = applyFont((String) configMap.get("footerRight"), finalFontPrefix);

            // Only a JSON boolean true enables delete mode; a string "true" leaves it off.
            final boolean isDelete = Boolean.TRUE.equals(configMap.get("isDelete"));
            final String outputPath = (String) configMap.get("outputPath");

            // Uploads are copied to local files before the task is submitted, so the background
            // task works only on these copies.
            final List<File> sourceFiles = new ArrayList<>();
            for (MultipartFile file : files) {
                File src = saveUploadFile(file, uploadDir);
                sourceFiles.add(src);
            }

            taskManager.submitTask(taskId, () -> {
                try {
                    taskManager.updateTaskStatus(taskId, "running", 10, "正在读取文件...", "开始处理 " + files.length + " 个文件");

                    // The mode name is passed to FileUtil.resolveTaskOutputDir together with the
                    // requested path, the default output dir and the task id.
                    File taskOutputDir = FileUtil.resolveTaskOutputDir(
                            outputPath,
                            outputDir,
                            taskId,
                            isDelete ? "delete-header-footer" : "set-header-footer");
                    int processedCount = 0;
                    List<File> resultFiles = new ArrayList<>();

                    for (File sourceFile : sourceFiles) {
                        File outputFile = FileUtil.resolveOutputFile(taskOutputDir, sourceFile.getName());
                        // Progress runs from 10 to 90 and is reported before each file, e.g. with
                        // 3 files and 1 done: 10 + (int)(1/3*80) = 10 + 26 = 36.
                        taskManager.updateTaskStatus(taskId, "running", 
                            10 + (int)((float)processedCount / sourceFiles.size() * 80), 
                            "正在处理: " + sourceFile.getName(), isDelete ? "删除页眉页脚" : "设置页眉页脚");

                        if (isDelete) {
                            ExcelHeaderFooterUtil.deleteHeaderFooter(sourceFile, outputFile);
                        } else {
                            ExcelHeaderFooterUtil.setHeaderFooter(sourceFile, outputFile, config);
                        }

                        resultFiles.add(outputFile);
                        processedCount++;
                    }

                    // 打包结果
                    taskManager.updateTaskStatus(taskId, "running", 90, "处理完成，正在打包...", "共处理 " + processedCount + " 个文件");
                    // The zip goes to the temp directory, separate from taskOutputDir, and is
                    // named after the task id.
                    File zipFile = new File(tempDir, "header-footer-" + taskId + ".zip");
                    FileUtil.zipFiles(resultFiles, zipFile);
                    // Registered only after zipping succeeds, so status, download and openDir
                    // treat the task as finished only once the zip exists.
                    taskResultMap.put(taskId, zipFile);

                    Map<String, Object> result = new HashMap<>();
                    result.put("fileCount", sourceFiles.size());
                    result.put("outputDir", taskOutputDir.getAbsolutePath());
                    result.put("zipFile", zipFile.getAbsolutePath());
                    result.put("outputPath", taskOutputDir.getAbsolutePath());
                    result.put("downloadFile", zipFile.getAbsolutePath());

                    taskManager.updateTaskStatus(taskId, "running", 100, "打包完成", "");
                    taskManager.completeTask(taskId, "处理完成", result);
                } catch (Exception e) {
                    // The failure is recorded with the manager first and then rethrown, so
                    // whatever runs the task also sees it fail.
                    taskManager.failTask(taskId, "处理失败", e.getMessage());
                    throw new RuntimeException(e);
                } finally {
                    // Runs on success and failure alike; the outputs in taskOutputDir and the zip
                    // are kept.
                    for (File f : sourceFiles) {
                        FileUtil.deleteFile(f);
                    }
                }
            });

            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("success", true);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // Reached when config parsing or saving an upload fails; in that case no task has been
            // submitted.
            return ResponseEntity.status(500).body(Collections.singletonMap("error", e.getMessage()));
        }
    }

    @GetMapping("/progress/{taskId}")
    public SseEmitter streamProgress(@PathVariable String taskId) {
        return SseUtil.createSseEmitter(taskId);
    }

    @GetMapping("/openDir")
    public ResponseEntity<Map<String, Object>> openResultDir(@RequestParam("taskId") String taskId) {
        // The map holds the zip file, not a directory.
        File dir = taskResultMap.get(taskId);
        if (dir == null || !dir.exists()) {
            return ResponseEntity.status(404).body(Collections.singletonMap("error", "Directory not found"));
        }

        try {
            // Because the entry is the zip, its parent, the temp directory, is what gets opened.
            if (dir.isFile()) {
                dir = dir.getParentFile();
            }
            FileUtil.openInFileManager(dir);
            return ResponseEntity.ok(Collections.singletonMap("success", true));
        } catch (Exception e) {
            return ResponseEntity.status(500).body(Collections.singletonMap("error", e.getMessage()));
        }
    }

    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        Map<String, Object> statusMap = new HashMap<>();
        // A stored zip counts as completed whatever the task manager reports.
        if (taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "completed");
            statusMap.put("progress", 100);
            return ResponseEntity.ok(statusMap);
        }
        String status = taskManager.getTaskStatus(taskId);
        statusMap.put("status", status);
        // An "idle" status from the manager is reported as not_found, meaning the id has no task
        // and no result.
        if ("idle".equals(status) && !taskResultMap.containsKey(taskId)) {
            statusMap.put("status", "not_found");
        }
        return ResponseEntity.ok(statusMap);
    }

    @GetMapping("/download")
    public ResponseEntity<byte[]> downloadResult(@RequestParam("taskId") String taskId) {
        try {
            File zipFile = taskResultMap.get(taskId);
            if (zipFile == null || !zipFile.exists()) {
                return ResponseEntity.status(404).body(null);
            }

            // The whole zip is read into memory before it is sent.
            byte[] content = Files.readAllBytes(zipFile.toPath());
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=header-footer-" + taskId + ".zip");
            headers.add(HttpHeaders.CONTENT_TYPE, "application/zip");

            return new ResponseEntity<>(content, headers, HttpStatus.OK);
        } catch (IOException e) {
            return ResponseEntity.status(500).body(null);
        }
    }

    /**
     * Maps the English and Chinese names of four common fonts to the Chinese name and passes other
     * names through trimmed, e.g. " simhei " becomes 黑体; null gives "".
     */
    private String normalizeHeaderFooterFontName(String name) {
        if (name == null) {
            return "";
        }
        String trimmed = name.trim();
        if (trimmed.equalsIgnoreCase("SimSun") || "宋体".equals(trimmed)) {
            return "宋体";
        }
        if (trimmed.equalsIgnoreCase("SimHei") || "黑体".equals(trimmed)) {
            return "黑体";
        }
        if (trimmed.equalsIgnoreCase("Microsoft YaHei") || "微软雅黑".equals(trimmed)) {
            return "微软雅黑";
        }
        if (trimmed.equalsIgnoreCase("KaiTi") || "楷体".equals(trimmed)) {
            return "楷体";
        }
        return trimmed;
    }

    /**
     * Returns null for absent or empty text so the section is left unset; otherwise the font codes
     * are put in front of the text.
     */
    private String applyFont(String text, String fontPrefix) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (fontPrefix == null || fontPrefix.isEmpty()) {
            return text;
        }
        return fontPrefix + text;
    }

    /**
     * Creates the target directory if needed and stores the upload under its sanitized original
     * name, passed through FileUtil.resolveUniqueFile.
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
}
