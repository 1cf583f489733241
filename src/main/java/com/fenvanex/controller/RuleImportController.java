/*
 * Accepts uploaded rule and Excel files over HTTP, stores them under the configured upload
 * directory, and hands a rule-driven processing job to the shared AsyncTaskManager under a fresh
 * UUID task id. Both submit endpoints return that task id once submitTask returns, so clients
 * follow progress through the task manager rather than this response. The V2 endpoint takes rules
 * either as a JSON list or as a parsed rule file, turns both into the same list of maps, and picks
 * uploaded-file or path-based processing by whether any Excel files arrived. The parse endpoint
 * does the same rule-file conversion and returns the rules without starting a task.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.FileUtil;
import com.fenvanex.util.RuleImportUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/ruleImport")
public class RuleImportController {

    @Autowired
    private AsyncTaskManager taskManager;

    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;

    /**
     * 提交按规则导入的任务
     */
    @PostMapping("/process")
    public Result<Object> processExcelByRules(
            @RequestParam("ruleFile") MultipartFile ruleFile,
            @RequestParam("excelFiles") List<MultipartFile> excelFiles,
            @RequestParam(value = "overwrite", defaultValue = "false") boolean overwrite,
            @RequestParam(value = "outputPath", required = false) String clientOutputPath) {

        // The id is generated before any file is saved so the lambda below can capture it and the
        // same value reaches the client.
        String taskId = UUID.randomUUID().toString();
        
        try {
            // 1. Save uploads
            File savedRuleFile = saveUploadFile(ruleFile);
            
            // Every Excel upload is stored before the task is submitted; an IOException on any of
            // them skips submission and ends in the 500 result below.
            ArrayList<File> savedExcelFiles = new ArrayList<>();
            for (MultipartFile mf : excelFiles) {
                savedExcelFiles.add(saveUploadFile(mf));
            }

            // 2. Submit task
            taskManager.submitTask(taskId, () -> {
                // Runs inside the submitted task and receives the saved File objects rather than
                // the MultipartFile uploads, together with the task id and the manager.
                RuleImportUtil.processFiles(
                        taskId, taskManager,
                        savedRuleFile, savedExcelFiles,
                        clientOutputPath,
                        overwrite,
                        outputDir
                );
            });

            return Result.success(Map.of("taskId", taskId), "任务已提交");
        } catch (IOException e) {
            e.printStackTrace();
            return Result.error(500, "文件上传失败: " + e.getMessage());
        }
    }

    /**
     * 提交按规则导入的任务(V2版本，规则可来自JSON或规则文件)
     */
    @PostMapping("/processV2")
    public Result<Object> processExcelByRulesV2(
            /* 单一规则输入方式一(JSON字符串) */
            @RequestParam(value = "rulesJson", required = false) String rulesJson,
            /* 单一规则输入方式二(文件) */
            @RequestParam(value = "ruleFile", required = false) MultipartFile ruleFile,
            
            @RequestParam("optionsJson") String optionsJson,
            @RequestParam(value = "excelFiles", required = false) List<MultipartFile> excelFiles,
            @RequestParam(value = "overwrite", defaultValue = "false") boolean overwrite,
            @RequestParam(value = "outputPath", required = false) String clientOutputPath) {

        String taskId = UUID.randomUUID().toString();
        
        // Unlike the first endpoint this one catches every Exception, so malformed optionsJson or
        // rulesJson also yields a 500 result and no task is submitted.
        try {
            // Parse input
            ObjectMapper objectMapper = new ObjectMapper();
            
            // Parse Options
            Map<String, Object> options = objectMapper.readValue(optionsJson, new TypeReference<Map<String, Object>>() {});
            
            // Parse Rules (优先使用 rulesJson，如果为空则尝试解析 ruleFile)
            List<Map<String, Object>> rules = new ArrayList<>();
            
            // rulesJson wins whenever it is non-blank and not exactly "[]"; a literal "[]" falls
            // through to the rule file, while "[ ]" would be parsed here as an empty list. With
            // neither source, rules stays empty and the task is still submitted.
            if (rulesJson != null && !rulesJson.isBlank() && !"[]".equals(rulesJson)) {
                 rules.addAll(objectMapper.readValue(rulesJson, new TypeReference<List<Map<String, Object>>>() {}));
            } else if (ruleFile != null && !ruleFile.isEmpty()) {
                 File savedRuleFile = saveUploadFile(ruleFile);
                 List<RuleImportUtil.RuleV2> v2Rules = RuleImportUtil.RuleParser.parse(savedRuleFile);
                 for (RuleImportUtil.RuleV2 r : v2Rules) {
                     // Keys mirror the RuleV2 fields so rules read from a file have the same map
                     // shape as rules sent as JSON; the /parse endpoint builds the identical
                     // shape.
                     Map<String, Object> map = new HashMap<>();
                     map.put("path", r.path);
                     map.put("findContent", r.findContent);
                     map.put("replaceWith", r.replaceWith);
                     map.put("isRegex", r.isRegex);
                     map.put("ignoreCase", r.ignoreCase);
                     map.put("isMultiLine", r.isMultiLine);
                     map.put("wholeWord", r.wholeWord);
                     rules.add(map);
                 }
            }

            // Save excel files (optional)
            ArrayList<File> savedExcelFiles = null;
            // A null or empty excelFiles list selects processFilesV2FromPaths instead, which is
            // given no files at all.
            if (excelFiles != null && !excelFiles.isEmpty()) {
                savedExcelFiles = new ArrayList<>();
                for (MultipartFile mf : excelFiles) {
                    savedExcelFiles.add(saveUploadFile(mf));
                }
                // savedExcelFiles is reassigned above, so it is not effectively final and cannot
                // be captured by the lambda; this copy can.
                final ArrayList<File> finalSavedExcelFiles = savedExcelFiles;
                
                // Submit task using uploaded files
                taskManager.submitTask(taskId, () -> {
                    RuleImportUtil.processFilesV2(
                            taskId, taskManager,
                            finalSavedExcelFiles, null,
                            rules,
                            options,
                            clientOutputPath,
                            overwrite,
                            outputDir
                    );
                });
            } else {
                // Submit task using file paths
                taskManager.submitTask(taskId, () -> {
                    RuleImportUtil.processFilesV2FromPaths(
                            taskId, taskManager,
                            rules, options,
                            clientOutputPath,
                            overwrite,
                            outputDir
                    );
                });
            }

            return Result.success(Map.of("taskId", taskId), "任务已提交");
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error(500, "任务提交失败: " + e.getMessage());
        }
    }

    /**
     * 解析规则文件
     */
    @PostMapping("/parse")
    public Result<List<Map<String, Object>>> parseRuleFile(@RequestParam("ruleFile") MultipartFile ruleFile) {
        try {
            // The upload is saved and parsed but no task is submitted; the response carries the
            // rule maps directly.
            File savedRuleFile = saveUploadFile(ruleFile);
            List<RuleImportUtil.RuleV2> v2Rules = RuleImportUtil.RuleParser.parse(savedRuleFile);
            
            List<Map<String, Object>> result = new ArrayList<>();
            for (RuleImportUtil.RuleV2 r : v2Rules) {
                Map<String, Object> map = new HashMap<>();
                map.put("path", r.path);
                map.put("findContent", r.findContent);
                map.put("replaceWith", r.replaceWith);
                map.put("isRegex", r.isRegex);
                map.put("ignoreCase", r.ignoreCase);
                map.put("isMultiLine", r.isMultiLine);
                map.put("wholeWord", r.wholeWord);
                result.add(map);
            }
            return Result.success(result, "解析成功");
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error(500, "规则文件解析失败: " + e.getMessage());
        }
    }

    /**
     * Stores an upload under uploadDir, creating the directory on first use. The name is the
     * sanitized original prefixed by the first 8 characters of a random UUID and an underscore, so
     * rules.xlsx becomes an 8-character prefix followed by _rules.xlsx and repeated uploads of one
     * name normally get different paths.
     */
    private File saveUploadFile(MultipartFile file) throws IOException {
        File dir = new File(uploadDir);
        if (!dir.exists()) dir.mkdirs();
        String originalFilename = FileUtil.sanitizeOriginalFilename(file.getOriginalFilename());
        String fileName = UUID.randomUUID().toString().substring(0, 8) + "_" + originalFilename;
        File dest = new File(dir, fileName);
        file.transferTo(dest);
        return dest;
    }
}
