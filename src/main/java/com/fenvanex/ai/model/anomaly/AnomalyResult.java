/*
 * Collects the output of one anomaly pass over a sheet. It holds the sheet size, the flagged cells
 * as AnomalyItem entries, a count per anomaly type, a quality score and text insights. Every field
 * is set on its own, so nothing ties anomalyCount to the list size or to the sum of the summary
 * counts.
 */
package com.fenvanex.ai.model.anomaly;

import java.util.List;
import java.util.Map;

/**
 * Result of anomaly detection: counts, the anomalies found, a summary by type and insights.
 */
public class AnomalyResult {
    private int totalRows;
    private int totalColumns;
    private int anomalyCount;
    /**
     * Maps each anomaly type to its count. For example, items typed A, A and B give A=2 and B=1.
     */
    private Map<String, Integer> summary;
    /**
     * Is null until set, and the list passed in is held as is.
     */
    private List<AnomalyItem> anomalies;
    /**
     * Has no fixed scale here, and the setter stores any double.
     */
    private double dataQualityScore;
    private List<String> insights;

    public AnomalyResult() {
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public int getTotalColumns() {
        return totalColumns;
    }

    public void setTotalColumns(int totalColumns) {
        this.totalColumns = totalColumns;
    }

    public int getAnomalyCount() {
        return anomalyCount;
    }

    public void setAnomalyCount(int anomalyCount) {
        this.anomalyCount = anomalyCount;
    }

    public Map<String, Integer> getSummary() {
        return summary;
    }

    public void setSummary(Map<String, Integer> summary) {
        this.summary = summary;
    }

    public List<AnomalyItem> getAnomalies() {
        return anomalies;
    }

    public void setAnomalies(List<AnomalyItem> anomalies) {
        this.anomalies = anomalies;
    }

    public double getDataQualityScore() {
        return dataQualityScore;
    }

    public void setDataQualityScore(double dataQualityScore) {
        this.dataQualityScore = dataQualityScore;
    }

    public List<String> getInsights() {
        return insights;
    }

    public void setInsights(List<String> insights) {
        this.insights = insights;
    }
}
