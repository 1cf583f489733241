/*
 * Accepts uploaded workbooks, copies them into the upload directory, and runs one of two
 * extraction jobs through AsyncTaskManager. Image extraction writes images into per-file folders
 * that are then zipped; content extraction merges the rows from all files into one xlsx. Each job
 * is tracked twice, as a task status keyed by a random UUID and as an OperationHistory record, and
 * both are updated as the job progresses. Successful jobs register their result file in an
 * in-memory map that getTaskResult reads for downloads. Uploaded copies are deleted when a
 * submitted job ends, whether it succeeded or failed.
 */
package com.fenvanex.service;

import com.alibaba.excel.EasyExcel;
import com.fenvanex.entity.OperationHistory;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExtractUtil;
import com.fenvanex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ExtractService {

    @Autowired
    private AsyncTaskManager taskManager;

    @Autowired
    private OperationHistoryService historyService;

    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;

    // 存储 taskId -> 结果文件 (Zip 或 Excel) 的映射，用于下载；仅保存在内存中
    private final Map<String, File> taskResultMap = new ConcurrentHashMap<>();

    /**
     * Returns null for unknown task ids, for tasks still running and for failed tasks, because
     * entries are added only after a result file has been written.
     */
    public File getTaskResult(String taskId) {
        return taskResultMap.get(taskId);
    }

    public String getTaskStatus(String taskId) {
        return taskManager.getTaskStatus(taskId);
    }

    /**
     * Creates the target directory if needed, cleans the client-supplied name with FileUtil, and
     * lets FileUtil pick a non-clashing file so an upload sharing a name with an existing file
     * does not overwrite it.
     */
    private File saveUploadFile(MultipartFile file, String dir) throws IOException {
        File dirFile = new File(dir);
        if (!dirFile.exists()) dirFile.mkdirs();
        
        // 使用 FileUtil 清洗文件名
        String original = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        
        // 使用 FileUtil 解决重名冲突
        File dest = FileUtil.resolveUniqueFile(new File(dirFile, original));
        
        file.transferTo(dest);
        return dest;
    }

    /**
     * 提交图片提取任务
     */
    public String submitImageExtractTask(MultipartFile[] files, Map<String, Object> config) {
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = new ArrayList<>();
        OperationHistory history = historyService.createHistory("extract", "提取图片");
        // Uploads are saved synchronously before the task is queued. On an IOException the history
        // is marked failed and a RuntimeException propagates, so no task is submitted and no id is
        // returned.
        try {
            for (MultipartFile file : files) {
                sourceFiles.add(saveUploadFile(file, uploadDir));
            }
            List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            historyService.setOutputPath(history.getId(), outputDir);
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        } catch (IOException e) {
            historyService.setError(history.getId(), "上传失败: " + e.getMessage());
            throw new RuntimeException("Upload failed", e);
        }

        // The lambda captures sourceFiles and history, which are fully populated by this point,
        // and the task id is returned to the caller right after submission.
        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在初始化...", "开始处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在初始化...");
                
                File taskOutputDir = new File(outputDir, taskId);
                if (!taskOutputDir.exists()) {
                    taskOutputDir.mkdirs();
                }

                // totalImages counts the images extracted so far, so the status detail for a file
                // shows the total from before that file is processed.
                int totalImages = 0;
                int processedCount = 0;

                for (File sourceFile : sourceFiles) {
                    String originalName = sourceFile.getName();
                    // 每个源文件的图片输出到以其文件名（不含扩展名）命名的子目录
                    String baseName = FileUtil.getFileNameWithoutExtension(originalName);
                    
                    File fileOutputDir = new File(taskOutputDir, baseName);
                    if (!fileOutputDir.exists()) {
                        fileOutputDir.mkdirs();
                    }

                    // Progress spans 10 to 90 across the files, and the float cast avoids integer
                    // division. For example, with 3 files and 1 done, 1/3*80 = 26.67, which
                    // truncates to 26 and gives 36. An empty upload never enters the loop, so no
                    // division by a size of zero happens.
                    taskManager.updateTaskStatus(taskId, "running", 
                            10 + (int)((float) processedCount / sourceFiles.size() * 80.0f), 
                            "正在提取图片: " + originalName, 
                            "发现图片: " + totalImages);
                    historyService.updateHistory(history.getId(), "running", 
                            10 + (int)((float) processedCount / sourceFiles.size() * 80.0f), 
                            "正在提取图片: " + originalName);

                    // The images of each workbook go into a subfolder named after its file name
                    // without the extension.
                    int count = ExtractUtil.extractImagesFromWorkbook(sourceFile, fileOutputDir);
                    totalImages += count;
                    processedCount++;
                }

                // History is marked completed before packing. If zipping throws, the catch below
                // overwrites this with an error and fails the task.
                historyService.updateHistory(history.getId(), "completed", 100, "共提取 " + totalImages + " 张图片");
                packAndComplete(taskId, taskOutputDir, "共提取 " + totalImages + " 张图片");

            } catch (Exception e) {
                // A FileSystemException, or a message containing one of the listed Chinese or
                // English "file in use" or "access denied" wordings, is replaced by a single hint
                // asking the user to close the file and retry. Other errors pass through as
                // e.toString().
                String errorMsg = e.toString();
                // 识别常见的文件占用错误（Windows/Linux/Mac）
                if (e instanceof FileSystemException || 
                    errorMsg.contains("另一进程") || errorMsg.contains("正在使用") ||
                    errorMsg.contains("being used") || errorMsg.contains("另一程序") ||
                    errorMsg.contains("Access is denied") || errorMsg.contains("拒绝访问") ||
                    errorMsg.contains("EBUSY") ||
                    errorMsg.contains("cannot access") ||
                    errorMsg.contains("The process cannot access") ||
                    errorMsg.contains("被另一个进程") || errorMsg.contains("文件正在被使用")) {
                    errorMsg = "文件被其他程序占用，请关闭文件后重试（如 WPS、Excel 等）";
                }
                historyService.setError(history.getId(), errorMsg);
                taskManager.failTask(taskId, "处理失败", errorMsg);
            } finally {
                // Only the uploaded copies are removed here; the extracted images, the zip and the
                // xlsx stay on disk.
                for (File f : sourceFiles) {
                    FileUtil.deleteFile(f);
                }
            }
        });

        return taskId;
    }

    /**
     * 提交内容提取任务，多个文件的数据合并到一个表中
     */
    public String submitContentExtractTask(MultipartFile[] files, Map<String, Object> rule) {
        String taskId = UUID.randomUUID().toString();
        List<File> sourceFiles = new ArrayList<>();
        OperationHistory history = historyService.createHistory("extract", "提取内容");
        try {
            for (MultipartFile file : files) {
                sourceFiles.add(saveUploadFile(file, uploadDir));
            }
            List<String> fileNames = sourceFiles.stream().map(File::getName).collect(Collectors.toList());
            historyService.setSourceFiles(history.getId(), fileNames);
            historyService.setOutputPath(history.getId(), tempDir);
            historyService.updateHistory(history.getId(), "running", 0, "任务已提交");
        } catch (IOException e) {
            historyService.setError(history.getId(), "上传失败: " + e.getMessage());
            throw new RuntimeException("Upload failed", e);
        }

        taskManager.submitTask(taskId, () -> {
            try {
                taskManager.updateTaskStatus(taskId, "running", 10, "正在读取数据...", "处理 " + files.length + " 个文件");
                historyService.updateHistory(history.getId(), "running", 10, "正在读取数据...");
                
                List<List<Object>> allData = new ArrayList<>();
                int processedCount = 0;
                
                for (File sourceFile : sourceFiles) {
                    // 显示名取第一个 "_" 之后的部分
                    String originalName = sourceFile.getName().substring(sourceFile.getName().indexOf("_") + 1);
                    
                    taskManager.updateTaskStatus(taskId, "running", 
                            10 + (int)((float) processedCount / sourceFiles.size() * 80.0f), 
                            "正在读取: " + originalName, "行数: " + allData.size());
                    historyService.updateHistory(history.getId(), "running", 
                            10 + (int)((float) processedCount / sourceFiles.size() * 80.0f), 
                            "正在读取: " + originalName);

                    // Rows from every file are appended to one list in upload order, so the output
                    // sheet carries no marker of which file a row came from.
                    List<List<Object>> data = ExtractUtil.extractContentFromWorkbook(sourceFile, rule);
                    allData.addAll(data);
                    processedCount++;
                }

                // 输出 Excel
                File resultFile = new File(tempDir, "extract-data-" + taskId + ".xlsx");
                
                // 不写表头，直接导出数据
                EasyExcel.write(resultFile)
                        .sheet("Extracted Data")
                        .doWrite(allData);

                // The file is registered before completeTask so it can be downloaded as soon as
                // the status reports completion.
                taskResultMap.put(taskId, resultFile);
                historyService.setResultFiles(history.getId(), List.of(resultFile.getAbsolutePath()));
                historyService.updateHistory(history.getId(), "completed", 100, "提取完成");
                
                Map<String, Object> result = new HashMap<>();
                result.put("fileCount", sourceFiles.size());
                result.put("rowCount", allData.size());
                // Both zipFile and downloadFile point to the xlsx, so the result uses the same
                // keys as the image task.
                result.put("zipFile", resultFile.getAbsolutePath());
                result.put("downloadFile", resultFile.getAbsolutePath());
                // outputPath is the directory holding the xlsx, falling back to the absolute path
                // of tempDir if the file has no parent.
                result.put("outputPath", resultFile.getParentFile()!=null?resultFile.getParentFile().getAbsolutePath():(new File(tempDir).getAbsolutePath()));
                
                taskManager.completeTask(taskId, "提取完成", result);

            } catch (Exception e) {
                String errorMsg = e.toString();
                if (e instanceof FileSystemException || 
                    errorMsg.contains("另一进程") || errorMsg.contains("正在使用") ||
                    errorMsg.contains("being used") || errorMsg.contains("另一程序") ||
                    errorMsg.contains("Access is denied") || errorMsg.contains("拒绝访问") ||
                    errorMsg.contains("EBUSY") ||
                    errorMsg.contains("cannot access") ||
                    errorMsg.contains("The process cannot access") ||
                    errorMsg.contains("被另一个进程") || errorMsg.contains("文件正在被使用")) {
                    errorMsg = "文件被其他程序占用，请关闭文件后重试（如 WPS、Excel 等）";
                }
                historyService.setError(history.getId(), errorMsg);
                taskManager.failTask(taskId, "处理失败", errorMsg);
            } finally {
                for (File f : sourceFiles) {
                    FileUtil.deleteFile(f);
                }
            }
        });

        return taskId;
    }

    /**
     * Zips the per-task image folder into tempDir, registers the zip for download and completes
     * the task. outputPath reports the unzipped folder under outputDir, which is kept on disk.
     */
    private void packAndComplete(String taskId, File sourceDir, String successMsg) {
        taskManager.updateTaskStatus(taskId, "running", 90, "正在打包结果 (文件较大时可能需要较长时间)...", "");
        
        // 确保输出目录存在
        File tempDirFile = new File(tempDir);
        // tempDir must exist before zipDirectory writes the archive into it.
        if (!tempDirFile.exists()) {
            tempDirFile.mkdirs();
        }
        
        File zipFile = new File(tempDir, "extract-result-" + taskId + ".zip");
        FileUtil.zipDirectory(sourceDir, zipFile);

        taskResultMap.put(taskId, zipFile);

        Map<String, Object> result = new HashMap<>();
        result.put("zipFile", zipFile.getAbsolutePath());
        result.put("downloadFile", zipFile.getAbsolutePath());
        result.put("outputPath", sourceDir.getAbsolutePath());
        
        taskManager.completeTask(taskId, successMsg, result);
    }
}
