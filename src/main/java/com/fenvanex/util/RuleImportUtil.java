/*
 * Runs batch find-and-replace over Excel workbooks as a background task, reporting to an optional
 * AsyncTaskManager through updateStatus and addLog. The three entry points differ in where the
 * rules come from: JSON rules keyed by a server-side path, JSON rules plus uploaded files with
 * their original paths, or a rule workbook read by RuleParser plus uploaded files. Each one picks
 * a writable output directory, builds and validates a RuleV2 list, and chooses the rules for every
 * file. It then passes the file to ExcelHandler.processV2, or copies it unchanged when no rule
 * applies. Each entry point ends by zipping the written files into the temp directory and calling
 * completeTask with counts, or by calling failTask.
 */
package com.fenvanex.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则导入工具类
 * 处理规则文件与Excel文件的批量替换
 */
public class RuleImportUtil {
    
    /**
     * Shared by the nested ExcelHandler and RuleParser, which log through it as well.
     */
    private static final Logger logger = LoggerFactory.getLogger(RuleImportUtil.class);


    /**
     * Path mode: each rule names a file or directory on the server, and rules are grouped by that
     * exact path string. A directory is scanned one level deep for workbooks, and every workbook
     * found receives all rules of that directory path. Nothing is thrown to the caller, because
     * every exception ends in failTask when a manager is present. Progress moves from 5 to 20
     * during setup, spreads over 20–90 across paths, and reaches 95 while zipping.
     */
    public static void processFilesV2FromPaths(String taskId,
                                              AsyncTaskManager taskManager,
                                              List<Map<String, Object>> rulesJson,
                                              Map<String, Object> optionsJson,
                                              String clientOutputPath,
                                              boolean overwrite,
                                              String defaultOutputDir) {
        // Start time for durationSeconds, which is truncated to whole seconds, so a 1.9 s run
        // reports 1.
        long start = System.currentTimeMillis();
        File taskOutputDir = null;
        try {
            updateStatus(taskManager, taskId, 5, "正在初始化...", "准备输出目录");
            File preferredDir = (clientOutputPath != null && !clientOutputPath.isBlank()) ? new File(clientOutputPath) : null;
            File fallbackDir = new File(defaultOutputDir, taskId);
            // The client directory is tried first; a blank client path yields null here and goes
            // straight to the fallback. ensureWritableDirectory returns null when the directory
            // cannot be created or is not a writable directory, which hands over to
            // defaultOutputDir/taskId. When both fail, the RuntimeException below reaches the
            // outer catch and becomes failTask.
            taskOutputDir = ensureWritableDirectory(preferredDir);
            if (taskOutputDir == null) {
                taskOutputDir = ensureWritableDirectory(fallbackDir);
            }
            if (taskOutputDir == null) {
                throw new RuntimeException("无法创建输出目录");
            }

            updateStatus(taskManager, taskId, 10, "正在解析规则...", null);
            ExcelOptionsV2 options = toOptionsV2(optionsJson);
            // Trimming defaults to on: only a real Boolean.FALSE disables it, and a string "false"
            // does not. preserveDirStructure is the opposite and needs a real Boolean.TRUE.
            boolean trimWhitespace = optionsJson == null || !Boolean.FALSE.equals(optionsJson.get("trimWhitespace"));
            boolean preserveDirStructure = optionsJson != null && Boolean.TRUE.equals(optionsJson.get("preserveDirStructure"));
            List<RuleV2> rules = toRulesV2(rulesJson, trimWhitespace);
            // Throws IllegalArgumentException when no rule has a non-blank find text, or a pattern
            // error when a regex rule does not compile; either aborts the whole task through the
            // outer catch before any file is touched.
            validateRulesV2(rules);

            // Rules with a null or blank path are dropped here, so they never apply in this mode.
            // Keys are the trimmed path strings compared exactly, so the same file written with
            // different case or separators forms separate groups.
            Map<String, List<RuleV2>> rulesByPath = rules.stream()
                    .filter(r -> r != null && r.path != null && !r.path.isBlank())
                    .collect(Collectors.groupingBy(r -> r.path));
            List<String> paths = new ArrayList<>(rulesByPath.keySet());
            // Sorting gives a stable processing order and therefore stable numbering of
            // _modified(n) names across runs with the same input.
            paths.sort(String::compareTo);
            logger.info("V2（方案2）待处理文件数: {}", paths.size());

            updateStatus(taskManager, taskId, 20, "开始处理Excel文件...", "待处理文件数: " + paths.size());
            List<File> resultFiles = new ArrayList<>();
            int total = paths.size();
            int skippedCount = 0;
            int failedCount = 0;
            for (int i = 0; i < total; i++) {
                String sourcePath = paths.get(i);
                File source = new File(sourcePath);
                // Example: with 4 paths, index 2 gives 20 + 140/4 = 55; the last index reaches 20
                // + 210/4 = 72, so this loop stays below 90. Math.max only guards the division.
                int progress = 20 + (int) ((i * 70.0) / Math.max(1, total));
                updateStatus(taskManager, taskId, progress, "正在处理: " + source.getName(), sourcePath);
                if (!source.exists()) {
                    skippedCount++;
                    addLog(taskManager, taskId, "文件不存在: " + sourcePath);
                    continue;
                }

                List<File> filesToProcess = new ArrayList<>();
                if (source.isDirectory()) {
                    // listFiles with null extensions and recursive=false returns every regular
                    // file directly inside the directory, and the filter keeps xls/xlsx that are
                    // not "~$" lock files.
                    filesToProcess.addAll(FileUtils.listFiles(source, null, false).stream()
                            .filter(RuleImportUtil::isSupportedExcelFile)
                            .collect(Collectors.toList()));
                    addLog(taskManager, taskId, "目录 [" + sourcePath + "] 扫描到 " + filesToProcess.size() + " 个文件");
                } else if (source.isFile()) {
                    filesToProcess.add(source);
                } else {
                    skippedCount++;
                    addLog(taskManager, taskId, "路径不是文件: " + sourcePath);
                    continue;
                }

                // A directory with no usable workbook counts once as skipped, however many other
                // files it holds.
                if (filesToProcess.isEmpty()) {
                    skippedCount++;
                    addLog(taskManager, taskId, "路径中未找到支持的 Excel 文件: " + sourcePath);
                    continue;
                }

                for (File fileToProcess : filesToProcess) {
                    // Directory entries already passed this check, so in practice it rejects a
                    // single-file path with another extension or a lock file.
                    if (!isSupportedExcelFile(fileToProcess)) {
                        skippedCount++;
                        addLog(taskManager, taskId, "跳过不支持的文件格式: " + fileToProcess.getAbsolutePath());
                        continue;
                    }

                    // Unreadable files are skipped before a target name is reserved, so they leave
                    // no empty output behind.
                    if (!fileToProcess.canRead()) {
                        skippedCount++;
                        addLog(taskManager, taskId, "文件不可读（可能无权限）: " + fileToProcess.getAbsolutePath());
                        continue;
                    }

                    try {
                        File target;
                        if (preserveDirStructure) {
                            // The absolute path becomes a relative one under the output directory:
                            // colons are removed and one leading separator is cut. For example,
                            // D:\data\a.xlsx becomes D\data\a.xlsx, and /data/a.xlsx becomes
                            // data/a.xlsx, so the original tree is mirrored and the file keeps its
                            // own name.
                            String relativePath = fileToProcess.getAbsolutePath();
                            relativePath = relativePath.replace(":", "");
                            if (relativePath.startsWith("/") || relativePath.startsWith("\\")) {
                                relativePath = relativePath.substring(1);
                            }
                            target = new File(taskOutputDir, relativePath);
                            File targetParent = target.getParentFile();
                            if (!targetParent.exists()) {
                                targetParent.mkdirs();
                            }
                            // When the mirrored name is taken and overwrite is off, the loop
                            // probes name_modified(1), name_modified(2) and so on in the same
                            // folder; idx is bumped before the check, so the first free candidate
                            // wins.
                            if (target.exists() && !overwrite) {
                                String base = FileUtil.getFileNameWithoutExtension(fileToProcess.getName());
                                String ext = FileUtil.getFileExtension(fileToProcess.getName());
                                int idx = 1;
                                while (true) {
                                    String altName = base + "_modified(" + idx + ")" + ((ext != null && !ext.isBlank()) ? "." + ext : "");
                                    File cand = new File(targetParent, altName);
                                    idx++;
                                    if (!cand.exists()) {
                                        target = cand;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Flat mode puts every output into one directory, so files with the
                            // same name from different source paths collide and are numbered. With
                            // base "a" and extension "xlsx" from the FileUtil helpers, the names
                            // are a_modified.xlsx, then a_modified(1).xlsx, a_modified(2).xlsx; an
                            // empty extension drops the dot.
                            String base = FileUtil.getFileNameWithoutExtension(fileToProcess.getName());
                            String ext = FileUtil.getFileExtension(fileToProcess.getName());
                            String targetName = base + "_modified" + ((ext != null && !ext.isBlank()) ? "." + ext : "");
                            target = new File(taskOutputDir, targetName);
                            if (target.exists() && !overwrite) {
                                int idx = 1;
                                while (target.exists()) {
                                    String altName = base + "_modified(" + idx + ")" + ((ext != null && !ext.isBlank()) ? "." + ext : "");
                                    target = new File(taskOutputDir, altName);
                                    idx++;
                                }
                            }
                        }

                        // Rules are looked up by the rule's path (sourcePath), not by the file's
                        // own path, which is how files found inside a directory inherit that
                        // directory's rules.
                        List<RuleV2> fileRules = rulesByPath.getOrDefault(sourcePath, Collections.emptyList());
                        if (fileRules.isEmpty()) {
                            addLog(taskManager, taskId, "文件 [" + fileToProcess.getAbsolutePath() + "] 无规则，直接复制");
                            FileUtils.copyFile(fileToProcess, target);
                        } else {
                            addLog(taskManager, taskId, "文件 [" + fileToProcess.getAbsolutePath() + "] 规则数 " + fileRules.size() + "，开始处理");
                            // Any exception from processV2 or copyFile is caught per file, counted
                            // as failed and logged, and the loop continues with the next file.
                            ExcelHandler.processV2(fileToProcess, target, fileRules, options, trimWhitespace, taskId, taskManager);
                        }
                        // A target is recorded only after a successful copy or rewrite, so the zip
                        // never lists a file whose processing threw.
                        resultFiles.add(target);
                    } catch (Exception e) {
                        failedCount++;
                        logger.error("V2（方案2）处理文件失败: " + fileToProcess.getAbsolutePath(), e);
                        addLog(taskManager, taskId, "处理文件失败: " + fileToProcess.getAbsolutePath() + " - " + e.getMessage());
                    }
                }
            }

            // Zero outputs turn into a failure that reports the skipped and failed counts, and the
            // early return skips zipping.
            if (resultFiles.isEmpty()) {
                String err = "没有成功处理任何文件。跳过: " + skippedCount + "，失败: " + failedCount + "。请检查模板中的路径是否存在/是否有权限。";
                if (taskManager != null) {
                    taskManager.failTask(taskId, "任务执行失败", err);
                }
                return;
            }

            updateStatus(taskManager, taskId, 95, "正在打包结果...", null);
            // The zip lives in java.io.tmpdir and is named only by taskId, so the same taskId
            // always maps to the same zip path.
            File zipFile = new File(System.getProperty("java.io.tmpdir"), "rule-import-result-" + taskId + ".zip");
            FileUtil.zipFiles(resultFiles, zipFile);

            // downloadFile and zipFile carry the same absolute path; outputPath points at the
            // directory that holds the individual outputs.
            Map<String, Object> result = new HashMap<>();
            result.put("fileCount", resultFiles.size());
            result.put("outputPath", taskOutputDir.getAbsolutePath());
            result.put("downloadFile", zipFile.getAbsolutePath());
            result.put("zipFile", zipFile.getAbsolutePath());
            result.put("skippedCount", skippedCount);
            result.put("failedCount", failedCount);
            long duration = (System.currentTimeMillis() - start) / 1000;
            result.put("durationSeconds", duration);
            if (taskManager != null) {
                taskManager.completeTask(taskId, "规则处理完成", result);
            }
        } catch (Exception e) {
            logger.error("V2（方案2）任务执行失败", e);
            if (taskManager != null) {
                taskManager.failTask(taskId, "任务执行失败", e.getMessage());
            }
        }
    }
    
    /**
     * 处理文件（支持OriginalPath路径匹配模式的V2格式规则）
     */
    public static void processFilesV2(String taskId,
                                    AsyncTaskManager taskManager,
                                    List<File> excelFiles,
                                    List<String> excelOriginalPaths,
                                    List<Map<String, Object>> rulesJson,
                                    Map<String, Object> optionsJson,
                                    String clientOutputPath,
                                    boolean overwrite,
                                    String defaultOutputDir) {
        // Upload mode: excelFiles are temporary uploads paired by list index with
        // excelOriginalPaths. Rules are matched by exact path first; only if that yields none is a
        // name-based match tried on the upload name after its first underscore. Every upload is
        // deleted when the method ends, whatever the outcome.
        long start = System.currentTimeMillis();
        File taskOutputDir = null;
        try {
            updateStatus(taskManager, taskId, 5, "正在初始化...", "准备输出目录");
            File preferredDir = (clientOutputPath != null && !clientOutputPath.isBlank()) ? new File(clientOutputPath) : null;
            File fallbackDir = new File(defaultOutputDir, taskId);
            taskOutputDir = ensureWritableDirectory(preferredDir);
            if (taskOutputDir == null) {
                taskOutputDir = ensureWritableDirectory(fallbackDir);
            }
            if (taskOutputDir == null) {
                throw new RuntimeException("无法创建输出目录");
            }

            updateStatus(taskManager, taskId, 10, "正在解析规则...", null);
            ExcelOptionsV2 options = toOptionsV2(optionsJson);
            // The trimWhitespace default matches the path mode. Unlike that mode, rules without a
            // path are kept here, and in the fallback match they apply to every file.
            boolean trimWhitespace = optionsJson == null || !Boolean.FALSE.equals(optionsJson.get("trimWhitespace"));

            List<RuleV2> rules = toRulesV2(rulesJson, trimWhitespace);
            validateRulesV2(rules);
            logger.info("V2 解析到 {} 条规则", rules.size());

            updateStatus(taskManager, taskId, 20, "开始处理Excel文件...", "待处理文件数: " + excelFiles.size());
            List<File> resultFiles = new ArrayList<>();
            int skippedCount = 0;
            int failedCount = 0;
            int total = excelFiles.size();
            for (int i = 0; i < total; i++) {
                File source = excelFiles.get(i);
                // Pairing is by position, so the two lists must keep the same order; a missing or
                // short list yields null, which disables exact matching for that file.
                String originalPath = (excelOriginalPaths != null && excelOriginalPaths.size() > i) 
                    ? excelOriginalPaths.get(i) : null; // 获取对应的原始路径
                
                int progress = 20 + (int) ((i * 70.0) / Math.max(1, total));
                updateStatus(taskManager, taskId, progress, "正在处理: " + source.getName(), null);
                try {
                    // isSupportedExcelFile also requires the upload to exist as a regular file, so
                    // a vanished upload counts as skipped rather than failed.
                    if (!isSupportedExcelFile(source)) {
                        skippedCount++;
                        addLog(taskManager, taskId, "跳过不支持的文件格式: " + source.getName());
                        continue;
                    }
                    String base = FileUtil.getFileNameWithoutExtension(source.getName());
                    String ext = FileUtil.getFileExtension(source.getName());
                    String targetName = base + "_modified" + ((ext != null && !ext.isBlank()) ? "." + ext : "");
                    File target = new File(taskOutputDir, targetName);
                    // Same collision numbering as flat path mode: name_modified.ext, then
                    // name_modified(1).ext and onward until a free name is found; with overwrite
                    // on, the existing file is replaced.
                    if (target.exists() && !overwrite) {
                        int idx = 1;
                        while (target.exists()) {
                            String altName = base + "_modified(" + idx + ")" + ((ext != null && !ext.isBlank()) ? "." + ext : "");
                            target = new File(taskOutputDir, altName);
                            idx++;
                        }
                    }
                    // 使用OriginalPath进行精确匹配
                    List<RuleV2> fileRules = filterRulesForPathStrict(rules, originalPath);
                    if (fileRules.isEmpty()) {
                        // Fallback to fuzzy match if strict match fails
                        String rawName = source.getName();
                        // Everything up to and including the first underscore is removed, for
                        // example "abc123_report.xlsx" becomes "report.xlsx"; a name without an
                        // underscore is used whole.
                        if (rawName.contains("_")) {
                            rawName = rawName.substring(rawName.indexOf("_") + 1);
                        }
                        // filterRulesForFile treats a blank rule path as matching every file, and
                        // otherwise tries the path as a whole-name regex and then as a substring.
                        fileRules = filterRulesForFile(rules, rawName);
                        
                        if (fileRules.isEmpty()) {
                            addLog(taskManager, taskId, "文件 [" + (originalPath != null ? originalPath : source.getName()) + "] 无匹配规则，直接复制");
                            FileUtils.copyFile(source, target);
                        } else {
                            addLog(taskManager, taskId, "文件 [" + (originalPath != null ? originalPath : source.getName()) + "] 模糊命中 " + fileRules.size() + " 条规则，开始处理");
                            ExcelHandler.processV2(source, target, fileRules, options, trimWhitespace, taskId, taskManager);
                        }
                    } else {
                        addLog(taskManager, taskId, "文件 [" + (originalPath != null ? originalPath : source.getName()) + "] 命中 " + fileRules.size() + " 条规则，开始处理");
                        ExcelHandler.processV2(source, target, fileRules, options, trimWhitespace, taskId, taskManager);
                    }
                    resultFiles.add(target);
                } catch (Exception e) {
                    failedCount++;
                    logger.error("V2 处理文件失败: " + source.getName(), e);
                    addLog(taskManager, taskId, "处理文件 [" + source.getName() + "] 失败: " + e.getMessage());
                }
            }

            if (resultFiles.isEmpty()) {
                String error = "没有成功处理任何文件。跳过: " + skippedCount + "，失败: " + failedCount + "。";
                if (taskManager != null) {
                    taskManager.failTask(taskId, "任务执行失败", error);
                }
                return;
            }

            updateStatus(taskManager, taskId, 95, "正在打包结果...", null);
            File zipFile = new File(System.getProperty("java.io.tmpdir"), "rule-import-result-" + taskId + ".zip");
            FileUtil.zipFiles(resultFiles, zipFile);

            Map<String, Object> result = new HashMap<>();
            result.put("fileCount", resultFiles.size());
            result.put("outputPath", taskOutputDir.getAbsolutePath());
            result.put("downloadFile", zipFile.getAbsolutePath());
            result.put("zipFile", zipFile.getAbsolutePath());
            result.put("skippedCount", skippedCount);
            result.put("failedCount", failedCount);
            long duration = (System.currentTimeMillis() - start) / 1000;
            result.put("durationSeconds", duration);
            if (taskManager != null) {
                taskManager.completeTask(taskId, "规则处理完成", result);
            }
        } catch (Exception e) {
            logger.error("V2 任务执行失败", e);
            if (taskManager != null) {
                taskManager.failTask(taskId, "任务执行失败", e.getMessage());
            }
        } finally {
            // Clean up uploaded files
            for (File f : excelFiles) safeDelete(f);
        }
        // Clean up uploaded files
        for (File f : excelFiles) safeDelete(f);
    }
    
    /**
     * 处理文件（传统模式）
     */
    public static void processFiles(String taskId,
                                    AsyncTaskManager taskManager,
                                    File ruleFile,
                                    List<File> excelFiles,
                                    String clientOutputPath,
                                    boolean overwrite,
                                    String defaultOutputDir) {
        // Legacy mode: rules come from a rule workbook parsed by RuleParser, and each upload is
        // matched by its own full name with filterRulesForFile. processV2 runs with no options and
        // trimming off. The rule file and every upload are deleted at the end, including on
        // failure.
        long start = System.currentTimeMillis();
        File taskOutputDir = null;
        try {
            updateStatus(taskManager, taskId, 5, "正在初始化...", "准备输出目录");
            File preferredDir = (clientOutputPath != null && !clientOutputPath.isBlank()) ? new File(clientOutputPath) : null;
            File fallbackDir = new File(defaultOutputDir, taskId);
            taskOutputDir = ensureWritableDirectory(preferredDir);
            if (taskOutputDir == null) {
                taskOutputDir = ensureWritableDirectory(fallbackDir);
            }
            if (taskOutputDir == null) {
                throw new RuntimeException("无法创建输出目录");
            }
            updateStatus(taskManager, taskId, 10, "正在解析规则文件...", ruleFile.getName());
            // parse returns an empty or partial list instead of throwing on a missing, empty or
            // unreadable file; an empty list then fails validation with the generic "rules empty
            // or malformed" message.
            List<RuleV2> rules = RuleParser.parse(ruleFile);
            validateRulesV2(rules);
            logger.info("解析到 {} 条规则", rules.size());
            addLog(taskManager, taskId, "成功解析规则: " + rules.size() + " 条");
            updateStatus(taskManager, taskId, 20, "开始处理Excel文件...", "待处理文件数: " + excelFiles.size());
            List<File> resultFiles = new ArrayList<>();
            int skippedCount = 0;
            int failedCount = 0;
            int total = excelFiles.size();
            for (int i = 0; i < total; i++) {
                File source = excelFiles.get(i);
                int progress = 20 + (int) ((i * 70.0) / Math.max(1, total));
                updateStatus(taskManager, taskId, progress, "正在处理: " + source.getName(), null);
                try {
                    if (!isSupportedExcelFile(source)) {
                        skippedCount++;
                        addLog(taskManager, taskId, "跳过不支持的文件格式: " + source.getName());
                        continue;
                    }
                    String base = FileUtil.getFileNameWithoutExtension(source.getName());
                    String ext = FileUtil.getFileExtension(source.getName());
                    String targetName = base + "_modified" + ((ext != null && !ext.isBlank()) ? "." + ext : "");
                    File target = new File(taskOutputDir, targetName);
                    if (target.exists() && !overwrite) {
                        int idx = 1;
                        while (target.exists()) {
                            String altName = base + "_modified(" + idx + ")" + ((ext != null && !ext.isBlank()) ? "." + ext : "");
                            target = new File(taskOutputDir, altName);
                            idx++;
                        }
                    }
                    // The full upload name is used here, with no underscore stripping, unlike the
                    // fallback in upload mode.
                    List<RuleV2> fileRules = filterRulesForFile(rules, source.getName());
                    if (fileRules.isEmpty()) {
                        addLog(taskManager, taskId, "文件 [" + source.getName() + "] 无匹配规则，直接复制");
                        FileUtils.copyFile(source, target);
                    } else {
                        addLog(taskManager, taskId, "文件 [" + source.getName() + "] 命中 " + fileRules.size() + " 条规则，开始处理");
                        // With null options, processV2 rewrites cell text only, accepts all four
                        // data types, and matches formulas by their computed display.
                        // trimWhitespace=false keeps find lines untrimmed at apply time, although
                        // RuleParser already trimmed each cell.
                        ExcelHandler.processV2(source, target, fileRules, null, false, taskId, taskManager);
                    }
                    resultFiles.add(target);
                } catch (Exception e) {
                    failedCount++;
                    logger.error("处理文件失败: " + source.getName(), e);
                    addLog(taskManager, taskId, "处理文件 [" + source.getName() + "] 失败: " + e.getMessage());
                }
            }
            if (resultFiles.isEmpty()) {
                String error = "没有成功处理任何文件。跳过: " + skippedCount + "，失败: " + failedCount + "。";
                if (taskManager != null) {
                    taskManager.failTask(taskId, "任务执行失败", error);
                }
                return;
            }
            updateStatus(taskManager, taskId, 95, "正在打包结果...", null);
            File zipFile = new File(System.getProperty("java.io.tmpdir"), "rule-import-result-" + taskId + ".zip");
            FileUtil.zipFiles(resultFiles, zipFile);
            Map<String, Object> result = new HashMap<>();
            result.put("fileCount", resultFiles.size());
            result.put("outputPath", taskOutputDir.getAbsolutePath());
            result.put("downloadFile", zipFile.getAbsolutePath());
            result.put("zipFile", zipFile.getAbsolutePath());
            result.put("skippedCount", skippedCount);
            result.put("failedCount", failedCount);
            long duration = (System.currentTimeMillis() - start) / 1000;
            result.put("durationSeconds", duration);
            if (taskManager != null) {
                taskManager.completeTask(taskId, "规则处理完成", result);
            }
            // The rule file is removed once the result is reported; the finally block below
            // removes it again on every path, and safeDelete checks existence first, so the second
            // call does nothing.
            safeDelete(ruleFile);
        } catch (Exception e) {
            logger.error("任务执行失败", e);
            if (taskManager != null) {
                taskManager.failTask(taskId, "任务执行失败", e.getMessage());
            }
        } finally {
            // Clean up uploaded files
            safeDelete(ruleFile);
            // Uploads are deleted whether the task completed, failed or returned early with no
            // results.
            for (File f : excelFiles) safeDelete(f);
        }
        for (File f : excelFiles) safeDelete(f);
    }

    /**
     * Every status update is sent as "running"; a null manager turns the call into a no-op, so the
     * processing methods also work without a manager.
     */
    private static void updateStatus(AsyncTaskManager tm, String id, int progress, String msg, String desc) {
        if (tm != null) tm.updateTaskStatus(id, "running", progress, msg, desc);
    }
    
    /**
     * Keeps the bar where it is by re-sending the current progress from the task record (0 when no
     * record exists). The message slot is left empty and the log text travels in the description
     * slot.
     */
    private static void addLog(AsyncTaskManager tm, String id, String log) {
        if (tm != null) tm.updateTaskStatus(id, "running", tm.getTaskRecord(id) != null ? tm.getTaskRecord(id).getProgress() : 0, "", log);
    }

    /**
     * Returns a usable directory or null. A null input gives null, and a missing directory is
     * returned only if mkdirs created it. An existing path qualifies only when it is a directory
     * that canWrite reports as writable, and a regular file at that path gives null.
     */
    private static File ensureWritableDirectory(File dir) {
        if (dir == null) return null;
        if (!dir.exists()) {
            if (dir.mkdirs()) return dir;
            return null;
        }
        if (dir.isDirectory() && dir.canWrite()) return dir;
        return null;
    }
    
    /**
     * Accepts only existing regular files whose extension, as FileUtil reports it, is xls or xlsx
     * in any case; directories and missing paths are rejected first.
     */
    static boolean isSupportedExcelFile(File file) {
        if (file == null || !file.isFile()) return false;
        // "~$" names are the lock files Excel keeps beside an open workbook, not workbooks
        String ext = FileUtil.getFileExtension(file.getName());
        return !file.getName().startsWith("~$") && ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext));
    }
    /**
     * Every exception is swallowed and delete's boolean result is ignored, so a file that cannot
     * be deleted is left in place silently.
     */
    private static void safeDelete(File f) { try { if (f != null && f.exists()) f.delete(); } catch (Exception ignored) {} }
    
    /**
     * 严格匹配OriginalPath（精确匹配）
     */
    private static List<RuleV2> filterRulesForPathStrict(List<RuleV2> allRules, String originalPath) {
        // Exact, case-sensitive comparison against the trimmed rule path; rules with a blank path
        // never match here, which leaves them to the name-based fallback.
        if (originalPath == null) {
            // 如果没有OriginalPath，返回空列表（必须使用路径匹配）
            return Collections.emptyList();
        }
        return allRules.stream()
            .filter(r -> r != null
                && r.path != null && !r.path.isBlank()
                && r.path.equals(originalPath))
            .collect(Collectors.toList());
    }
    
    // ===== V2 工具方法 =====
    private static ExcelOptionsV2 toOptionsV2(Map<String, Object> optionsJson) {
        // Options that are absent come back as null, which processV2 reads as its default. A value
        // of the wrong kind, such as a string where a list is expected, throws ClassCastException
        // here and fails the whole task through the caller's catch.
        ExcelOptionsV2 opt = new ExcelOptionsV2();
        if (optionsJson == null) return opt;
        opt.processScope = (List<String>) optionsJson.getOrDefault("processScope", null);
        opt.formulaCellType = (String) optionsJson.getOrDefault("formulaCellType", null);
        opt.formulaProcessMethod = (String) optionsJson.getOrDefault("formulaProcessMethod", null);
        opt.cellDataTypes = (List<String>) optionsJson.getOrDefault("cellDataTypes", null);
        opt.numberProcessTarget = (String) optionsJson.getOrDefault("numberProcessTarget", null);
        opt.dateProcessTarget = (String) optionsJson.getOrDefault("dateProcessTarget", null);
        return opt;
    }

    private static List<RuleV2> toRulesV2(List<Map<String, Object>> rulesJson) {
        // Convenience overload that always trims find and replace text.
        return toRulesV2(rulesJson, true);
    }

    /**
     * A null list gives an empty list, which validation then rejects. Null entries are skipped,
     * and path is always trimmed while find and replace are trimmed only when requested. scope is
     * never set here, so JSON rules pass every scope check in ExcelHandler.
     */
    private static List<RuleV2> toRulesV2(List<Map<String, Object>> rulesJson, boolean trimWhitespace) {
        if (rulesJson == null) return Collections.emptyList();
        List<RuleV2> list = new ArrayList<>();
        for (Map<String, Object> m : rulesJson) {
            if (m == null) continue;
            RuleV2 r = new RuleV2();
            r.path = toStr(m.get("path"));
            r.findContent = toStrContent(m.get("findContent"), trimWhitespace);
            r.replaceWith = toStrContent(m.get("replaceWith"), trimWhitespace);
            r.isRegex = toBool(m.get("isRegex"));
            r.isMultiLine = toBool(m.get("isMultiLine"));
            r.ignoreCase = toBool(m.get("ignoreCase"));
            r.wholeWord = toBool(m.get("wholeWord"));
            list.add(r);
        }
        return list;
    }

    /**
     * At least one rule must have non-blank find text; blank-find rules are tolerated and simply
     * never apply. Each regex rule is compiled with the same case and multiline flags used at
     * apply time, so a bad pattern stops the task before any file is written; the wholeWord
     * wrapping added later is not part of this check.
     */
    private static void validateRulesV2(List<RuleV2> rules) {
        if (rules == null || rules.isEmpty()) {
            throw new IllegalArgumentException("规则内容为空或格式不正确");
        }
        boolean anyValid = false;
        for (RuleV2 r : rules) {
            if (r == null) continue;
            if (r.findContent == null || r.findContent.isBlank()) continue;
            anyValid = true;
            if (r.isRegex) {
                int flags = 0;
                if (r.ignoreCase) flags |= Pattern.CASE_INSENSITIVE;
                if (r.isMultiLine) flags |= Pattern.MULTILINE | Pattern.DOTALL;
                Pattern.compile(r.findContent, flags);
            }
        }
        if (!anyValid) {
            throw new IllegalArgumentException("规则内容为空或格式不正确");
        }
    }

    private static String toStr(Object o) { if (o == null) return null; String s = String.valueOf(o); return s == null ? null : s.trim(); }
    private static String toStrContent(Object o, boolean trimWhitespace) { if (o == null) return null; String s = String.valueOf(o); if (s == null) return null; return trimWhitespace ? s.trim() : s; }
    /**
     * Boolean values pass through as they are; anything else is stringified and trimmed, and only
     * "true" (any case), "是" or "1" count as true. For example, Integer 1 gives "1", which is
     * true, while Double 1.0 gives "1.0" and "yes" stays "yes", both false.
     */
    private static boolean toBool(Object o) { if (o == null) return false; if (o instanceof Boolean) return (Boolean) o; String s = String.valueOf(o).trim(); return "true".equalsIgnoreCase(s) || "是".equals(s) || "1".equals(s); }
    /**
     * A rule is kept when its path is blank, when the whole file name matches the path as a regex
     * (String.matches needs a full match), or when the name contains the path literally. For
     * example, path "report" against "report_2.xlsx" fails the regex but passes the substring
     * test. An invalid regex such as "[a" is ignored and only the substring test decides.
     */
    private static List<RuleV2> filterRulesForFile(List<RuleV2> allRules, String fileName) {
        return allRules.stream().filter(rule -> {
            if (rule.path == null || rule.path.trim().isEmpty()) return true;
            String pattern = rule.path.trim();
            try { if (fileName.matches(pattern)) return true; } catch (Exception ignored) {}
            return fileName.contains(pattern);
        }).collect(Collectors.toList());
    }

    /**
     * Manual run: only when rules.xlsx exists in the working directory does it call processFiles
     * with relative paths. processFiles deletes rules.xlsx and test.xlsx afterwards, so the sample
     * inputs are consumed by the run.
     */
    public static void main(String[] args) {
        System.out.println("Starting RuleImportUtil Test...");

        // Prints instead of tracking tasks; getTaskRecord is not overridden, so addLog's progress
        // lookup goes to the inherited implementation.
        AsyncTaskManager mockTaskManager = new AsyncTaskManager() {
            @Override
            public void updateTaskStatus(String taskId, String status, int progress, String message, String description) {
                System.out.printf("[STATUS] %s - %d%%: %s (%s)%n", taskId, progress, message, description);
            }

            @Override
            public void completeTask(String taskId, String message, Map<String, Object> result) {
                System.out.printf("[COMPLETE] %s: %s, Result: %s%n", taskId, message, result);
            }

            @Override
            public void failTask(String taskId, String message, String error) {
                System.err.printf("[FAIL] %s: %s - %s%n", taskId, message, error);
            }
        };

        File ruleFile = new File("rules.xlsx");
        List<File> excelFiles = Arrays.asList(new File("test.xlsx"));

        if (!ruleFile.exists()) {
            System.out.println("Test files not found, skipping execution.");
        } else {
            processFiles("test-task-001", mockTaskManager, ruleFile, excelFiles, "output_dir", false, "default_output");
        }
    }

    /**
     * Plain holder filled from the options map; null or empty values select processV2's defaults.
     * Values read there: processScope "cellText"/"sheetName", cellDataTypes
     * "text"/"number"/"logic"/"datetime", formulaCellType "excludeFormula"/"onlyFormula"/"all",
     * formulaProcessMethod "expression", numberProcessTarget "rawValue".
     */
    public static class ExcelOptionsV2 {
        public List<String> processScope;
        public String formulaCellType;
        public String formulaProcessMethod;
        public List<String> cellDataTypes;
        public String numberProcessTarget;
        public String dateProcessTarget;
    }

    public static class ExcelHandler {
    
        /**
         * V2处理：支持新格式规则和配置
         */
        public static void processV2(File source, File target, List<RuleV2> rules, ExcelOptionsV2 options, boolean trimWhitespace, String taskId, AsyncTaskManager taskManager) throws Exception {
            // Opens the source, applies the rules to sheet names and/or cells of every sheet, and
            // writes the target. For xlsx the loaded workbook is wrapped in an SXSSFWorkbook with
            // a 100-row window used only for writing. All edits go through workbook, and
            // outputWorkbook is used only for write and dispose. The try-with-resources closes the
            // loaded workbook even when an edit or the write throws, and exceptions propagate to
            // the caller's per-file catch.
            try (Workbook workbook = ExcelUtil.readExcelToWorkbook(source)) {
                Workbook outputWorkbook = workbook;
                if (workbook instanceof XSSFWorkbook) {
                    outputWorkbook = new SXSSFWorkbook((XSSFWorkbook) workbook, 100);
                }
                int modifiedCount = 0;

                // Cell text is on unless processScope is non-empty and omits "cellText"; sheet
                // names are off unless "sheetName" is listed. For example, ["sheetName"] renames
                // sheets only, while ["cellText","sheetName"] does both.
                boolean processCellText = options == null || options.processScope == null || options.processScope.isEmpty() || options.processScope.contains("cellText");
                boolean processSheetName = options != null && options.processScope != null && options.processScope.contains("sheetName");
    
                List<String> cellDataTypes = options == null ? null : options.cellDataTypes;
                // A null or empty list allows every kind; otherwise each kind must be listed, so
                // ["text"] leaves numbers, booleans and dates untouched.
                boolean allowText = cellDataTypes == null || cellDataTypes.isEmpty() || cellDataTypes.contains("text");
                boolean allowNumber = cellDataTypes == null || cellDataTypes.isEmpty() || cellDataTypes.contains("number");
                boolean allowLogic = cellDataTypes == null || cellDataTypes.isEmpty() || cellDataTypes.contains("logic");
                boolean allowDatetime = cellDataTypes == null || cellDataTypes.isEmpty() || cellDataTypes.contains("datetime");
    
                String formulaCellType = options == null ? null : options.formulaCellType;
                String formulaProcessMethod = options == null ? null : options.formulaProcessMethod;
                String numberProcessTarget = options == null ? null : options.numberProcessTarget;
                String dateProcessTarget = options == null ? null : options.dateProcessTarget;
    
                // DataFormatter yields the text a user would see; the evaluator lets formula cells
                // be matched against their computed result rather than the formula text.
                org.apache.poi.ss.usermodel.DataFormatter dataFormatter = new org.apache.poi.ss.usermodel.DataFormatter();
                org.apache.poi.ss.usermodel.FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
                // Caps on diagnostic output: only the first 20 cells of each file are logged, and
                // the rule summary block runs once per call when a manager is present.
                int debugCellLogs = 0;
                int debugReplaceLogs = 0;
                int debugRuleLogs = 0;

                if (taskManager != null && debugRuleLogs < 1) {
                    debugRuleLogs++;
                    addLog(taskManager, taskId, "V2处理文件: " + source.getAbsolutePath());
                    addLog(taskManager, taskId, "V2规则数: " + (rules == null ? 0 : rules.size()));
                    if (rules != null) {
                        // At most the first five rules are echoed to keep the log short.
                        int max = Math.min(5, rules.size());
                        for (int rIdx = 0; rIdx < max; rIdx++) {
                            RuleV2 r = rules.get(rIdx);
                            String logMsg = "V2规则[" + rIdx + "]: find='" + (r == null ? null : r.findContent) + "', replace='" + (r == null ? null : r.replaceWith) + "', isRegex=" + (r != null && r.isRegex) + ", ignoreCase=" + (r != null && r.ignoreCase) + ", wholeWord=" + (r != null && r.wholeWord);
                            addLog(taskManager, taskId, logMsg);
                            logger.info(logMsg);
                        }
                    }
                    logger.info("V2选项: processScope={}, cellDataTypes={}, formulaCellType={}, formulaProcessMethod={}", options==null? null : options.processScope, options==null? null : options.cellDataTypes, options==null? null : options.formulaCellType, options==null? null : options.formulaProcessMethod);
                }

                int sheetCount = workbook.getNumberOfSheets();
                for (int i = 0; i < sheetCount; i++) {
                    Sheet sheet = workbook.getSheetAt(i);
                    
                    if (processSheetName) {
                        String originalSheetName = sheet.getSheetName();
                        String newSheetName = originalSheetName;
                        boolean sheetNameChanged = false;
                        
                        // Rules are chained: each one works on the result of the previous one. A
                        // rule with a scope is used for sheet names only if the scope contains
                        // "Sheet" or "工作表", so a "单元格" rule is skipped here.
                        for (RuleV2 rule : rules) {
                            if (rule.scope != null && !isScopeSheet(rule.scope)) continue;
                            String processed = applyRuleV2(newSheetName, rule, trimWhitespace);
                            if (!processed.equals(newSheetName)) {
                                newSheetName = processed;
                                sheetNameChanged = true;
                            }
                        }
                        
                        if (sheetNameChanged) {
                            try {
                                // POI validates sheet names, so a rename that POI rejects is
                                // logged, the old name is kept and the file carries on; only
                                // accepted renames count as modifications.
                                workbook.setSheetName(i, newSheetName);
                                addLog(taskManager, taskId, "Sheet重命名: [" + originalSheetName + "] -> [" + newSheetName + "]");
                                modifiedCount++;
                            } catch (Exception e) {
                                addLog(taskManager, taskId, "Sheet重命名失败: " + e.getMessage());
                            }
                        }
                    }

                    if (!processCellText) {
                        continue;
                    }

                    // Iterating rows and cells visits only cells that physically exist in the
                    // file, so never-created blank cells are skipped.
                    for (Row row : sheet) {
                        for (Cell cell : row) {
                            CellType cellType = cell.getCellType();
                            // Failures while formatting the logged value are swallowed so that
                            // diagnostics can never fail the file.
                            if (taskManager != null && debugCellLogs < 20) {
                                debugCellLogs++;
                                String v = null;
                                try {
                                    v = cellType == CellType.FORMULA
                                        ? dataFormatter.formatCellValue(cell, evaluator)
                                        : dataFormatter.formatCellValue(cell);
                                } catch (Exception ignore) {}
                                addLog(taskManager, taskId, "V2单元格: sheet=" + sheet.getSheetName() + ", r=" + row.getRowNum() + ", c=" + cell.getColumnIndex() + ", type=" + cellType + ", value='" + v + "'");
                            }
        
                            // "excludeFormula" skips formula cells, while null, "all" and
                            // "onlyFormula" process them and then continue. With any other value
                            // the cell falls through to the type checks below, where a FORMULA
                            // type matches no branch, so it is left untouched.
                            if (cellType == CellType.FORMULA) {
                                if ("excludeFormula".equals(formulaCellType)) {
                                    continue;
                                }
                                boolean onlyFormula = "onlyFormula".equals(formulaCellType);
                                // Formulas are processed only for onlyFormula, all or no setting
                                if (onlyFormula || formulaCellType == null || "all".equals(formulaCellType)) {
                                    // In "expression" mode the formula text itself is rewritten;
                                    // for example, find "Sheet1" and replace "Data" turn
                                    // SUM(Sheet1!A1:A3) into SUM(Data!A1:A3). setCellFormula
                                    // parses the result, so a replacement that yields invalid
                                    // syntax throws and the file counts as failed.
                                    if ("expression".equals(formulaProcessMethod)) {
                                        String expr = cell.getCellFormula();
                                        String newExpr = expr;
                                        for (RuleV2 rule : rules) {
                                            if (rule.scope != null && !isScopeCell(rule.scope)) continue;
                                            String processed = applyRuleV2(newExpr, rule, trimWhitespace);
                                            if (!processed.equals(newExpr)) newExpr = processed;
                                        }
                                        if (!newExpr.equals(expr)) {
                                            cell.setCellFormula(newExpr);
                                            modifiedCount++;
                                        }
                                    } else {
                                        // Process the calculated value as text
                                        String display = dataFormatter.formatCellValue(cell, evaluator);
                                        if (display != null && !display.isEmpty()) {
                                            String newDisplay = display;
                                            for (RuleV2 rule : rules) {
                                                if (rule.scope != null && !isScopeCell(rule.scope)) continue;
                                                String processed = applyRuleV2(newDisplay, rule, trimWhitespace);
                                                if (!processed.equals(newDisplay)) newDisplay = processed;
                                            }
                                            if (!newDisplay.equals(display)) {
                                                // Replace the formula with the replaced text
                                                cell.setBlank();
                                                cell.setCellValue(newDisplay);
                                                modifiedCount++;
                                            }
                                        }
                                    }
                                    continue;
                                }
                            } else {
                                // Not a formula, but check if we should process it (only if formulaCellType != onlyFormula)
                                if ("onlyFormula".equals(formulaCellType)) continue;
                            }
        
                            // Text cells are written back only if the chained result differs, and
                            // clearing first makes the cell a plain string cell.
                            if (cellType == CellType.STRING) {
                                if (!allowText) continue;
                                String originalText = cell.getStringCellValue();
                                String newText = originalText;
        
                                for (RuleV2 rule : rules) {
                                    if (rule.scope != null && !isScopeCell(rule.scope)) continue;
                                    String processed = applyRuleV2(newText, rule, trimWhitespace);
                                    if (!processed.equals(newText)) newText = processed;
                                }
                                if (!newText.equals(originalText)) {
                                    cell.setBlank();
                                    cell.setCellValue(newText);
                                    modifiedCount++;
                                }
                            } else if (cellType == CellType.NUMERIC) {
                                // Date cells are matched on their formatted display text; a change
                                // stores that text as a string, so the cell stops being a numeric
                                // date value.
                                boolean isDate = DateUtil.isCellDateFormatted(cell);
                                if (isDate) {
                                    if (!allowDatetime) continue;
                                    String display = dataFormatter.formatCellValue(cell);
                                    if (display == null || display.isEmpty()) continue;
                                    String newDisplay = display;
                                    for (RuleV2 rule : rules) {
                                        if (rule.scope != null && !isScopeCell(rule.scope)) continue;
                                        String processed = applyRuleV2(newDisplay, rule, trimWhitespace);
                                        if (!processed.equals(newDisplay)) newDisplay = processed;
                                    }
                                    if (!newDisplay.equals(display)) {
                                        cell.setBlank();
                                        cell.setCellValue(newDisplay);
                                        modifiedCount++;
                                    }
                                } else {
                                    if (!allowNumber) continue;
                                    // Plain numbers are matched on their formatted display. For
                                    // example, 1234.5 formatted "#,##0.00" shows "1,234.50", and a
                                    // rule that replaces "," with "" yields "1234.50". With
                                    // rawValue this is parsed back to the number 1234.5; otherwise
                                    // it is stored as the text "1234.50".
                                    String display = dataFormatter.formatCellValue(cell);
                                    if (display == null || display.isEmpty()) continue;
                                    String newDisplay = display;
                                    for (RuleV2 rule : rules) {
                                        if (rule.scope != null && !isScopeCell(rule.scope)) continue;
                                        String processed = applyRuleV2(newDisplay, rule, trimWhitespace);
                                        if (!processed.equals(newDisplay)) newDisplay = processed;
                                    }
                                    // Logs every non-blank numeric check when a manager is
                                    // present, whether or not anything changed.
                                    if (taskManager != null && display != null && !display.trim().isEmpty()) {
                                        logger.info("V2数字替换检查: sheet={}, r={}, c={}, display='{}', newDisplay='{}'", sheet.getSheetName(), row.getRowNum(), cell.getColumnIndex(), display, newDisplay);
                                    }
                                    if (!newDisplay.equals(display)) {
                                        cell.setBlank();
                                        if ("rawValue".equals(numberProcessTarget)) {
                                            // Try parse double
                                            try {
                                                // Text that does not parse, such as "1,234.50" or
                                                // "12 kg", falls back to being stored as a string.
                                                double v = Double.parseDouble(newDisplay);
                                                cell.setCellValue(v);
                                            } catch (Exception ex) {
                                                cell.setCellValue(newDisplay); // fallback
                                            }
                                        } else {
                                            cell.setCellValue(newDisplay);
                                        }
                                        modifiedCount++;
                                    }
                                }
                            } else if (cellType == CellType.BOOLEAN) {
                                if (!allowLogic) continue;
                                // Booleans are matched as lowercase "true"/"false"; a change
                                // stores text, so a rule from "true" to "是" leaves the string "是",
                                // not a boolean.
                                String text = String.valueOf(cell.getBooleanCellValue());
                                String newText = text;
                                for (RuleV2 rule : rules) {
                                    if (rule.scope != null && !isScopeCell(rule.scope)) continue;
                                    String processed = applyRuleV2(newText, rule, trimWhitespace);
                                    if (!processed.equals(newText)) newText = processed;
                                }
                                if (!newText.equals(text)) {
                                    cell.setBlank();
                                    cell.setCellValue(newText);
                                    modifiedCount++;
                                }
                            }
                        }
                    }
                }
                // The target file is created or truncated here; dispose then removes the temporary
                // files that SXSSF keeps for its row window.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(target)) {
                    outputWorkbook.write(fos);
                }
                if (outputWorkbook instanceof SXSSFWorkbook) {
                     ((SXSSFWorkbook) outputWorkbook).dispose();
                }
                // modifiedCount counts changed cells and renamed sheets, not individual matches,
                // so a cell with three hits counts once.
                addLog(taskManager, taskId, "文件 [" + source.getName() + "] 处理完成，共修改 " + modifiedCount + " 处");
            }
        }
    
        /**
         * Find text is split on line breaks, and each non-empty line is applied in turn with the
         * same replacement on the running result. For example, find "a\nb" with replace "x" turns
         * "ab" into "xb" and then "xx". A null replacement deletes matches, and a blank find
         * leaves content unchanged.
         */
        private static String applyRuleV2(String content, RuleV2 rule, boolean trimWhitespace) {
            if (content == null) return null;
            if (rule == null) return content;
    
            String replace = rule.replaceWith == null ? "" : rule.replaceWith;
    
            if (rule.findContent == null || rule.findContent.isBlank()) return content;
    
            List<String> finds = Arrays.stream(rule.findContent.split("\\r?\\n"))
                    .map(s -> trimWhitespace ? s.trim() : s)
                    .filter(s -> s != null && !s.isEmpty())
                    .collect(Collectors.toList());
            if (finds.isEmpty()) return content;
    
            String out = content;
            for (String find : finds) {
                out = applySingleFind(out, find, replace, rule);
            }
            return out;
        }
    
        /**
         * Chooses one of four modes in order: regex (optionally bounded by \b), whole-word
         * literal, case-insensitive literal, or plain literal. Every regex-based path quotes the
         * replacement, so "$" and "\" in it are inserted literally, never read as group
         * references.
         */
        private static String applySingleFind(String content, String find, String replace, RuleV2 rule) {
            if (content == null) return null;
            // V2 rule handling
            if (rule.isRegex) {
                int flags = 0;
                if (rule.ignoreCase) flags |= Pattern.CASE_INSENSITIVE;
                if (rule.isMultiLine) flags |= Pattern.MULTILINE | Pattern.DOTALL;
                String patternStr = find;
                // The non-capturing group keeps alternation inside the bounds, so "a|b" becomes
                // \b(?:a|b)\b rather than \ba|b\b.
                if (rule.wholeWord) patternStr = "\\b(?:" + find + ")\\b";
                try {
                    Pattern p = Pattern.compile(patternStr, flags);
                    Matcher m = p.matcher(content);
                    // find() first avoids the log and replaceAll when nothing matches; replaceAll
                    // resets the matcher and replaces every match, not just the first.
                    if (!m.find()) return content;
                    logger.info("Regex Match Found: content='{}', pattern='{}', replace='{}'", content, patternStr, replace);
                    return m.replaceAll(Matcher.quoteReplacement(replace));
                } catch (Exception e) {
                    logger.error("Regex Error: pattern='{}', error={}", patternStr, e.getMessage());
                    // A pattern that fails to compile here, for example after wholeWord wrapping,
                    // leaves the content unchanged instead of failing the file.
                    return content;
                }
            }
            
            if (rule.wholeWord) {
                int flags = 0;
                if (rule.ignoreCase) flags |= Pattern.CASE_INSENSITIVE;
                try {
                    // A cell whose entire text equals the find text (exactly, or ignoring case
                    // when ignoreCase is set) is replaced whole. Otherwise the quoted literal must
                    // sit between word boundaries. For example, find "cat" turns "cat food" into
                    // "X food" but leaves "category" alone.
                    if (!rule.isRegex && content.equals(find)) {
                        logger.info("WholeWord Exact Match: content='{}', find='{}', replace='{}'", content, find, replace);
                        return replace;
                    }
                    if (!rule.isRegex && rule.ignoreCase && content.equalsIgnoreCase(find)) {
                         logger.info("WholeWord IgnoreCase Match: content='{}', find='{}', replace='{}'", content, find, replace);
                         return replace;
                    }
                    Pattern p = Pattern.compile("\\b" + Pattern.quote(find) + "\\b", flags);
                    Matcher m = p.matcher(content);
                    if (m.find()) {
                        logger.info("WholeWord Match Found: content='{}', find='{}', replace='{}'", content, find, replace);
                        return m.replaceAll(Matcher.quoteReplacement(replace));
                    }
                    // Diagnostic only: the text occurs, but not as a whole word, and the content
                    // is returned unchanged.
                    if (content.contains(find)) {
                        logger.info("WholeWord Match FAILED (boundary check): content='{}', find='{}'", content, find);
                    }
                    return content;
                } catch (Exception e) {
                    return content;
                }
            }
            
            // Both literal paths replace every occurrence; String.replace is case-sensitive.
            if (rule.ignoreCase) return replaceIgnoreCase(content, find, replace);
            return content.replace(find, replace);
        }
    
        /**
         * Pattern.quote makes the target literal; without UNICODE_CASE, Java's CASE_INSENSITIVE
         * folds only ASCII letters.
         */
        private static String replaceIgnoreCase(String source, String target, String replacement) {
            return Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE)
                 .matcher(source)
                 .replaceAll(Matcher.quoteReplacement(replacement));
        }
    
