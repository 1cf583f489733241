/*
 * Keeps one SseEmitter per task id in a static concurrent map, so background work can push JSON
 * events to the client watching that task. createSseEmitter must run first: it registers the
 * emitter and hooks completion, timeout and error callbacks that drop it from the map. Every send
 * method does nothing for an unknown id. sendProgress leaves the stream open, while sendComplete
 * and sendError send one last event and complete the emitter; any failed send removes the mapping,
 * so later sends for that task are dropped.
 */
package com.fenvanex.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.http.MediaType;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE (Server-Sent Events) 工具类
 * 用于管理SSE连接和推送进度消息
 */
public class SseUtil {

    /**
     * The map is shared by all threads. Task ids must be non-null, because ConcurrentHashMap
     * rejects null keys on get, put and remove.
     */
    private static final Map<String, SseEmitter> SSE_EMITTERS = new ConcurrentHashMap<>();
    /**
     * The value is 300000 ms; after that long the onTimeout callback below fires.
     */
    private static final long TIMEOUT = TimeUnit.MINUTES.toMillis(5); // 5分钟超时

    /**
     * 创建 SSE 连接
     * @param taskId 任务ID
     * @return SseEmitter 实例
     */
    public static SseEmitter createSseEmitter(String taskId) {
        SseEmitter emitter = new SseEmitter(TIMEOUT);
        // A second call with the same taskId replaces the earlier emitter in the map without
        // completing it.
        SSE_EMITTERS.put(taskId, emitter);

        // 设置完成回调
        emitter.onCompletion(() -> {
            // The two-argument remove deletes the entry only while it still maps to this emitter,
            // so a callback from a replaced emitter cannot evict its successor.
            SSE_EMITTERS.remove(taskId, emitter);
            System.out.println("SSE连接完成：" + taskId);
        });

        // 设置超时回调
        emitter.onTimeout(() -> {
            SSE_EMITTERS.remove(taskId, emitter);
            System.out.println("SSE连接超时：" + taskId);
        });

        // 设置错误回调
        emitter.onError(e -> {
            SSE_EMITTERS.remove(taskId, emitter);
            System.err.println("SSE连接错误：" + taskId);
            e.printStackTrace();
        });

        return emitter;
    }

    /**
     * 发送进度消息
     * @param taskId 任务ID
     * @param progress 进度百分比 (0-100)
     * @param message 消息内容
     * @param status 任务状态
     * @param log 日志内容（可选）
     */
    public static void sendProgress(String taskId, int progress, String message, String status, String log) {
        SseEmitter emitter = SSE_EMITTERS.get(taskId);
        if (emitter != null) {
            try {
                // ConcurrentHashMap throws on null values, which is why each optional field is
                // added only when non-null. Progress is sent as given, with no clamping to 0-100.
                Map<String, Object> data = new ConcurrentHashMap<>();
                data.put("progress", progress);
                if (message != null) data.put("message", message);
                if (status != null) data.put("status", status);
                if (log != null) data.put("log", log);
                data.put("taskId", taskId);
                data.put("timestamp", System.currentTimeMillis());

                emitter.send(SseEmitter.event()
                        .name("progress")
                        .data(data, MediaType.APPLICATION_JSON));
            } catch (IllegalStateException e) {
                // ResponseBodyEmitter 已完成，静默处理
                SSE_EMITTERS.remove(taskId);
            } catch (Exception e) {
                // The one-argument remove drops whatever emitter is mapped to taskId at this
                // point.
                SSE_EMITTERS.remove(taskId);
                // 不打印ResponseBodyEmitter已完成的错误，避免日志污染
                if (e.getMessage() == null || !(e.getMessage().contains("ResponseBodyEmitter has already completed"))) {
                    System.err.println("SSE发送失败：" + taskId + "，错误：" + e.getMessage());
                }
            }
        }
    }

