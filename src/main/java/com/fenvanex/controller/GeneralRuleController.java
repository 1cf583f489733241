/*
 * Manages find/replace rules persisted as one JSON array in general_rules.json under the data
 * directory. init creates the directory and seeds five built-in rules with fresh UUIDs when the
 * file is missing or holds an empty list. Every write endpoint loads the full list through list(),
 * changes it in memory and overwrites the whole file with saveRules, so the file is the only state
 * and nothing is cached between requests. Errors are logged and returned as Result.error 500, or
 * 404 for an unknown id on update.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.entity.GeneralRule;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/general-rules")
public class GeneralRuleController {

    private static final Logger logger = LoggerFactory.getLogger(GeneralRuleController.class);
    private static final String RULES_FILE_NAME = "general_rules.json";

    /**
     * Falls back to ./data, relative to the working directory, when excel.file.upload-dir is not
     * set.
     */
    @Value("${excel.file.upload-dir:./data}")
    private String dataDir;

    /**
     * This is set only in init, and every endpoint relies on it.
     */
    private File rulesFile;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @PostConstruct
    public void init() {
        // Ensure data directory exists
        File dir = new File(dataDir);
        if (!dir.exists()) dir.mkdirs();
        rulesFile = new File(dir, RULES_FILE_NAME);
        
        try {
            if (!rulesFile.exists()) {
                // Initialize with defaults
                List<GeneralRule> defaults = getDefaultRules();
                for (GeneralRule rule : defaults) {
                    rule.setId(UUID.randomUUID().toString());
                }
                objectMapper.writeValue(rulesFile, defaults);
            } else {
                // Refill with defaults if the existing file holds no rules
                List<GeneralRule> existing = objectMapper.readValue(rulesFile, new TypeReference<List<GeneralRule>>() {});
                // A file holding [] or null is reseeded like a missing one, so after deleteAll the
                // defaults come back at the next startup.
                if (existing == null || existing.isEmpty()) {
                    List<GeneralRule> defaults = getDefaultRules();
                    for (GeneralRule rule : defaults) {
                        rule.setId(UUID.randomUUID().toString());
                    }
                    objectMapper.writeValue(rulesFile, defaults);
                }
            }
        } catch (IOException e) {
            // The failure is only logged, and startup continues; rulesFile is already set, so
            // later requests still try the file.
            logger.error("Failed to initialize rules file", e);
        }
    }

    @GetMapping
    public Result<List<GeneralRule>> list() {
        try {
            // A file removed after startup yields an empty list, not an error.
            if (!rulesFile.exists()) {
                return Result.success(new ArrayList<>());
            }
            List<GeneralRule> rules = objectMapper.readValue(rulesFile, new TypeReference<List<GeneralRule>>() {});
            return Result.success(rules);
        } catch (IOException e) {
            logger.error("Failed to read rules", e);
            return Result.error(500, "读取规则失败");
        }
    }

    @PostMapping
    public Result<GeneralRule> add(@RequestBody GeneralRule rule) {
        try {
            // Current rules are loaded through the list endpoint; the new rule is appended and the
            // whole list is rewritten.
            List<GeneralRule> rules = list().getData();
            // Only a null id is generated; a client-supplied id is kept without checking it
            // against existing ids.
            if (rule.getId() == null) {
                rule.setId(UUID.randomUUID().toString());
            }
            
            // 如果 description 为空，则根据字段自动生成描述
            if (rule.getDescription() == null || rule.getDescription().isEmpty()) {
                // Any type other than "regex" is described as exact text. For example, type "text"
                // with find "a" and replace null gives the text description with an empty
                // replacement, while a regex description names only the pattern and ignores
                // replace.
                String typeDesc = "regex".equals(rule.getType()) ? "模糊文本" : "精确文本";
                String contentDesc = "regex".equals(rule.getType()) 
                        ? "删除正则表达式【" + rule.getFind() + "】匹配的内容" 
                        : "将内容【" + rule.getFind() + "】替换为【" + (rule.getReplace() == null ? "" : rule.getReplace()) + "】";
                rule.setDescription("查找类型：" + typeDesc + "，描述：" + contentDesc);
            }
            
            rules.add(rule);
            saveRules(rules);
            return Result.success(rule);
        } catch (Exception e) {
            logger.error("Failed to add rule", e);
            return Result.error(500, "添加规则失败");
        }
    }

    @PutMapping
    public Result<GeneralRule> update(@RequestBody GeneralRule rule) {
        try {
            List<GeneralRule> rules = list().getData();
            boolean found = false;
            // Matching is by id, and the first match is replaced wholesale by the request body, so
            // fields missing from the body are not kept from the stored rule.
            for (int i = 0; i < rules.size(); i++) {
                if (rules.get(i).getId().equals(rule.getId())) {
                    rules.set(i, rule);
                    found = true;
                    break;
                }
            }
            // An unknown id returns 404 and leaves the file untouched.
            if (!found) {
                return Result.error(404, "规则不存在");
            }
            saveRules(rules);
            return Result.success(rule);
        } catch (Exception e) {
            logger.error("Failed to update rule", e);
            return Result.error(500, "更新规则失败");
        }
    }

    @DeleteMapping("/{id}")
    public Result<String> delete(@PathVariable String id) {
        try {
            List<GeneralRule> rules = list().getData();
            // The file is rewritten and success is reported even when no rule has this id.
            List<GeneralRule> newRules = rules.stream()
                    .filter(r -> !r.getId().equals(id))
                    .collect(Collectors.toList());
            saveRules(newRules);
            return Result.success("删除成功");
        } catch (Exception e) {
            logger.error("Failed to delete rule", e);
            return Result.error(500, "删除规则失败");
        }
    }

    @PostMapping("/batch-delete")
    public Result<String> batchDelete(@RequestBody List<String> ids) {
        try {
            List<GeneralRule> rules = list().getData();
            // Removes every rule whose id appears in the request list; listed ids that are not
            // stored are ignored.
            List<GeneralRule> newRules = rules.stream()
                    .filter(r -> !ids.contains(r.getId()))
                    .collect(Collectors.toList());
            saveRules(newRules);
            return Result.success("批量删除成功");
        } catch (Exception e) {
            logger.error("Failed to batch delete rules", e);
            return Result.error(500, "批量删除规则失败");
        }
    }

    @PostMapping("/import-defaults")
    public Result<List<GeneralRule>> importDefaults() {
        try {
            List<GeneralRule> rules = list().getData();
            List<GeneralRule> defaults = getDefaultRules();
            int addedCount = 0;
            for (GeneralRule def : defaults) {
                // 检查是否存在相同名称的规则，避免重复
                boolean exists = rules.stream().anyMatch(r -> r.getName().equals(def.getName()));
                if (!exists) {
                    def.setId(UUID.randomUUID().toString());
                    rules.add(def);
                    addedCount++;
                }
            }
            // Nothing is written when every default name already exists, and the current list is
            // returned either way.
            if (addedCount > 0) {
                saveRules(rules);
            }
            return Result.success(rules);
        } catch (Exception e) {
            logger.error("Failed to import default rules", e);
            return Result.error(500, "导入默认规则失败");
        }
    }

    /**
     * Builds new rule objects on every call without ids, so each caller assigns ids before saving.
     */
    private List<GeneralRule> getDefaultRules() {
        List<GeneralRule> list = new ArrayList<>();
        
        GeneralRule r1 = new GeneralRule();
        r1.setName("删除所有数字");
        r1.setType("regex");
        r1.setFind("\\d+");
        r1.setReplace("");
        r1.setDescription("查找类型：模糊文本，描述：删除正则表达式【\\d+】匹配的内容");
        list.add(r1);
        
        GeneralRule r2 = new GeneralRule();
        r2.setName("文字替换");
        r2.setType("text");
        r2.setFind("我们");
        r2.setReplace("你们");
        r2.setDescription("查找类型：精确文本，描述：将内容【我们】替换为【你们】");
        list.add(r2);
        
        GeneralRule r3 = new GeneralRule();
        r3.setName("英文单词替换");
        r3.setType("text");
        r3.setFind("this");
        r3.setReplace("that");
        r3.setIgnoreCase(true);
        r3.setMatchWholeCell(true);
        r3.setDescription("查找类型：精确文本，描述：将内容【this】替换为【that】，附加选项：【忽略大小写】【全字匹配】");
        list.add(r3);

        GeneralRule r4 = new GeneralRule();
        r4.setName("手机号替换");
        r4.setType("regex");
        r4.setFind("\\d{11}");
        r4.setReplace("13000000000");
        r4.setDescription("查找类型：模糊文本，描述：使用正则表达式【\\d{11}】匹配内容，并替换为【13000000000】");
        list.add(r4);

        GeneralRule r5 = new GeneralRule();
        r5.setName("去掉中文");
        r5.setType("regex");
        r5.setFind("[\\u4e00-\\u9fa5]");
        r5.setReplace("");
        r5.setDescription("查找类型：模糊文本，描述：删除正则表达式【[\\u4e00-\\u9fa5]】匹配的内容");
        list.add(r5);
        
        return list;
    }

    @DeleteMapping("/all")
    public Result<String> deleteAll() {
        try {
            // The file then holds an empty array until rules are added or defaults imported.
            saveRules(new ArrayList<>());
            return Result.success("清空成功");
        } catch (Exception e) {
            logger.error("Failed to delete all rules", e);
            return Result.error(500, "清空规则失败");
        }
    }

    /**
     * Overwrites the entire file with the given list; nothing already on disk is merged in.
     */
    private void saveRules(List<GeneralRule> rules) throws IOException {
        objectMapper.writeValue(rulesFile, rules);
    }
}
