/*
 * Spring service that picks one AI backend and routes chat calls to it. At startup, init builds
 * the three providers through registerProvider, which keeps only those whose construction
 * succeeds. It then selects the configured provider or falls back in openai, qwen, local order.
 * The chat overloads funnel into chat(AIRequest), which checks the enabled flag and the current
 * provider; when that provider reports itself unavailable, chat tries the other registered ones
 * before giving up. currentProvider is shared mutable state: setProvider replaces it at runtime,
 * and later calls use the new value.
 */
package com.fenvanex.ai.service;

import com.fenvanex.ai.config.AIConfig;
import com.fenvanex.ai.model.AIRequest;
import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.provider.AIProvider;
import com.fenvanex.ai.provider.impl.LocalProvider;
import com.fenvanex.ai.provider.impl.OpenAIProvider;
import com.fenvanex.ai.provider.impl.QwenProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * AI Service Facade Provides unified interface for AI capabilities
 */
@Service
public class AIService {

  private static final Logger logger = LoggerFactory.getLogger(AIService.class);

  private final AIConfig config;
  /**
   * Keyed by the names passed to registerProvider. A provider whose constructor threw is absent,
   * so lookups by that name return null.
   */
  private final Map<String, AIProvider> providers = new HashMap<>();
  /**
   * Stays null when none of the three providers could be built; each chat method checks for that
   * before use.
   */
  private AIProvider currentProvider;

  public AIService(AIConfig config) {
    this.config = config;
  }

  @PostConstruct
  public void init() {
    // Each factory runs inside registerProvider, so an exception from one constructor is logged
    // and the remaining providers still register.
    registerProvider("openai", () -> new OpenAIProvider(config.getOpenai()));
    registerProvider("qwen", () -> new QwenProvider(config.getQwen()));
    registerProvider("local", () -> new LocalProvider(config.getLocal()));

    String providerName = config.getProvider();
    currentProvider = providers.get(providerName);

    // This order applies when the configured name is unknown or its provider failed to build. If
    // all three are missing, currentProvider stays null and chat calls return error responses.
    if (currentProvider == null) {
      logger.warn("Unknown or unavailable provider: {}, falling back to first available provider",
          providerName);
      currentProvider = providers.get("openai");
      if (currentProvider == null) {
        currentProvider = providers.get("qwen");
      }
      if (currentProvider == null) {
        currentProvider = providers.get("local");
      }
    }

    logger.info("AI Service initialized with provider: {}",
        currentProvider != null ? currentProvider.getName() : "none");
  }

  /**
   * Send chat completion request
   */
  public AIResponse chat(AIRequest request) {
    if (!config.isEnabled()) {
      return AIResponse.error("AI service is disabled");
    }

    if (currentProvider == null) {
      return AIResponse.error("No AI provider configured");
    }

    // Availability is checked on every call, so an outage is noticed without a restart. The first
    // successful response from another provider is returned as if the current one had answered.
    if (!currentProvider.isAvailable()) {
      // Try fallback providers
      AIResponse fallbackResponse = tryFallbackProviders(request);
      if (fallbackResponse != null) {
        return fallbackResponse;
      }
      return AIResponse.error("AI provider not available: " + currentProvider.getName());
    }

    return currentProvider.chat(request);
  }

  /**
   * Chat with system prompt and user message
   */
  public AIResponse chat(String systemPrompt, String userMessage) {
    AIRequest request = new AIRequest();
    request.setMessages(new java.util.ArrayList<>());

    // A null or empty system prompt adds no system message, while the user message is always
    // added, so the request holds one or two messages.
    if (systemPrompt != null && !systemPrompt.isEmpty()) {
      request.getMessages().add(new AIRequest.Message("system", systemPrompt));
    }

    request.getMessages().add(new AIRequest.Message("user", userMessage));

    return chat(request);
  }

  /**
   * Chat with image support (only for the OpenAI-compatible provider)
   */
  public AIResponse chatWithImage(String systemPrompt, String userMessage, byte[] imageData, String mimeType) {
    if (!config.isEnabled()) {
      return AIResponse.error("AI service is disabled");
    }

    if (currentProvider == null) {
      return AIResponse.error("No AI provider configured");
    }

    // Only an OpenAIProvider accepts image bytes; unlike chat, there is no availability check or
    // fallback here.
    if (currentProvider instanceof OpenAIProvider) {
      OpenAIProvider provider = (OpenAIProvider) currentProvider;
      return provider.chatWithImage(systemPrompt, userMessage, imageData, mimeType);
    }

    return AIResponse.error("Image recognition not supported for provider: " + currentProvider.getName());
  }

  /**
   * Chat with just a prompt string
   */
  public AIResponse chatWithPrompt(String prompt) {
    AIRequest request = new AIRequest();
    // Sets the prompt field rather than messages, so how it is sent depends on how each provider
    // reads AIRequest.
    request.setPrompt(prompt);
    return chat(request);
  }

  /**
   * Switch to a different provider
   */
  public void setProvider(String providerName) {
    AIProvider provider = providers.get(providerName);
    // An unknown name leaves the current provider unchanged and only logs a warning.
    if (provider != null) {
      this.currentProvider = provider;
      logger.info("Switched to AI provider: {}", providerName);
    } else {
      logger.warn("Unknown provider: {}", providerName);
    }
  }

  /**
   * Get current provider name
   */
  public String getCurrentProvider() {
    return currentProvider != null ? currentProvider.getName() : null;
  }

  /**
   * Check if AI service is available
   */
  public boolean isAvailable() {
    return config.isEnabled() && currentProvider != null && currentProvider.isAvailable();
  }

  /**
   * Get all provider status
   */
  public Map<String, Boolean> getProviderStatus() {
    Map<String, Boolean> status = new HashMap<>();
    for (Map.Entry<String, AIProvider> entry : providers.entrySet()) {
      AIProvider provider = entry.getValue();
      status.put(entry.getKey(), provider != null && provider.isAvailable());
    }
    return status;
  }

  /**
   * Iterates in HashMap order, which is unspecified, so which fallback answers first is not fixed.
   * Returns null when no other provider is available or every one returns an unsuccessful
   * response.
   */
  private AIResponse tryFallbackProviders(AIRequest request) {
    for (Map.Entry<String, AIProvider> entry : providers.entrySet()) {
      AIProvider provider = entry.getValue();
      if (provider == null) {
        continue;
      }
      if (currentProvider != null && entry.getKey().equals(currentProvider.getName())) {
        continue;
      }

      if (provider.isAvailable()) {
        logger.info("Trying fallback provider: {}", entry.getKey());
        AIResponse response = provider.chat(request);
        if (response.isSuccess()) {
          return response;
        }
      }
    }
    return null;
  }

  private void registerProvider(String name, ProviderFactory factory) {
    try {
      AIProvider provider = factory.create();
      providers.put(name, provider);
    } catch (Exception e) {
      logger.warn("Failed to initialize AI provider '{}'", name, e);
    }
  }

  @FunctionalInterface
  private interface ProviderFactory {
    AIProvider create();
  }
}
