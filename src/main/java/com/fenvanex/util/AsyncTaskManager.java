/*
 * Runs submitted Runnables on the excelTaskExecutor, keeping an in-memory TaskRecord per task id
 * and a Future while the task is queued or running. A task reports through updateTaskStatus,
 * completeTask or failTask, which update the record and push the same event through SseUtil. The
 * wrapper in submitTask closes any task that did not finish itself. Once a record is completed,
 * failed or cancelled, later status updates are dropped, and complete or fail calls are ignored
 * after a cancel.
 */
package com.fenvanex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 异步任务管理器：在 excelTaskExecutor 上运行任务，保存任务记录，并通过 SSE 推送进度
 */
@Component
public class AsyncTaskManager {

    private static final Logger logger = LoggerFactory.getLogger(AsyncTaskManager.class);

    /**
     * Entries stay after their task ends, until deleteHistoryRecord or clearFinishedHistory
     * removes them.
     */
    private final Map<String, TaskRecord> records = new ConcurrentHashMap<>();
    /**
     * Holds a Future only while its task is queued or running; the wrapper's finally block and
     * cancelTask remove it.
     */
    private final Map<String, Future<?>> futures = new ConcurrentHashMap<>();

    @Autowired
    @Qualifier("excelTaskExecutor")
    private Executor executor;

    /**
     * 提交任务
     */
    public void submitTask(String taskId, Runnable task) {
        // The record is stored before queueing, so status queries see pending at once; reusing a
        // task id replaces the earlier record.
        TaskRecord record = new TaskRecord(taskId);
        records.put(taskId, record);
        FutureTask<Void> future = new FutureTask<>(() -> {
            try {
                // Only pending is moved to running, so any other status already set is left alone.
                if ("pending".equals(record.getStatus())) {
                    record.setStatus("running");
                }
                task.run();
                // A task that neither completed nor failed itself has still finished
                if (!record.isFinished()) {
                    completeTask(taskId, "任务完成", null);
                }
            } catch (Throwable e) {
                logger.error("Task {} failed", taskId, e);
                if (!record.isFinished()) {
                    failTask(taskId, "任务执行失败", e.getMessage());
                }
            } finally {
                futures.remove(taskId);
            }
        }, null);
        // Registered before execute: if it came after, a task that finished quickly would remove
        // its entry first and leave a stale future behind.
        futures.put(taskId, future);
        executor.execute(future);
    }

    /**
     * An unknown task id still gets the SSE event, while a finished record ignores the update and
     * sends nothing.
     */
    public void updateTaskStatus(String taskId, String status, int progress, String message, String description) {
        TaskRecord record = records.get(taskId);
        if (record != null) {
            if (record.isFinished()) {
                return;
            }
            record.setStatus(status);
            record.setProgress(progress);
            record.setMessage(message);
            // Only a non-empty description is appended to the record's logs.
            if (description != null && !description.isEmpty()) {
                record.getLogs().add(description);
            }
        }
        SseUtil.sendProgress(taskId, progress, message, status, description);
    }

    /**
     * Ignored after a cancel, but any other state, failed included, becomes completed with
     * progress forced to 100. Null message or result become empty only in the SSE event; the
     * record keeps the null.
     */
    public void completeTask(String taskId, String message, Map<String, Object> result) {
        TaskRecord record = records.get(taskId);
        if (record != null && "cancelled".equals(record.getStatus())) {
            return;
        }
        if (record != null) {
            record.setStatus("completed");
            record.setProgress(100);
            record.setMessage(message);
            record.setResult(result);
            record.setEndTime(System.currentTimeMillis());
        }
        SseUtil.sendComplete(taskId, message != null ? message : "", result != null ? result : Collections.emptyMap());
    }

    public void failTask(String taskId, String message, String error) {
        // failTask(id, "x", null) stores and sends error "x"; with both null the error is an empty
        // string. Progress keeps its last value.
        String err = error != null ? error : (message != null ? message : "");
        TaskRecord record = records.get(taskId);
        if (record != null && "cancelled".equals(record.getStatus())) {
            return;
        }
        if (record != null) {
            record.setStatus("failed");
            record.setMessage(message);
            record.setError(err);
            record.setEndTime(System.currentTimeMillis());
        }
        SseUtil.sendError(taskId, message != null ? message : "", err);
    }

    /**
     * 取消任务：中断正在运行的任务并标记为已取消
     */
    public void cancelTask(String taskId) {
        // The record is marked cancelled before the interrupt, so the task's own catch sees a
        // finished record and stays quiet; a task that already finished gets no event and keeps
        // its status.
        Future<?> future = futures.remove(taskId);
        TaskRecord record = records.get(taskId);
        if (record != null && !record.isFinished()) {
            record.setStatus("cancelled");
            record.setMessage("任务已取消");
            record.setEndTime(System.currentTimeMillis());
            SseUtil.sendError(taskId, "任务已取消", "cancelled");
        }
        if (future != null) {
            // cancel(true) interrupts the running thread; code that never checks the interrupt
            // runs to its end, but its later status calls are dropped.
            future.cancel(true);
        }
    }

    /**
     * 任务状态，未知任务为 "idle"
     */
    public String getTaskStatus(String taskId) {
        TaskRecord record = records.get(taskId);
        return record != null ? record.getStatus() : "idle";
    }

    public TaskRecord getTaskRecord(String taskId) {
        return taskId == null ? null : records.get(taskId);
    }

    public boolean isTaskExists(String taskId) {
        // True for a finished task that still has a record, and for a running task whose record
        // was deleted.
        return taskId != null && (records.containsKey(taskId) || futures.containsKey(taskId));
    }

    /**
     * 全部任务记录，最新的在前
     */
    public List<TaskRecord> getAllHistory() {
        List<TaskRecord> list = new ArrayList<>(records.values());
        // Sorted by startTime in milliseconds, newest first.
        list.sort(Comparator.comparingLong(TaskRecord::getStartTime).reversed());
        return list;
    }

    public boolean deleteHistoryRecord(String taskId) {
        return taskId != null && records.remove(taskId) != null;
    }

    /**
     * 清除已结束的任务记录
     */
    public void clearFinishedHistory() {
        // Pending and running records stay; only completed, failed and cancelled ones go.
        records.values().removeIf(TaskRecord::isFinished);
    }

    /**
     * 任务记录
     */
    public static class TaskRecord {
        private final String taskId;
        /**
         * Volatile because the worker thread writes while request threads read. Each field is
         * visible on its own, so a reader may see a new status before the matching message.
         */
        private volatile String status = "pending";
        private volatile int progress;
        private volatile String message;
        private volatile String error;
        private volatile Map<String, Object> result;
        private final long startTime = System.currentTimeMillis();
        private volatile long endTime;
        /**
         * Synchronized because worker threads append while others read; iterating it still needs a
         * lock on the list.
         */
        private final List<String> logs = Collections.synchronizedList(new ArrayList<>());

        public TaskRecord(String taskId) {
            this.taskId = taskId;
        }

        /**
         * These three states are terminal: updateTaskStatus and cancelTask leave such a record
         * unchanged.
         */
        boolean isFinished() {
            return "completed".equals(status) || "failed".equals(status) || "cancelled".equals(status);
        }

        public String getTaskId() {
            return taskId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public Map<String, Object> getResult() {
            return result;
        }

        public void setResult(Map<String, Object> result) {
            this.result = result;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public List<String> getLogs() {
            return logs;
        }
    }
}