        /**
         * Sheet scope means the text contains "Sheet" (case-sensitive) or "工作表". Cell scope means
         * blank, containing "单元格", or exactly "Cell" in any case, so "Cells" is neither.
         */
        public static boolean isScopeSheet(String scope) { return scope != null && (scope.contains("Sheet") || scope.contains("工作表")); }
        public static boolean isScopeCell(String scope) { return scope == null || scope.trim().isEmpty() || scope.contains("单元格") || scope.equalsIgnoreCase("Cell"); }
    }

    /**
     * Plain rule record: a null path means no path, and scope is filled only from the older
     * rule-sheet layout.
     */
    public static class RuleV2 {
        public String path;
        public String findContent;
        public String replaceWith;
        public boolean isRegex;
        public boolean isMultiLine;
        public boolean ignoreCase;
        public boolean wholeWord;
        public String scope;
    }

    public static class RuleParser {
        /**
         * safeCell never returns null, so parsed find and replace text is at least "";
         * safeCellOrNull turns blank path and scope cells into null.
         */
        private static String safeCell(String value) { return value == null ? "" : value.trim(); }
        
        private static String safeCellOrNull(String value) {
            if (value == null) return null;
            String trimmed = value.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        
        /**
         * Reads the first sheet of the rule workbook. Row 0 is not a data row: if its column 1
         * contains "匹配方式" the older layout is used, otherwise the newer one. Newer layout columns:
         * path, find, replace, then regex, multiline, ignore-case and whole-word flags. Older
         * layout columns: path, method text, find, replace, scope.
         */
        public static List<RuleV2> parse(File ruleFile) {
            logger.info("开始解析规则文件: {}, 大小: {} bytes", ruleFile.getAbsolutePath(), ruleFile.length());
            List<RuleV2> rules = new ArrayList<>();
            if (!ruleFile.exists() || ruleFile.length() == 0) {
                logger.error("规则文件不存在或为空");
                return Collections.emptyList();
            }
    
            // The anonymous listener can only capture effectively final locals, so the layout flag
            // lives in a mutable AtomicBoolean.
            final AtomicBoolean isV2Format = new AtomicBoolean(true);
            
            try {
                // headRowNumber(0) makes EasyExcel deliver the header row to invoke as well, where
                // row 0 is used only to detect the layout.
                EasyExcel.read(ruleFile, new AnalysisEventListener<Map<Integer, String>>() {
                    @Override
                    public void invoke(Map<Integer, String> data, AnalysisContext context) {
                        // Zero-based row index taken from the reader context.
                        int rowIndex = context.readRowHolder().getRowIndex();
                        
                        // 第一行检查是否为V2格式
                        if (rowIndex == 0) {
                            String col1 = safeCell(data.get(1));
                            if (col1 != null && col1.contains("匹配方式")) {
                                isV2Format.set(false);
                                logger.info("检测到旧版规则模板 (V1)");
                            } else {
                                logger.info("检测到新版规则模板 (V2)");
                            }
                            return;
                        }
        
                        RuleV2 rule = new RuleV2();
                        
                        if (isV2Format.get()) {
                            rule.path = safeCellOrNull(data.get(0));
                            rule.findContent = safeCell(data.get(1));
                            rule.replaceWith = safeCell(data.get(2));
                            // Flag cells use the outer toBool, so "true", "是" and "1" enable a
                            // flag and anything else, including an empty cell, leaves it off.
                            rule.isRegex = toBool(data.get(3));
                            rule.isMultiLine = toBool(data.get(4));
                            rule.ignoreCase = toBool(data.get(5));
                            rule.wholeWord = toBool(data.get(6));
                        } else {
                            // V1 格式转换
                            rule.path = safeCellOrNull(data.get(0));
                            String method = safeCell(data.get(1));
                            rule.findContent = safeCell(data.get(2));
                            rule.replaceWith = safeCell(data.get(3));
                            
                            // Substring checks, so a method text containing both "正则" and "忽略大小写"
                            // sets both flags; multiline and whole-word stay off in this layout.
                            if (method.contains("正则")) rule.isRegex = true;
                            if (method.contains("忽略大小写")) rule.ignoreCase = true;
                            
                            rule.scope = safeCellOrNull(data.get(4));
                        }
        
                        // Rows whose trimmed find cell is empty are dropped rather than rejected.
                        if (rule.findContent != null && !rule.findContent.isEmpty()) {
                            rules.add(rule);
                            logger.debug("成功添加一条规则: {}", rule.findContent);
                        } else {
                            logger.warn("跳过空规则行: {}", rowIndex);
                        }
                    }
    
                    @Override
                    public void doAfterAllAnalysed(AnalysisContext context) {
                        logger.info("规则文件解析完成. 共解析到 {} 条规则.", rules.size());
                    }
                }).headRowNumber(0).sheet().doRead();
            } catch (Exception e) {
                // A read error is logged and swallowed, so the rules gathered before the error are
                // still returned.
                logger.error("使用EasyExcel解析规则文件时发生严重错误", e);
            }
    
            logger.info("最终返回 {} 条规则", rules.size());
            // An empty result makes validateRulesV2 in processFiles fail the task.
            return rules;
        }
    }
}
