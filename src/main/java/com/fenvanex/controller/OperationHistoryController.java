/*
 * Serves one combined history list built from two sources: records held by OperationHistoryService
 * and task records kept by AsyncTaskManager. Every read endpoint goes through getUnifiedHistory.
 * It converts task records into OperationHistory objects with ids prefixed "task:", drops those
 * that look like duplicates of stored entries, and sorts the list by start time, newest first.
 * Lookups and deletes try the service first and fall back to the task manager with the prefix
 * stripped, while clear empties both stores.
 */
package com.fenvanex.controller;

import com.fenvanex.common.Result;
import com.fenvanex.entity.OperationHistory;
import com.fenvanex.service.OperationHistoryService;
import com.fenvanex.util.AsyncTaskManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 操作历史记录控制器
 */
@Tag(name = "操作历史记录", description = "提供操作历史记录的查询和管理功能")
@RestController
@RequestMapping("/api/v1/history")
public class OperationHistoryController {

    @Autowired
    private OperationHistoryService historyService;

    @Autowired
    private AsyncTaskManager taskManager;

    /**
     * 获取所有历史记录
     */
    @Operation(summary = "获取所有历史记录", description = "获取所有操作历史记录，按时间倒序排列")
    @GetMapping("/list")
    public Result<List<OperationHistory>> getAllHistory() {
        List<OperationHistory> history = getUnifiedHistory();
        return Result.success(history);
    }

    /**
     * 获取最近的N条历史记录
     */
    @Operation(summary = "获取最近历史记录", description = "获取最近的N条操作历史记录")
    @GetMapping("/recent")
    public Result<List<OperationHistory>> getRecentHistory(
            @Parameter(description = "数量限制") @RequestParam(defaultValue = "20") int limit) {
        // The limit is applied after merging and sorting, so it returns the newest entries across
        // both sources. A negative value makes Stream.limit throw IllegalArgumentException.
        List<OperationHistory> history = getUnifiedHistory().stream()
                .limit(limit)
                .collect(Collectors.toList());
        return Result.success(history);
    }

    /**
     * 根据类型获取历史记录
     */
    @Operation(summary = "获取指定类型的历史记录", description = "按操作类型筛选历史记录")
    @GetMapping("/type/{operationType}")
    public Result<List<OperationHistory>> getHistoryByType(
            @Parameter(description = "操作类型") @PathVariable String operationType) {
        // Task-derived entries carry an inferred type, so filtering by, for example, "merge" also
        // returns tasks whose text mentioned merging.
        List<OperationHistory> history = getUnifiedHistory().stream()
                .filter(h -> operationType.equals(h.getOperationType()))
                .collect(Collectors.toList());
        return Result.success(history);
    }

    /**
     * 根据ID获取历史记录详情
     */
    @Operation(summary = "获取历史记录详情", description = "根据ID获取历史记录详情")
    @GetMapping("/{id}")
    public Result<OperationHistory> getHistoryById(
            @Parameter(description = "历史记录ID") @PathVariable String id) {
        OperationHistory history = historyService.getHistory(id);
        // Only ids starting with "task:" are looked up in the task manager; for example,
        // "task:abc" queries record "abc". A null record converts to null and yields 404.
        if (history == null && id != null && id.startsWith("task:")) {
            AsyncTaskManager.TaskRecord record = taskManager.getTaskRecord(id.substring("task:".length()));
            history = convertTaskRecord(record);
        }
        if (history == null) {
            return Result.error(404, "历史记录不存在");
        }
        return Result.success(history);
    }

    /**
     * 删除历史记录
     */
    @Operation(summary = "删除历史记录", description = "根据ID删除历史记录")
    @DeleteMapping("/{id}")
    public Result<Boolean> deleteHistory(
            @Parameter(description = "历史记录ID") @PathVariable String id) {
        boolean deleted = historyService.deleteHistory(id);
        // The service gets the first chance to delete. The task manager is tried only when that
        // fails and the id carries the task prefix.
        if (!deleted && id != null && id.startsWith("task:")) {
            deleted = taskManager.deleteHistoryRecord(id.substring("task:".length()));
        }
        if (!deleted) {
            return Result.error(404, "历史记录不存在");
        }
        return Result.success(true, "删除成功");
    }

