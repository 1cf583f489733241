/*
 * Describes one suggested chart: its type and display name, why it was chosen, which columns it
 * uses, an integer confidence and an optional preview configuration.
 */
package com.fenvanex.ai.model.chart;

import java.util.List;

/**
 * One recommended chart type with the columns it uses.
 */
public class ChartRecommendation {
    private String chartType;
    private String chartName;
    private String reason;
    private List<String> columns;
    /**
     * Is an int, unlike the double confidence in the anomaly models, and no range is checked.
     */
    private int confidence;
    /**
     * Is typed as Object, so a preview of any shape can be stored. It is null when no preview is
     * given.
     */
    private Object previewConfig;

    public ChartRecommendation() {
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getChartName() {
        return chartName;
    }

    public void setChartName(String chartName) {
        this.chartName = chartName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public Object getPreviewConfig() {
        return previewConfig;
    }

    public void setPreviewConfig(Object previewConfig) {
        this.previewConfig = previewConfig;
    }
}
