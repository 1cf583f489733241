/*
 * Gathers an insight report on a sheet: a text summary, key findings, trends, anomalies,
 * recommendations and chart suggestions. Each list is set on its own and is null until set, so
 * readers must allow for any of them to be missing.
 */
package com.fenvanex.ai.model.insight;

import java.util.List;

/**
 * Insight report of a sheet.
 */
public class InsightReport {
    private String summary;
    private List<String> keyFindings;
    /**
     * Uses the TrendAnalysis, AnomalyDetection and VisualizationSuggestion types from this same
     * package.
     */
    private List<TrendAnalysis> trends;
    private List<AnomalyDetection> anomalies;
    private List<String> recommendations;
    private List<VisualizationSuggestion> visualizations;

    public InsightReport() {
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<String> getKeyFindings() {
        return keyFindings;
    }

    public void setKeyFindings(List<String> keyFindings) {
        this.keyFindings = keyFindings;
    }

    public List<TrendAnalysis> getTrends() {
        return trends;
    }

    public void setTrends(List<TrendAnalysis> trends) {
        this.trends = trends;
    }

    public List<AnomalyDetection> getAnomalies() {
        return anomalies;
    }

    public void setAnomalies(List<AnomalyDetection> anomalies) {
        this.anomalies = anomalies;
    }

    public List<String> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(List<String> recommendations) {
        this.recommendations = recommendations;
    }

    public List<VisualizationSuggestion> getVisualizations() {
        return visualizations;
    }

    public void setVisualizations(List<VisualizationSuggestion> visualizations) {
        this.visualizations = visualizations;
    }
}
