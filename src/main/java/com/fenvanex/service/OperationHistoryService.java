/*
 * Keeps a capped set of operation records in memory, keyed by id, and mirrors it to a JSON file in
 * tempDir. init loads the file once after construction. Every mutating call changes the shared map
 * and then rewrites the whole file through saveHistory, which also trims the set to the newest
 * MAX_HISTORY_SIZE records by start time. Readers get lists sorted newest first, and the update
 * methods silently ignore ids that are not in the map. getHistory returns the record object held
 * in the map, so later updates are visible to callers.
 */
package com.fenvanex.service;

import com.fenvanex.entity.OperationHistory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 操作历史服务
 * 记录所有操作的历史，支持持久化到文件
 */
@Service
public class OperationHistoryService {

    private static final Logger logger = LoggerFactory.getLogger(OperationHistoryService.class);

    /**
     * A concurrent map lets request threads and task threads update records. saveHistory is the
     * only synchronized method, so file writes happen one at a time.
     */
    private final Map<String, OperationHistory> historyStore = new ConcurrentHashMap<>();
    private static final int MAX_HISTORY_SIZE = 100;
    private static final String HISTORY_FILE = "operation_history.json";

    /**
     * When the property is absent this falls back to a relative temp directory, so the history
     * file lands under the working directory.
     */
    @Value("${excel.file.temp-dir:temp}")
    private String tempDir;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @PostConstruct
    public void init() {
        loadHistory();
    }

    /**
     * 从文件加载历史记录
     */
    private void loadHistory() {
        File file = new File(tempDir, HISTORY_FILE);
        if (!file.exists()) {
            return;
        }
        try {
            // Records without an id are skipped because they cannot be keyed, yet the logged count
            // includes them. A missing file or a read error leaves the store empty, and the
            // service still starts.
            List<OperationHistory> records = objectMapper.readValue(file,
                new TypeReference<List<OperationHistory>>() {});
            for (OperationHistory record : records) {
                if (record != null && record.getId() != null) {
                    historyStore.put(record.getId(), record);
                }
            }
            logger.info("Loaded {} operation history records", records.size());
        } catch (IOException e) {
            logger.error("Failed to load operation history", e);
        }
    }

