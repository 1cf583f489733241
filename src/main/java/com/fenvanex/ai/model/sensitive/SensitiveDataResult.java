/*
 * Summarizes a sensitive data scan: how many cells were examined and how many were flagged, a map
 * of counts, the per-cell details, a risk level label and advice lines.
 */
package com.fenvanex.ai.model.sensitive;

import java.util.List;
import java.util.Map;

/**
 * Result of sensitive data detection.
 */
public class SensitiveDataResult {
    private int totalCells;
    /**
     * sensitiveCells is set separately from details and summary. Nothing here keeps this count
     * equal to details.size().
     */
    private int sensitiveCells;
    private Map<String, Integer> summary;
    private List<SensitiveCell> details;
    /**
     * Free text; no fixed set of levels is enforced by this class.
     */
    private String riskLevel;
    private List<String> recommendations;

    public SensitiveDataResult() {
    }

    public int getTotalCells() {
        return totalCells;
    }

    public void setTotalCells(int totalCells) {
        this.totalCells = totalCells;
    }

    public int getSensitiveCells() {
        return sensitiveCells;
    }

    public void setSensitiveCells(int sensitiveCells) {
        this.sensitiveCells = sensitiveCells;
    }

    public Map<String, Integer> getSummary() {
        return summary;
    }

    public void setSummary(Map<String, Integer> summary) {
        this.summary = summary;
    }

    public List<SensitiveCell> getDetails() {
        return details;
    }

    public void setDetails(List<SensitiveCell> details) {
        this.details = details;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }

    public List<String> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(List<String> recommendations) {
        this.recommendations = recommendations;
    }
}
