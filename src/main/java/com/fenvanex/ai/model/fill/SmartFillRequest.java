/*
 * Asks for more values in a column, given a few samples. It carries the column name, a pattern
 * type, the number of values wanted and a language.
 */
package com.fenvanex.ai.model.fill;

import java.util.List;

/**
 * A smart fill request: sample values and how many values to generate.
 */
public class SmartFillRequest {
    /**
     * Keeps the samples as strings, and the list is held by reference.
     */
    private List<String> samples;
    private String columnName;
    /**
     * Shares its name with a field in SmartFillResult, where that field holds the detected
     * pattern.
     */
    private String patternType;
    /**
     * Is zero when unset, and nothing here rejects a count of zero or below.
     */
    private int targetCount;
    private String language;

    public SmartFillRequest() {
    }

    public List<String> getSamples() {
        return samples;
    }

    public void setSamples(List<String> samples) {
        this.samples = samples;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getPatternType() {
        return patternType;
    }

    public void setPatternType(String patternType) {
        this.patternType = patternType;
    }

    public int getTargetCount() {
        return targetCount;
    }

    public void setTargetCount(int targetCount) {
        this.targetCount = targetCount;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
