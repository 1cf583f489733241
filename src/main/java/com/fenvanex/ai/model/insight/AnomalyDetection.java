/*
 * Records one anomaly in column terms: its type, where it is, the value found, the value expected
 * and a severity label.
 */
package com.fenvanex.ai.model.insight;

/**
 * An anomaly found in one column.
 */
public class AnomalyDetection {
    private String type;
    /**
     * Is a location string rather than row and column numbers, unlike AnomalyItem.
     */
    private String location;
    private double value;
    /**
     * Defaults to 0.0, so an unset expected value cannot be told apart from a real expected zero.
     */
    private double expectedValue;
    private String severity;

    public AnomalyDetection() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getExpectedValue() {
        return expectedValue;
    }

    public void setExpectedValue(double expectedValue) {
        this.expectedValue = expectedValue;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}
