/*
 * Sends chat requests to the Qwen text-generation HTTP API with a bearer API key and maps the JSON
 * reply to AIResponse. The constructor builds the config, JSON mapper and HTTP client once, and
 * every call reuses them. The two-argument chat assembles system and user messages and delegates
 * to chat(AIRequest). That method checks that a key is set, builds the input and parameters
 * objects, posts them, and reads the first choice and the usage figures.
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
 * 通义千问(Qwen) AI提供商实现
 */
public class QwenProvider implements AIProvider {
    
    private static final Logger logger = LoggerFactory.getLogger(QwenProvider.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    
    private final AIConfig.QwenConfig config;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    
    public QwenProvider(AIConfig.QwenConfig config) {
        this.config = config;
        this.objectMapper = new ObjectMapper();
        this.httpClient = SafeOkHttpClientFactory.create(config.getTimeout());
    }
    
    @Override
    public String getName() {
        return "qwen";
    }
    
    @Override
    public AIResponse chat(AIRequest request) {
        // This guard only tests that the key has text and makes no network call. A wrong but
        // non-blank key passes here and comes back later as an HTTP error response.
        if (!isAvailable()) {
            return AIResponse.error("Qwen API key not configured");
        }
        
        try {
            // Qwen API格式
            ObjectNode requestBody = objectMapper.createObjectNode();
            requestBody.put("model", config.getModel());
            
            // 构建输入
            ObjectNode inputNode = requestBody.putObject("input");
            // Unlike the local provider, the messages array is always written, so a request with
            // neither messages nor prompt text is sent with an empty array.
            ArrayNode messagesArray = inputNode.putArray("messages");
            
            // 添加消息
            if (request.getMessages() != null && !request.getMessages().isEmpty()) {
                for (AIRequest.Message msg : request.getMessages()) {
                    ObjectNode msgNode = messagesArray.addObject();
                    msgNode.put("role", msg.getRole());
                    msgNode.put("content", msg.getContent());
                }
            } else if (StringUtils.hasText(request.getPrompt())) {
                ObjectNode msgNode = messagesArray.addObject();
                msgNode.put("role", "user");
                msgNode.put("content", request.getPrompt());
            }
            
            // 设置参数
            ObjectNode parametersNode = requestBody.putObject("parameters");
            // A positive request value wins, and zero or a negative value falls back to config;
            // e.g. maxTokens -1 with a configured 1500 sends max_tokens 1500.
            parametersNode.put("max_tokens", request.getMaxTokens() > 0 ? 
                              request.getMaxTokens() : config.getMaxTokens());
            parametersNode.put("temperature", request.getTemperature());
            parametersNode.put("result_format", "message");
            
            String jsonBody = objectMapper.writeValueAsString(requestBody);
            
            // The configured key travels as a bearer Authorization header on every request.
            Request httpRequest = new Request.Builder()
                    .url(config.getBaseUrl() + "/services/aigc/text-generation/generation")
                    .addHeader("Authorization", "Bearer " + config.getApiKey())
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(jsonBody, JSON))
                    .build();
            
            try (Response response = httpClient.newCall(httpRequest).execute()) {
                // The body is read before the status check so the error text can appear in both
                // the log and the returned error.
                String responseBody = response.body().string();
                
                if (!response.isSuccessful()) {
                    logger.error("Qwen API error: {} - {}", response.code(), responseBody);
                    return AIResponse.error("Qwen API error: " + response.code() + " - " + responseBody);
                }
                
                JsonNode jsonResponse = objectMapper.readTree(responseBody);
                JsonNode output = jsonResponse.path("output");
                JsonNode choices = output.path("choices");
                
                // Only the first choice is used. A missing or empty choices array gives the "No
                // response content" error instead of an empty success.
                if (choices.isArray() && choices.size() > 0) {
                    String content = choices.get(0).path("message").path("content").asText();
                    String finishReason = choices.get(0).path("finish_reason").asText();
                    
                    AIResponse aiResponse = AIResponse.success(content);
                    aiResponse.setModel(config.getModel());
                    aiResponse.setFinishReason(finishReason);
                    
                    // 提取token使用情况
                    JsonNode usage = output.path("usage");
                    // Usage is read under output. Missing counters inside it become 0, e.g.
                    // input_tokens 20 and output_tokens 50 give a total of 70.
                    if (!usage.isMissingNode()) {
                        aiResponse.setPromptTokens(usage.path("input_tokens").asInt());
                        aiResponse.setCompletionTokens(usage.path("output_tokens").asInt());
                        aiResponse.setTotalTokens(aiResponse.getPromptTokens() + aiResponse.getCompletionTokens());
                    }
                    
                    return aiResponse;
                }
                
                return AIResponse.error("No response content from Qwen");
            }
            
        } catch (Exception e) {
            // This also covers a reply body that is not valid JSON.
            logger.error("Error calling Qwen API", e);
            return AIResponse.error("Error calling Qwen API: " + e.getMessage());
        }
    }
    
    @Override
    public AIResponse chat(String systemPrompt, String userMessage) {
        // Same assembly as the local provider: a blank system prompt is skipped and userMessage is
        // added unchecked.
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
        // Only checks that a key is present; it says nothing about whether the service can be
        // reached.
        return StringUtils.hasText(config.getApiKey());
    }
    
    @Override
    public int getDefaultMaxTokens() {
        return config.getMaxTokens();
    }
}
