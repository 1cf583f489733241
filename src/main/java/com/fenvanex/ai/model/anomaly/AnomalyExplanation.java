/*
 * Holds one explained anomaly as four text fields and a confidence value. All of them are set
 * through setters after the no-argument constructor.
 */
package com.fenvanex.ai.model.anomaly;

/**
 * An explanation of one anomaly, with its likely impact and a recommended action.
 */
public class AnomalyExplanation {
    private String anomalyType;
    private String explanation;
    private String recommendation;
    private String impact;
    /**
     * Is a plain double with no range check, and is zero when never set.
     */
    private double confidence;

    /**
     * Starts with every field null or zero.
     */
    public AnomalyExplanation() {
    }

    public String getAnomalyType() {
        return anomalyType;
    }

    public void setAnomalyType(String anomalyType) {
        this.anomalyType = anomalyType;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public String getImpact() {
        return impact;
    }

    public void setImpact(String impact) {
        this.impact = impact;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }
}
