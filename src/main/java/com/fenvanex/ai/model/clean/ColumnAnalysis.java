/*
 * Holds the profile of one column: its detected type, how many cells are blank, how many distinct
 * values appear, a few sample values as text, and a loose statistics map.
 */
package com.fenvanex.ai.model.clean;

import java.util.List;
import java.util.Map;

/**
 * Analysis of one column: detected type, blank and unique counts, samples and statistics.
 */
public class ColumnAnalysis {
    private String name;
    private String type;
    /**
     * Is zero when unset, and no check ties it to a row count.
     */
    private int nullCount;
    private int uniqueCount;
    /**
     * Keeps the samples as strings whatever the column type, so numbers appear in their text form.
     */
    private List<String> sampleValues;
    /**
     * Has free-form keys and values, so which statistics appear is not fixed here.
     */
    private Map<String, Object> statistics;

    public ColumnAnalysis() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getNullCount() {
        return nullCount;
    }

    public void setNullCount(int nullCount) {
        this.nullCount = nullCount;
    }

    public int getUniqueCount() {
        return uniqueCount;
    }

    public void setUniqueCount(int uniqueCount) {
        this.uniqueCount = uniqueCount;
    }

    public List<String> getSampleValues() {
        return sampleValues;
    }

    public void setSampleValues(List<String> sampleValues) {
        this.sampleValues = sampleValues;
    }

    public Map<String, Object> getStatistics() {
        return statistics;
    }

    public void setStatistics(Map<String, Object> statistics) {
        this.statistics = statistics;
    }
}
