/*
 * Reports the outcome of one provider call. The two factory methods build a success or a failure,
 * and the other fields are filled in afterwards through the setters. Token counts and metadata
 * stay zero or null unless set, so a zero count does not show that the provider used no tokens.
 */
package com.fenvanex.ai.model;

/**
 * The reply of an AI provider. On success content holds the text; on failure errorMessage says
 * why.
 */
public class AIResponse {
    private boolean success;
    private String content;
    private String errorMessage;
    private String model;
    private String finishReason;
    /**
     * Token counts default to zero. totalTokens is stored as given and is not computed from the
     * other two.
     */
    private int promptTokens;
    private int completionTokens;
    private int totalTokens;

    /**
     * Sets only the success flag and the content. The model, finish reason and token counts stay
     * null or zero until the caller sets them.
     */
    public static AIResponse success(String content) {
        AIResponse response = new AIResponse();
        response.setSuccess(true);
        response.setContent(content);
        return response;
    }

    /**
     * Leaves content null on this path, so callers should check isSuccess before they read it.
     */
    public static AIResponse error(String errorMessage) {
        AIResponse response = new AIResponse();
        response.setSuccess(false);
        response.setErrorMessage(errorMessage);
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFinishReason() {
        return finishReason;
    }

    public void setFinishReason(String finishReason) {
        this.finishReason = finishReason;
    }

    public int getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(int promptTokens) {
        this.promptTokens = promptTokens;
    }

    public int getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(int completionTokens) {
        this.completionTokens = completionTokens;
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    public void setTotalTokens(int totalTokens) {
        this.totalTokens = totalTokens;
    }
}
