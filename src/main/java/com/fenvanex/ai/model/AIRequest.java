/*
 * Carries one chat call to a provider. It holds either a list of role-tagged messages or a single
 * prompt string, plus the sampling settings. The setter stores the caller's list itself, so later
 * changes to that list show up in the request.
 */
package com.fenvanex.ai.model;

import java.util.List;

/**
 * A chat request for an AI provider. A non-empty message list takes precedence over the prompt.
 * A max token value of zero or below means the provider's configured default.
 */
public class AIRequest {
    private List<Message> messages;
    private String prompt;
    /**
     * Starts at zero, which under the class rule means the configured default, so leaving it unset
     * is valid.
     */
    private int maxTokens;
    /**
     * Defaults to 0.7 when the caller does not set it.
     */
    private double temperature = 0.7;

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public int getMaxTokens() {
        return maxTokens;
    }

    public void setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * One chat message; role is "system", "user" or "assistant".
     */
    public static class Message {
        private String role;
        private String content;

        /**
         * Leaves role and content null until the setters fill them.
         */
        public Message() {
        }

        /**
         * Takes the role first and the content second.
         */
        public Message(String role, String content) {
            this.role = role;
            this.content = content;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
