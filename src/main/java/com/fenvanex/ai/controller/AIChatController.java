/*
 * Exposes HTTP endpoints for chatting with an AI service and for managing an in-memory chat
 * history for each session. Both chat endpoints put a system prompt, chosen by language, ahead of
 * the caller's role/content messages and call aiService.chat once. They then append the caller's
 * own messages to the history for the session id. The streaming endpoint does the same work on a
 * background task and slices the finished answer into 80-character SSE events. History lives in a
 * shared ConcurrentHashMap keyed by session id, each list guarded by its own monitor, and the
 * clear and history endpoints drop or copy those lists.
 */
package com.fenvanex.ai.controller;

import com.fenvanex.ai.model.AIRequest;
import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.prompt.ChatPromptTemplate;
import com.fenvanex.ai.service.AIService;
import com.fenvanex.common.Result;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/v1/ai/chat")
@Tag(name = "AI Chat", description = "AI智能问答接口")
public class AIChatController {

    private static final Logger logger = LoggerFactory.getLogger(AIChatController.class);
    /**
     * Cap on entries kept for each session; for example, 190 stored plus 15 new gives 205, so
     * updateHistory removes the first 5.
     */
    private static final int MAX_SESSION_MESSAGES = 200;
    /**
     * Session count above which updateHistory removes one session other than the one being
     * written.
     */
    private static final int MAX_SESSIONS = 1000;

    private final AIService aiService;
    private final ChatPromptTemplate promptTemplate;
    /**
     * The lists are plain ArrayLists, so every read or write of a list's contents synchronizes on
     * that list.
     */
    private final Map<String, List<Map<String, String>>> sessionHistory = new ConcurrentHashMap<>();

    public AIChatController(AIService aiService, ChatPromptTemplate promptTemplate) {
        this.aiService = aiService;
        this.promptTemplate = promptTemplate;
    }

    /**
     * AI问答接口
     * @param request 请求参数
     * @param language 语言
     * @return 回答结果
     */
    @PostMapping("/chat")
    @Operation(summary = "AI问答", description = "与AI助手进行对话")
    public Result<Map<String, Object>> chat(
            @RequestBody Map<String, Object> request,
            @RequestParam(required = false, defaultValue = "zh") String language) {
        // 解析请求参数
        List<Map<String, String>> messages = (List<Map<String, String>>) request.get("messages");
        // Callers that send no sessionId all share the "default" history.
        String sessionId = (String) request.getOrDefault("sessionId", "default");
        
        logger.info("Chat request from session: {}", sessionId);
        
        // 验证参数
        if (messages == null || messages.isEmpty()) {
            // A missing or empty messages list returns 400 before any prompt is built or the AI is
            // called.
            return Result.error(400, "Messages are required");
        }

        try {
            // 构建系统提示词
            String systemPrompt = promptTemplate.getSystemPrompt(language);
            
            // 构建消息列表
            List<AIRequest.Message> aiMessages = new ArrayList<>();
            // The system prompt comes first, selected by the language parameter, which is "zh"
            // when absent.
            aiMessages.add(new AIRequest.Message("system", systemPrompt));
            
            // 添加历史消息
            for (Map<String, String> msg : messages) {
                String role = msg.get("role");
                String content = msg.get("content");
                // Entries lacking role or content are skipped rather than rejected.
                if (role != null && content != null) {
                    aiMessages.add(new AIRequest.Message(role, content));
                }
            }

            // 创建AI请求
            AIRequest aiRequest = new AIRequest();
            aiRequest.setMessages(aiMessages);

            // 调用AI接口
            AIResponse response = aiService.chat(aiRequest);

            // 准备返回结果
            Map<String, Object> result = new HashMap<>();
            // On failure the error message goes into the same content field, so callers tell the
            // two apart by the success flag.
            result.put("content", response.isSuccess() ? response.getContent() : response.getErrorMessage());
            result.put("success", response.isSuccess());

            // 更新会话历史
            updateHistory(sessionId, messages);

            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error in chat", e);
            // Exceptions from prompt building or the AI call become a 500 whose message includes
            // the exception text.
            return Result.error(500, "Error in chat: " + e.getMessage());
        }
    }

