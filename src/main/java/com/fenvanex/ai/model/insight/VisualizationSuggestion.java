/*
 * Suggests one chart: its type and title, the columns it uses, which column goes on each axis, the
 * reason and a description, and a priority.
 */
package com.fenvanex.ai.model.insight;

import java.util.List;

/**
 * A suggested chart for the data.
 */
public class VisualizationSuggestion {
    private String type;
    private String title;
    /**
     * Lists every column used, while xAxis and yAxis each name a single one.
     */
    private List<String> columns;
    private String xAxis;
    private String yAxis;
    private String reason;
    private String description;
    /**
     * Is an int with no range, and which end ranks highest is not fixed here.
     */
    private int priority;

    public VisualizationSuggestion() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    /**
     * Uses a lowercase x in the name, matching the field. JavaBeans tools derive the property name
     * from accessor names, so renaming these methods changes the exposed property.
     */
    public String getxAxis() {
        return xAxis;
    }

    public void setxAxis(String xAxis) {
        this.xAxis = xAxis;
    }

    public String getyAxis() {
        return yAxis;
    }

    public void setyAxis(String yAxis) {
        this.yAxis = yAxis;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
