/*
 * Describes one proposed repair: an action name, a readable description, the value to apply and an
 * integer confidence.
 */
package com.fenvanex.ai.model.clean;

/**
 * A suggested fix for a data issue.
 */
public class FixSuggestion {
    private String action;
    private String description;
    /**
     * Is typed as Object, so the replacement can be a number, text or null.
     */
    private Object value;
    /**
     * Has no range check.
     */
    private int confidence;

    public FixSuggestion() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }
}
