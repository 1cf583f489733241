/*
 * Holds four quality measures as doubles: an overall score plus completeness, consistency and
 * validity.
 */
package com.fenvanex.ai.model.clean;

/**
 * Quality scores in percent.
 */
public class DataQualityScore {
    /**
     * Is stored on its own, and nothing here derives it from the other three.
     */
    private double overall;
    /**
     * Is not clamped, so a value outside 0 to 100 is stored as given.
     */
    private double completeness;
    private double consistency;
    private double validity;

    public DataQualityScore() {
    }

    public double getOverall() {
        return overall;
    }

    public void setOverall(double overall) {
        this.overall = overall;
    }

    public double getCompleteness() {
        return completeness;
    }

    public void setCompleteness(double completeness) {
        this.completeness = completeness;
    }

    public double getConsistency() {
        return consistency;
    }

    public void setConsistency(double consistency) {
        this.consistency = consistency;
    }

    public double getValidity() {
        return validity;
    }

    public void setValidity(double validity) {
        this.validity = validity;
    }
}
