/*
 * Sends chat requests to an OpenAI-compatible chat/completions endpoint over OkHttp and turns the
 * JSON reply into an AIResponse. Both chat forms and chatWithImage first check for an API key,
 * build a body with createRequestBody and fill its messages array. They then hand the body to
 * send, which posts it and reads the first choice, the model, the finish reason and the token
 * usage. Every public call catches exceptions and returns an error response instead of throwing.
 * The config, the client and the mapper are set once in the constructor and shared by all calls.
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

import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * OpenAI提供商实现
 * 支持OpenAI兼容的chat/completions接口
 */
public class OpenAIProvider implements AIProvider {

    private static final Logger logger = LoggerFactory.getLogger(OpenAIProvider.class);
    /**
     * Media type of the request body; send also adds an explicit Content-Type header.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final AIConfig.OpenAIConfig config;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    public OpenAIProvider(AIConfig.OpenAIConfig config) {
        this.config = config;
        this.objectMapper = new ObjectMapper();
        // The timeout comes from the provider config, and this one client is reused for every
        // request.
        this.httpClient = SafeOkHttpClientFactory.create(config.getTimeout());
    }

    @Override
    public String getName() {
        return "openai";
    }

    /**
     * Sends one non-streaming chat-completions request and never throws.
     */
    @Override
    public AIResponse chat(AIRequest request) {
        // Without a key, no request is sent and the caller gets an error response.
        if (!isAvailable()) {
            return AIResponse.error("OpenAI API key not configured");
        }

        try {
            // A non-positive max token count in the request falls back to the configured value
            // inside createRequestBody.
            ObjectNode requestBody = createRequestBody(request.getMaxTokens(), request.getTemperature());
            ArrayNode messagesArray = requestBody.putArray("messages");

            // 添加消息，消息列表优先于prompt
            if (request.getMessages() != null && !request.getMessages().isEmpty()) {
                // Roles and contents are copied as given and in order; no role is checked.
                for (AIRequest.Message msg : request.getMessages()) {
                    ObjectNode msgNode = messagesArray.addObject();
                    msgNode.put("role", msg.getRole());
                    msgNode.put("content", msg.getContent());
                }
            } else if (StringUtils.hasText(request.getPrompt())) {
                // Used only when there is no message list. If neither a list nor a prompt is
                // present, the body goes out with an empty messages array.
                ObjectNode msgNode = messagesArray.addObject();
                msgNode.put("role", "user");
                msgNode.put("content", request.getPrompt());
            }

            return send(requestBody);
        } catch (Exception e) {
            // Any failure, including JSON or network errors thrown by send, is logged and turned
            // into an error response.
            logger.error("Error calling OpenAI API", e);
            return AIResponse.error("Error calling OpenAI API: " + e.getMessage());
        }
    }

    @Override
    public AIResponse chat(String systemPrompt, String userMessage) {
        AIRequest request = new AIRequest();
        // A fresh list, so the system message, when there is one, comes before the user message.
        request.setMessages(new java.util.ArrayList<>());
        if (StringUtils.hasText(systemPrompt)) {
            request.getMessages().add(new AIRequest.Message("system", systemPrompt));
        }
        // The user message is always added, even when it is null or blank.
        request.getMessages().add(new AIRequest.Message("user", userMessage));
        return chat(request);
    }