    /**
     * 基于 SSE 的流式聊天，前端可以逐段接收回复内容
     */
    @PostMapping(value = "/chat/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @Operation(summary = "AI问答（SSE流式）", description = "通过SSE流式返回AI回答")
    public SseEmitter chatStream(
            @RequestBody Map<String, Object> request,
            @RequestParam(required = false, defaultValue = "zh") String language) {
        List<Map<String, String>> messages = (List<Map<String, String>>) request.get("messages");
        String sessionId = (String) request.getOrDefault("sessionId", "default");

        logger.info("Chat stream request from session: {}", sessionId);

        // The 60-second timeout covers the whole AI call plus sending every event.
        SseEmitter emitter = new SseEmitter(60_000L);

        if (messages == null || messages.isEmpty()) {
            try {
                Map<String, Object> error = new HashMap<>();
                error.put("success", false);
                error.put("error", "Messages are required");
                // The response is already an event stream, so validation failure is sent as one
                // "error" event and the stream then completes normally.
                emitter.send(SseEmitter.event().name("error").data(error, MediaType.APPLICATION_JSON));
                emitter.complete();
            } catch (Exception e) {
                emitter.completeWithError(e);
            }
            return emitter;
        }

        // Runs on CompletableFuture's default async executor, so the emitter is returned to Spring
        // at once and events arrive as the task sends them.
        CompletableFuture.runAsync(() -> {
            try {
                // 构建系统提示词
                String systemPrompt = promptTemplate.getSystemPrompt(language);

                List<AIRequest.Message> aiMessages = new ArrayList<>();
                aiMessages.add(new AIRequest.Message("system", systemPrompt));
                for (Map<String, String> msg : messages) {
                    String role = msg.get("role");
                    String content = msg.get("content");
                    if (role != null && content != null) {
                        aiMessages.add(new AIRequest.Message(role, content));
                    }
                }

                AIRequest aiRequest = new AIRequest();
                aiRequest.setMessages(aiMessages);

                // The AI call is not streamed: the full answer is fetched first and then sliced.
                AIResponse response = aiService.chat(aiRequest);
                String content = response.isSuccess() ? response.getContent() : response.getErrorMessage();

                // A 170-character answer yields slices [0,80), [80,160) and [160,170), so three
                // "message" events; an empty answer sends no message events, only "done".
                int chunkSize = 80;
                for (int i = 0; i < content.length(); i += chunkSize) {
                    String chunk = content.substring(i, Math.min(content.length(), i + chunkSize));
                    Map<String, Object> data = new HashMap<>();
                    data.put("delta", chunk);
                    data.put("finished", false);
                    emitter.send(SseEmitter.event().name("message").data(data, MediaType.APPLICATION_JSON));
                }

                Map<String, Object> done = new HashMap<>();
                done.put("finished", true);
                done.put("success", response.isSuccess());
                // "done" carries success so the client knows whether the deltas formed an answer
                // or an error message.
                emitter.send(SseEmitter.event().name("done").data(done, MediaType.APPLICATION_JSON));

                // 更新会话历史
                updateHistory(sessionId, messages);

                // History is updated only after every event has been sent without an exception.
                emitter.complete();
            } catch (Exception e) {
                logger.error("Error in chat stream", e);
                try {
                    Map<String, Object> errorBody = new HashMap<>();
                    errorBody.put("success", false);
                    errorBody.put("error", "Error in chat stream: " + e.getMessage());
                    // This error event is a best-effort send: if sending fails, the exception is
                    // ignored, and the finally block still closes the emitter with the original
                    // error.
                    emitter.send(SseEmitter.event().name("error").data(errorBody, MediaType.APPLICATION_JSON));
                } catch (Exception ignored) {
                } finally {
                    emitter.completeWithError(e);
                }
            }
        });

        return emitter;
    }

    /**
     * Appends the messages under the list's lock, keeping the last MAX_SESSION_MESSAGES, and past
     * MAX_SESSIONS drops one other session.
     */
    private void updateHistory(String sessionId, List<Map<String, String>> messages) {
        // computeIfAbsent creates the list atomically, so concurrent first requests for one
        // session share a single list.
        List<Map<String, String>> history = sessionHistory.computeIfAbsent(sessionId, k -> new ArrayList<>());
        synchronized (history) {
            history.addAll(messages);
            if (history.size() > MAX_SESSION_MESSAGES) {
                // Clearing the leading subList removes the oldest entries in place and keeps the
                // newest MAX_SESSION_MESSAGES.
                history.subList(0, history.size() - MAX_SESSION_MESSAGES).clear();
            }
        }
        // Checked outside the list lock. It removes at most one session per call: whichever key
        // the map's iteration yields first, unless that key is the session just written.
        if (sessionHistory.size() > MAX_SESSIONS) {
            String firstKey = sessionHistory.keySet().stream().findFirst().orElse(null);
            if (firstKey != null && !firstKey.equals(sessionId)) {
                sessionHistory.remove(firstKey);
            }
        }
    }

    /**
     * 清除会话历史
     * @param sessionId 会话ID
     * @return 操作结果
     */
    @PostMapping("/clear")
    @Operation(summary = "清除会话历史", description = "清除指定会话的历史记录")
    public Result<Void> clearHistory(
            @RequestParam(required = false, defaultValue = "default") String sessionId) {
        // Removing an unknown id does nothing, and success is returned either way.
        sessionHistory.remove(sessionId);
        return Result.success(null);
    }

    /**
     * 获取会话历史
     * @param sessionId 会话ID
     * @return 历史消息列表
     */
    @GetMapping("/history")
    @Operation(summary = "获取会话历史", description = "获取指定会话的历史记录")
    public Result<List<Map<String, String>>> getHistory(
            @RequestParam(required = false, defaultValue = "default") String sessionId) {
        // An unknown session gets a fresh empty list that is never stored, so locking it guards
        // nothing shared.
        List<Map<String, String>> history = sessionHistory.getOrDefault(sessionId, new ArrayList<>());
        synchronized (history) {
            // The copy is taken under the list's lock, so the caller gets a snapshot that later
            // appends or trims cannot change.
            return Result.success(new ArrayList<>(history));
        }
    }
}