    /**
     * 清空历史记录
     */
    @Operation(summary = "清空所有历史记录", description = "清空所有操作历史记录")
    @DeleteMapping("/clear")
    public Result<Boolean> clearAllHistory() {
        // Both stores are cleared, and success is reported without checking either call.
        historyService.clearAllHistory();
        taskManager.clearFinishedHistory();
        return Result.success(true, "清空成功");
    }

    /**
     * 获取统计信息
     */
    @Operation(summary = "获取统计信息", description = "获取操作历史记录的统计信息")
    @GetMapping("/statistics")
    public Result<Map<String, Object>> getStatistics() {
        Map<String, Object> stats = buildStatistics(getUnifiedHistory());
        return Result.success(stats);
    }

    private List<OperationHistory> getUnifiedHistory() {
        // Service entries are copied into a new list first, so they always win over a converted
        // task record that matches them.
        List<OperationHistory> history = new ArrayList<>(historyService.getAllHistory());
        for (AsyncTaskManager.TaskRecord record : taskManager.getAllHistory()) {
            OperationHistory taskHistory = convertTaskRecord(record);
            // Records that convert to null (no record or no task id) are skipped.
            if (taskHistory != null && !isDuplicateTaskHistory(history, taskHistory)) {
                history.add(taskHistory);
            }
        }
        // Sorts newest first. Because the whole nulls-last comparator is reversed, entries without
        // a start time end up at the front of the list.
        history.sort(Comparator.comparing(OperationHistory::getStartTime, Comparator.nullsLast(Date::compareTo)).reversed());
        return history;
    }

    /**
     * An entry counts as a duplicate if the ids match. It also counts if it started within an hour
     * of an existing entry and shares either that entry's output path or any of its result files,
     * compared case-insensitively. The loop stops at the first hit.
     */
    private boolean isDuplicateTaskHistory(List<OperationHistory> histories, OperationHistory taskHistory) {
        for (OperationHistory history : histories) {
            if (Objects.equals(history.getId(), taskHistory.getId())) {
                return true;
            }
            if (samePath(history.getOutputPath(), taskHistory.getOutputPath()) && nearStartTime(history, taskHistory)) {
                return true;
            }
            if (hasSameResultFile(history, taskHistory) && nearStartTime(history, taskHistory)) {
                return true;
            }
        }
        return false;
    }

    private boolean samePath(String left, String right) {
        // Null or blank paths never match, so entries without a path are never treated as
        // duplicates through this rule.
        return left != null && right != null && !left.isBlank() && left.equalsIgnoreCase(right);
    }

    private boolean nearStartTime(OperationHistory first, OperationHistory second) {
        if (first.getStartTime() == null || second.getStartTime() == null) {
            return false;
        }
        // 60 * 60 * 1000 ms is one hour. For example, starts at 10:00 and 10:59 count as near,
        // while 10:00 and 11:01 do not.
        return Math.abs(first.getStartTime().getTime() - second.getStartTime().getTime()) <= 60 * 60 * 1000L;
    }

    private boolean hasSameResultFile(OperationHistory first, OperationHistory second) {
        // Compares every file of one entry with every file of the other. An entry without a file
        // list never matches.
        if (first.getResultFiles() == null || second.getResultFiles() == null) {
            return false;
        }
        for (String firstFile : first.getResultFiles()) {
            for (String secondFile : second.getResultFiles()) {
                if (samePath(firstFile, secondFile)) {
                    return true;
                }
            }
        }
        return false;
    }

    private OperationHistory convertTaskRecord(AsyncTaskManager.TaskRecord record) {
        if (record == null || record.getTaskId() == null) {
            return null;
        }

        OperationHistory history = new OperationHistory();
        // The prefix keeps task ids apart from service ids. getHistoryById and deleteHistory look
        // for it to route requests back to the task manager.
        history.setId("task:" + record.getTaskId());
        history.setOperationType(inferOperationType(record));
        history.setOperationName(inferOperationName(record));
        history.setStatus(record.getStatus());
        history.setProgress(record.getProgress());
        history.setMessage(record.getMessage());
        history.setError(record.getError());
        // End time and duration are set only when the record has a positive end time; for example,
        // start 1000 and end 4500 give a duration of 3500 ms. Unfinished tasks keep both null.
        history.setStartTime(new Date(record.getStartTime()));
        if (record.getEndTime() > 0) {
            history.setEndTime(new Date(record.getEndTime()));
            history.setDuration(record.getEndTime() - record.getStartTime());
        }

        Map<String, Object> result = record.getResult();
        if (result != null) {
            // The output path prefers outputPath over outputDir, and the result file prefers
            // downloadFile over zipFile, matching the key pairs the merge and split jobs store.
            // Blank strings are skipped as if absent.
            history.setOutputPath(firstString(result, "outputPath", "outputDir"));
            List<String> resultFiles = new ArrayList<>();
            addIfPresent(resultFiles, firstString(result, "downloadFile", "zipFile"));
            String outputPath = firstString(result, "outputPath");
            if (outputPath != null && !outputPath.equals(history.getOutputPath())) {
                resultFiles.add(outputPath);
            }
            history.setResultFiles(resultFiles);
        }

        return history;
    }

