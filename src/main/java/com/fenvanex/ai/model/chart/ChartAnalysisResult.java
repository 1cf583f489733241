/*
 * Pairs a summary of the analysed data with a list of chart recommendations; both fields are null
 * until their setters are called, and each is stored as given.
 */
package com.fenvanex.ai.model.chart;

import java.util.List;

public class ChartAnalysisResult {
    private DataSummary dataSummary;
    private List<ChartRecommendation> recommendations;

    public DataSummary getDataSummary() {
        return dataSummary;
    }

    public void setDataSummary(DataSummary dataSummary) {
        this.dataSummary = dataSummary;
    }

    public List<ChartRecommendation> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(List<ChartRecommendation> recommendations) {
        this.recommendations = recommendations;
    }
}
