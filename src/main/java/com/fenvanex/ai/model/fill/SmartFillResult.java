/*
 * Returns a fill pattern as a type and a description, together with an integer confidence, the
 * generated values and extra suggestions.
 */
package com.fenvanex.ai.model.fill;

import java.util.List;

/**
 * The detected fill pattern and the values generated from it.
 */
public class SmartFillResult {
    private String patternType;
    private String patternDescription;
    /**
     * Is an int with no range check.
     */
    private int confidence;
    /**
     * Holds the generated values as strings, and its size is not tied here to the request's
     * targetCount.
     */
    private List<String> filledData;
    /**
     * Is kept apart from filledData, so text here is not part of the filled values.
     */
    private List<String> suggestions;

    public SmartFillResult() {
    }

    public String getPatternType() {
        return patternType;
    }

    public void setPatternType(String patternType) {
        this.patternType = patternType;
    }

    public String getPatternDescription() {
        return patternDescription;
    }

    public void setPatternDescription(String patternDescription) {
        this.patternDescription = patternDescription;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public List<String> getFilledData() {
        return filledData;
    }

    public void setFilledData(List<String> filledData) {
        this.filledData = filledData;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(List<String> suggestions) {
        this.suggestions = suggestions;
    }
}