    /**
     * Sends the image as a data URL beside the text in the user message's content.
     */
    public AIResponse chatWithImage(String systemPrompt, String userMessage, byte[] imageData, String mimeType) {
        if (!isAvailable()) {
            return AIResponse.error("OpenAI API key not configured");
        }

        try {
            // A default AIRequest supplies max tokens and temperature, because this method takes
            // no request object.
            AIRequest defaults = new AIRequest();
            ObjectNode requestBody = createRequestBody(defaults.getMaxTokens(), defaults.getTemperature());
            ArrayNode messagesArray = requestBody.putArray("messages");

            if (StringUtils.hasText(systemPrompt)) {
                ObjectNode systemNode = messagesArray.addObject();
                systemNode.put("role", "system");
                systemNode.put("content", systemPrompt);
            }

            ObjectNode userNode = messagesArray.addObject();
            userNode.put("role", "user");
            // Here content is an array of parts, a text part followed by an image part, rather
            // than a plain string.
            ArrayNode contentArray = userNode.putArray("content");
            ObjectNode textPart = contentArray.addObject();
            textPart.put("type", "text");
            textPart.put("text", userMessage);
            ObjectNode imagePart = contentArray.addObject();
            imagePart.put("type", "image_url");
            // Falls back to image/png when no MIME type is given.
            String type = StringUtils.hasText(mimeType) ? mimeType : "image/png";
            // For example, the two bytes 0x01 0x02 with image/png give the URL
            // "data:image/png;base64,AQI=". A null imageData throws inside the try and becomes an
            // error response.
            imagePart.putObject("image_url").put("url",
                    "data:" + type + ";base64," + Base64.getEncoder().encodeToString(imageData));

            return send(requestBody);
        } catch (Exception e) {
            logger.error("Error calling OpenAI API with image", e);
            return AIResponse.error("Error calling OpenAI API: " + e.getMessage());
        }
    }

    @Override
    public boolean isAvailable() {
        // 只检查API Key是否配置
        return StringUtils.hasText(config.getApiKey());
    }

    @Override
    public int getDefaultMaxTokens() {
        return config.getMaxTokens();
    }

    private ObjectNode createRequestBody(int maxTokens, double temperature) {
        ObjectNode requestBody = objectMapper.createObjectNode();
        requestBody.put("model", config.getModel());
        // For example, maxTokens 0 or -1 sends config.getMaxTokens(), while 500 is sent as 500.
        // Temperature is sent as given.
        requestBody.put("max_tokens", maxTokens > 0 ? maxTokens : config.getMaxTokens());
        requestBody.put("temperature", temperature);
        return requestBody;
    }

    private AIResponse send(ObjectNode requestBody) throws Exception {
        String jsonBody = objectMapper.writeValueAsString(requestBody);

        // The URL is baseUrl with "/chat/completions" appended, so a baseUrl ending in "/"
        // produces a double slash.
        Request httpRequest = new Request.Builder()
                .url(config.getBaseUrl() + "/chat/completions")
                .addHeader("Authorization", "Bearer " + config.getApiKey())
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(jsonBody, JSON))
                .build();

        // try-with-resources closes the response, including on the early error returns.
        try (Response response = httpClient.newCall(httpRequest).execute()) {
            // The body is read before the status check so that error replies can include it.
            String responseBody = response.body().string();

            if (!response.isSuccessful()) {
                logger.error("OpenAI API error: {} - {}", response.code(), responseBody);
                // A status outside 2xx returns an error that carries the status code and the raw
                // body.
                return AIResponse.error("OpenAI API error: " + response.code() + " - " + responseBody);
            }

            JsonNode jsonResponse = objectMapper.readTree(responseBody);
            JsonNode choices = jsonResponse.path("choices");
            // A reply without a non-empty choices array is treated as an error.
            if (!choices.isArray() || choices.size() == 0) {
                return AIResponse.error("No response content from OpenAI");
            }

            // Only the first choice is read. A missing content field yields an empty string rather
            // than an error.
            AIResponse aiResponse = AIResponse.success(choices.get(0).path("message").path("content").asText());
            // Falls back to the configured model when the reply omits one.
            aiResponse.setModel(jsonResponse.path("model").asText(config.getModel()));
            aiResponse.setFinishReason(choices.get(0).path("finish_reason").asText());

            // 提取token使用情况
            JsonNode usage = jsonResponse.path("usage");
            // Usage is optional, and any count missing inside it reads as 0.
            if (!usage.isMissingNode()) {
                aiResponse.setPromptTokens(usage.path("prompt_tokens").asInt());
                aiResponse.setCompletionTokens(usage.path("completion_tokens").asInt());
                aiResponse.setTotalTokens(usage.path("total_tokens").asInt());
            }
            return aiResponse;
        }
    }
}