    /**
     * 保存历史记录到文件
     */
    private synchronized void saveHistory() {
        try {
            File dir = new File(tempDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The snapshot is sorted newest first, so subList keeps the newest entries. The map is
            // then rebuilt from them so that memory and file agree; with 105 records, the 5 oldest
            // are dropped from both.
            List<OperationHistory> records = getAllHistory();
            // 保留最新的 MAX_HISTORY_SIZE 条
            if (records.size() > MAX_HISTORY_SIZE) {
                records = records.subList(0, MAX_HISTORY_SIZE);
                historyStore.clear();
                for (OperationHistory record : records) {
                    historyStore.put(record.getId(), record);
                }
            }
            objectMapper.writeValue(new File(dir, HISTORY_FILE), records);
        } catch (IOException e) {
            logger.error("Failed to save operation history", e);
        }
    }

    /**
     * 创建操作记录
     */
    public OperationHistory createHistory(String operationType, String operationName) {
        OperationHistory history = new OperationHistory();
        // The fresh UUID and the start time set here drive later lookups, the newest-first
        // ordering and the duration. The record is added, the set is trimmed, and then the file is
        // rewritten.
        history.setId(UUID.randomUUID().toString());
        history.setOperationType(operationType);
        history.setOperationName(operationName);
        history.setStartTime(new Date());
        history.setStatus("pending");

        historyStore.put(history.getId(), history);
        cleanupOldHistory();
        saveHistory();

        logger.info("创建操作历史记录: {} - {}", history.getId(), operationName);
        return history;
    }

    /**
     * 更新操作记录
     */
    public void updateHistory(String id, String status, int progress, String message) {
        OperationHistory history = historyStore.get(id);
        if (history != null) {
            history.setStatus(status);
            history.setProgress(progress);
            history.setMessage(message);

            // Only the terminal statuses stamp an end time. The duration is end minus start in
            // milliseconds, and a later terminal update overwrites both.
            if ("completed".equals(status) || "failed".equals(status)) {
                history.setEndTime(new Date());
                history.setDuration(history.getEndTime().getTime() - history.getStartTime().getTime());
            }

            saveHistory();
        }
    }

    /**
     * 设置源文件列表
     */
    public void setSourceFiles(String id, List<String> files) {
        OperationHistory history = historyStore.get(id);
        if (history != null) {
            history.setSourceFiles(files);
            saveHistory();
        }
    }

    /**
     * 设置输出路径
     */
    public void setOutputPath(String id, String path) {
        OperationHistory history = historyStore.get(id);
        if (history != null) {
            history.setOutputPath(path);
            saveHistory();
        }
    }

    /**
     * 设置配置信息
     */
    public void setConfig(String id, Object config) {
        OperationHistory history = historyStore.get(id);
        // The config is stored as a JSON string. If serialization fails, only a warning is logged
        // and the file is not rewritten.
        if (history != null && config != null) {
            try {
                history.setConfig(objectMapper.writeValueAsString(config));
                saveHistory();
            } catch (Exception e) {
                logger.warn("序列化配置失败: {}", e.getMessage());
            }
        }
    }

    /**
     * 设置结果文件
     */
    public void setResultFiles(String id, List<String> files) {
        OperationHistory history = historyStore.get(id);
        if (history != null) {
            history.setResultFiles(files);
            saveHistory();
        }
    }

    /**
     * 设置错误信息
     */
    public void setError(String id, String error) {
        OperationHistory history = historyStore.get(id);
        if (history != null) {
            // Marks the record failed whatever its current status, and stamps the end time and
            // duration the same way a failed update does.
            history.setError(error);
            history.setStatus("failed");
            history.setEndTime(new Date());
            history.setDuration(history.getEndTime().getTime() - history.getStartTime().getTime());
            saveHistory();
        }
    }

    /**
     * 获取操作记录
     */
    public OperationHistory getHistory(String id) {
        return historyStore.get(id);
    }

    /**
     * 获取所有操作记录（按时间倒序）
     */
    public List<OperationHistory> getAllHistory() {
        return historyStore.values().stream()
            .sorted((a, b) -> b.getStartTime().compareTo(a.getStartTime()))
            .collect(Collectors.toList());
    }

    /**
     * 根据操作类型获取记录
     */
    public List<OperationHistory> getHistoryByType(String operationType) {
        return historyStore.values().stream()
            .filter(h -> operationType.equals(h.getOperationType()))
            .sorted((a, b) -> b.getStartTime().compareTo(a.getStartTime()))
            .collect(Collectors.toList());
    }

    /**
     * 获取最近的记录
     */
    public List<OperationHistory> getRecentHistory(int limit) {
        // Takes the first limit records of the newest-first list. A negative limit makes
        // Stream.limit throw IllegalArgumentException.
        return getAllHistory().stream()
            .limit(limit)
            .collect(Collectors.toList());
    }

    /**
     * 删除操作记录
     */
    public boolean deleteHistory(String id) {
        // An unknown id returns false and leaves the file untouched.
        OperationHistory removed = historyStore.remove(id);
        if (removed != null) {
            logger.info("删除操作历史记录: {}", id);
            saveHistory();
            return true;
        }
        return false;
    }

    /**
     * 清空所有历史记录
     */
    public void clearAllHistory() {
        historyStore.clear();
        // The file is rewritten as an empty list, so the clear survives a restart.
        saveHistory();
        logger.info("清空所有操作历史记录");
    }

    /**
     * 获取统计信息
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();

        // 总数
        stats.put("total", historyStore.size());

        // 按类型统计
        Map<String, Long> byType = historyStore.values().stream()
            .collect(Collectors.groupingBy(OperationHistory::getOperationType, Collectors.counting()));
        stats.put("byType", byType);

        // 按状态统计
        Map<String, Long> byStatus = historyStore.values().stream()
            .collect(Collectors.groupingBy(OperationHistory::getStatus, Collectors.counting()));
        stats.put("byStatus", byStatus);

        return stats;
    }

    /**
     * 清理旧记录
     */
    private void cleanupOldHistory() {
        // Removes the oldest surplus records from the end of the newest-first list. With 102
        // records, toRemove is 2, and indexes 101 and 100 are removed.
        if (historyStore.size() > MAX_HISTORY_SIZE) {
            List<OperationHistory> sorted = getAllHistory();
            int toRemove = sorted.size() - MAX_HISTORY_SIZE;
            for (int i = sorted.size() - 1; i >= sorted.size() - toRemove; i--) {
                historyStore.remove(sorted.get(i).getId());
            }
            logger.debug("清理了 {} 条旧历史记录", toRemove);
        }
    }
}
