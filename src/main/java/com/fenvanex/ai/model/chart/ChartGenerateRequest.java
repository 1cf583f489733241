/*
 * Names the chart type and the columns to plot, plus free-form options and an output language, for
 * generating a chart configuration.
 */
package com.fenvanex.ai.model.chart;

import java.util.List;
import java.util.Map;

/**
 * A request to generate an ECharts configuration.
 */
public class ChartGenerateRequest {
    private String chartType;
    private List<String> columns;
    /**
     * Is a loose key-to-value map whose keys are not checked here.
     */
    private Map<String, Object> options;
    /**
     * Is a plain string with no default, so it is null unless set.
     */
    private String language;

    public ChartGenerateRequest() {
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
