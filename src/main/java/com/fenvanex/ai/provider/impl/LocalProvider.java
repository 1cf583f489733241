/*
 * Sends chat requests to a locally hosted, Ollama-compatible model server and turns its JSON
 * replies into AIResponse objects. The constructor creates the config, a JSON mapper and an HTTP
 * client from SafeOkHttpClientFactory, which every call reuses. The two-argument chat builds a
 * message list and delegates to chat(AIRequest), which posts to /api/chat and parses content,
 * finish reason and token counts. chat never calls isAvailable, so an unreachable server comes
 * back as an error response.
 */
package com.fenvanex.ai.provider.impl;

import com.fenvanex.ai.config.AIConfig;
import com.fenvanex.ai.model.AIRequest;
import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.provider.AIProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Local LLM提供商实现
 * 支持Ollama等本地部署的LLM模型
 */
public class LocalProvider implements AIProvider {
    
    private static final Logger logger = LoggerFactory.getLogger(LocalProvider.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    
    private final AIConfig.LocalConfig config;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    
    public LocalProvider(AIConfig.LocalConfig config) {
        this.config = config;
        this.objectMapper = new ObjectMapper();
        this.httpClient = SafeOkHttpClientFactory.create(config.getTimeout());
    }
    
    @Override
    public String getName() {
        return "local";
    }
    
    @Override
    public AIResponse chat(AIRequest request) {
        // Failures in serialising, sending or parsing are all caught below, so callers get an
        // error response instead of an exception.
        try {
            // Ollama API格式
            ObjectNode requestBody = objectMapper.createObjectNode();
            requestBody.put("model", config.getModel());
            // With streaming off the reply is a single JSON document, which the single readTree
            // below relies on.
            requestBody.put("stream", false);
            
            // 设置生成参数
            ObjectNode optionsNode = requestBody.putObject("options");
            // A positive request value wins, and zero or a negative value falls back to config;
            // e.g. maxTokens 0 with a configured 2048 sends num_predict 2048.
            optionsNode.put("num_predict", request.getMaxTokens() > 0 ? 
                           request.getMaxTokens() : config.getMaxTokens());
            optionsNode.put("temperature", request.getTemperature());
            
            // 构建消息列表
            if (request.getMessages() != null && !request.getMessages().isEmpty()) {
                // A non-empty message list takes priority and the prompt is ignored. When neither
                // has text, no messages field is written and the request is still sent.
                ArrayNode messagesArray = requestBody.putArray("messages");
                for (AIRequest.Message msg : request.getMessages()) {
                    ObjectNode msgNode = messagesArray.addObject();
                    msgNode.put("role", msg.getRole());
                    msgNode.put("content", msg.getContent());
                }
            } else if (StringUtils.hasText(request.getPrompt())) {
                // 如果没有消息列表，将prompt作为用户消息传入
                ObjectNode msgNode = requestBody.putArray("messages").addObject();
                msgNode.put("role", "user");
                msgNode.put("content", request.getPrompt());
            }
            
            String jsonBody = objectMapper.writeValueAsString(requestBody);
            
            // 发送请求到Ollama API
            Request httpRequest = new Request.Builder()
                    .url(config.getBaseUrl() + "/api/chat")
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(jsonBody, JSON))
                    .build();
            
            try (Response response = httpClient.newCall(httpRequest).execute()) {
                // The body is read before the status check so the server's error text can go into
                // both the log and the error response.
                String responseBody = response.body().string();
                
                if (!response.isSuccessful()) {
                    logger.error("Local LLM API error: {} - {}", response.code(), responseBody);
                    return AIResponse.error("Local LLM API error: " + response.code() + " - " + responseBody);
                }
                
                JsonNode jsonResponse = objectMapper.readTree(responseBody);
                
                // 解析Ollama响应格式
                String content = jsonResponse.path("message").path("content").asText();
                // path() gives a missing node rather than null, so absent fields read as an empty
                // string and trigger the fallback to the top-level response field. If both are
                // empty, a success response with empty content is returned.
                if (!StringUtils.hasText(content)) {
                    // 尝试其他可能的字段
                    content = jsonResponse.path("response").asText();
                }
                
                AIResponse aiResponse = AIResponse.success(content);
                aiResponse.setModel(config.getModel());
                // Defaults to "stop" when done_reason is absent or null.
                aiResponse.setFinishReason(jsonResponse.path("done_reason").asText("stop"));
                
                // 提取token使用情况（如果有）
                JsonNode evalCount = jsonResponse.path("eval_count");
                JsonNode promptEvalCount = jsonResponse.path("prompt_eval_count");
                // Usage is set only when both counters exist; e.g. prompt_eval_count 12 and
                // eval_count 30 give a total of 42.
                if (!evalCount.isMissingNode() && !promptEvalCount.isMissingNode()) {
                    aiResponse.setPromptTokens(promptEvalCount.asInt());
                    aiResponse.setCompletionTokens(evalCount.asInt());
                    aiResponse.setTotalTokens(aiResponse.getPromptTokens() + aiResponse.getCompletionTokens());
                }
                
                return aiResponse;
            }
            
        } catch (Exception e) {
            logger.error("Error calling Local LLM API", e);
            return AIResponse.error("Error calling Local LLM API: " + e.getMessage());
        }
    }
    
    @Override
    public AIResponse chat(String systemPrompt, String userMessage) {
        // A blank system prompt is skipped, and userMessage is added without any text check.
        AIRequest request = new AIRequest();
        List<AIRequest.Message> messages = new ArrayList<>();
        
        if (StringUtils.hasText(systemPrompt)) {
            messages.add(new AIRequest.Message("system", systemPrompt));
        }
        messages.add(new AIRequest.Message("user", userMessage));
        
        request.setMessages(messages);
        return chat(request);
    }
    
    @Override
    public boolean isAvailable() {
        // Each call is a live GET request bounded by the client timeouts. A non-2xx status counts
        // as unavailable, and so does any exception, which is logged only at debug level.
        try {
            Request request = new Request.Builder()
                    .url(config.getBaseUrl() + "/api/tags")
                    .get()
                    .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                return response.isSuccessful();
            }
        } catch (Exception e) {
            logger.debug("Local LLM not available: {}", e.getMessage());
            return false;
        }
    }
    
    @Override
    public int getDefaultMaxTokens() {
        return config.getMaxTokens();
    }
}
