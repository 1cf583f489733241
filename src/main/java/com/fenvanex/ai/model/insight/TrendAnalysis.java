/*
 * Describes one trend with a name, a description, a direction label and a change rate.
 */
package com.fenvanex.ai.model.insight;

/**
 * Trend of one numeric column.
 */
public class TrendAnalysis {
    private String name;
    private String description;
    private String direction;
    /**
     * Is stored as given with no scale or sign rule, so direction and changeRate are not checked
     * against each other.
     */
    private double changeRate;

    public TrendAnalysis() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public double getChangeRate() {
        return changeRate;
    }

    public void setChangeRate(double changeRate) {
        this.changeRate = changeRate;
    }
}