    private String firstString(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            // Non-string values are ignored, so a key holding a File or a number falls through to
            // the next key.
            if (value instanceof String && !((String) value).isBlank()) {
                return (String) value;
            }
        }
        return null;
    }

    private void addIfPresent(List<String> values, String value) {
        if (value != null && !value.isBlank()) {
            values.add(value);
        }
    }

    private String inferOperationType(AsyncTaskManager.TaskRecord record) {
        // The type is guessed from the lowercased message, error and logs, checking rules in order
        // so the first match wins. A task whose text contains both "merge" and "watermark" is
        // typed merge. Split tasks are typed "excel", and text matching nothing gives "task".
        String text = taskText(record);
        if (containsAny(text, "merge", "合并")) return "merge";
        if (containsAny(text, "split", "拆分")) return "excel";
        if (containsAny(text, "watermark", "水印")) return "watermark";
        if (containsAny(text, "header", "footer", "页眉", "页脚")) return "headerFooter";
        if (containsAny(text, "extract", "提取")) return "extract";
        if (containsAny(text, "image", "图片")) return "image";
        if (containsAny(text, "csv")) return "csv";
        if (containsAny(text, "clean", "清理", "清除", "去重")) return "clean";
        if (containsAny(text, "template", "模板")) return "template";
        if (containsAny(text, "sheet", "工作表")) return "sheet";
        if (containsAny(text, "attr", "属性", "元数据")) return "attr";
        return "task";
    }

    private String inferOperationName(AsyncTaskManager.TaskRecord record) {
        // Uses its own order, checking header/footer and watermark before merge, so the same text
        // can be named 水印处理 while being typed merge. With no keyword the task message becomes the
        // name, or 异步任务 if the message is blank.
        String text = taskText(record);
        if (containsAny(text, "页眉", "页脚", "header", "footer")) return "页眉页脚处理";
        if (containsAny(text, "水印", "watermark")) return "水印处理";
        if (containsAny(text, "合并", "merge")) return "文件合并";
        if (containsAny(text, "拆分", "split")) return "文件拆分";
        if (containsAny(text, "提取", "extract")) return "内容提取";
        if (containsAny(text, "图片", "image")) return "图片处理";
        return record.getMessage() != null && !record.getMessage().isBlank() ? record.getMessage() : "异步任务";
    }

    private String taskText(AsyncTaskManager.TaskRecord record) {
        // Each part is followed by a space, so the end of one part and the start of the next
        // cannot run together into a keyword.
        StringBuilder builder = new StringBuilder();
        if (record.getMessage() != null) builder.append(record.getMessage()).append(' ');
        if (record.getError() != null) builder.append(record.getError()).append(' ');
        if (record.getLogs() != null) {
            for (String log : record.getLogs()) {
                builder.append(log).append(' ');
            }
        }
        // Lowercasing here, plus lowercasing each needle, makes matching case-insensitive for
        // Latin keywords; Chinese text is unaffected.
        return builder.toString().toLowerCase();
    }

    private boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> buildStatistics(List<OperationHistory> history) {
        // total counts all merged entries. byType and byStatus map each key to a Long count, and
        // null or blank keys are grouped as unknown because groupingBy rejects null keys.
        Map<String, Object> stats = new HashMap<>();
        stats.put("total", history.size());
        stats.put("byType", history.stream()
                .collect(Collectors.groupingBy(h -> safeGroupKey(h.getOperationType()), Collectors.counting())));
        stats.put("byStatus", history.stream()
                .collect(Collectors.groupingBy(h -> safeGroupKey(h.getStatus()), Collectors.counting())));
        return stats;
    }

    private String safeGroupKey(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }
}