    /**
     * 发送完成消息
     * @param taskId 任务ID
     * @param message 完成消息
     * @param result 结果数据
     */
    public static void sendComplete(String taskId, String message, Map<String, Object> result) {
        SseEmitter emitter = SSE_EMITTERS.get(taskId);
        if (emitter != null) {
            try {
                Map<String, Object> data = new ConcurrentHashMap<>();
                data.put("status", "completed");
                // Progress is fixed at 100, whatever value was last sent.
                data.put("progress", 100);
                if (message != null) data.put("message", message);
                if (result != null) data.put("result", result);
                data.put("taskId", taskId);
                data.put("timestamp", System.currentTimeMillis());

                // complete() follows the send so the client receives this event before the stream
                // ends. The onCompletion callback then removes the map entry.
                emitter.send(SseEmitter.event()
                        .name("complete")
                        .data(data, MediaType.APPLICATION_JSON));

                // 完成后关闭连接
                emitter.complete();
            } catch (IllegalStateException e) {
                // ResponseBodyEmitter 已完成，静默处理
                SSE_EMITTERS.remove(taskId);
            } catch (Exception e) {
                SSE_EMITTERS.remove(taskId);
                if (e.getMessage() == null || !(e.getMessage().contains("ResponseBodyEmitter has already completed"))) {
                    System.err.println("SSE发送完成消息失败：" + taskId + "，错误：" + e.getMessage());
                }
            }
        }
    }

    /**
     * 发送错误消息
     * @param taskId 任务ID
     * @param message 错误消息
     * @param error 错误详情
     */
    public static void sendError(String taskId, String message, String error) {
        SseEmitter emitter = SSE_EMITTERS.get(taskId);
        System.out.println("[SSE] sendError called for taskId: " + taskId + ", emitter exists: " + (emitter != null));

        if (emitter != null) {
            try {
                Map<String, Object> data = new ConcurrentHashMap<>();
                // Failure events carry status failed and no progress field.
                data.put("status", "failed");
                if (message != null) data.put("message", message);
                if (error != null) data.put("error", error);
                data.put("taskId", taskId);
                data.put("timestamp", System.currentTimeMillis());

                System.out.println("[SSE] Sending taskError event for: " + taskId + ", error: " + error);
                emitter.send(SseEmitter.event()
                        .name("taskError")
                        .data(data, MediaType.APPLICATION_JSON));

                // 错误后关闭连接
                emitter.complete();
                System.out.println("[SSE] taskError event sent and emitter completed for: " + taskId);
            } catch (IllegalStateException e) {
                // ResponseBodyEmitter 已完成，静默处理
                System.out.println("[SSE] IllegalStateException for " + taskId + ": " + e.getMessage());
                SSE_EMITTERS.remove(taskId);
            } catch (Exception e) {
                SSE_EMITTERS.remove(taskId);
                String msg = e.getMessage();
                // An already-completed emitter is only logged. The return just skips the error
                // print below.
                if (msg != null && msg.contains("ResponseBodyEmitter has already completed")) {
                    System.out.println("[SSE] Emitter already completed for: " + taskId);
                    return;
                }
                System.err.println("SSE发送错误消息失败：" + taskId + "，错误：" + (msg != null ? msg : e));
            }
        } else {
            System.out.println("[SSE] No emitter found for taskId: " + taskId + ", cannot send error event");
        }
    }

    /**
     * 移除 SSE 连接
     * @param taskId 任务ID
     */
    public static void removeSseEmitter(String taskId) {
        // The emitter is removed before complete(), so the callback's conditional remove finds
        // nothing left.
        SseEmitter emitter = SSE_EMITTERS.remove(taskId);
        if (emitter != null) {
            emitter.complete();
        }
    }

    /**
     * 获取活跃的SSE连接数
     * @return 连接数量
     */
    public static int getActiveConnectionCount() {
        return SSE_EMITTERS.size();
    }

    /**
     * 清理所有连接
     */
    public static void clearAll() {
        // Each emitter is completed in its own try, so one failure does not stop the rest. The map
        // is emptied only after the loop.
        for (Map.Entry<String, SseEmitter> entry : SSE_EMITTERS.entrySet()) {
            try {
                entry.getValue().complete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SSE_EMITTERS.clear();
    }
}
