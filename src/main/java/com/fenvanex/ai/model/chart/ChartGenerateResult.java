/*
 * Pairs a chart configuration, held as a nested map, with a list of insight strings.
 */
package com.fenvanex.ai.model.chart;

import java.util.List;
import java.util.Map;

/**
 * A generated ECharts configuration with insights, as the generate prompts ask for.
 */
public class ChartGenerateResult {
    /**
     * Is a generic map, so any nested structure of options fits without a fixed schema.
     */
    private Map<String, Object> echartsConfig;
    private List<String> insights;

    public ChartGenerateResult() {
    }

    public Map<String, Object> getEchartsConfig() {
        return echartsConfig;
    }

    public void setEchartsConfig(Map<String, Object> echartsConfig) {
        this.echartsConfig = echartsConfig;
    }

    public List<String> getInsights() {
        return insights;
    }

    public void setInsights(List<String> insights) {
        this.insights = insights;
    }
}
