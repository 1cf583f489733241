/*
 * Describes one quality problem in a column: its type, the affected rows, a severity label, a
 * description and an optional suggested fix.
 */
package com.fenvanex.ai.model.clean;

import java.util.List;

/**
 * One data quality issue with a suggested fix.
 */
public class DataIssue {
    private String type;
    private String column;
    /**
     * Holds row numbers as Integer objects. The list is stored as given, so the caller still
     * shares it after setting.
     */
    private List<Integer> rows;
    /**
     * Is a label string here, unlike the numeric severity of AnomalyItem.
     */
    private String severity;
    private String description;
    /**
     * Is null when no fix has been set.
     */
    private FixSuggestion fix;

    public DataIssue() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public List<Integer> getRows() {
        return rows;
    }

    public void setRows(List<Integer> rows) {
        this.rows = rows;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FixSuggestion getFix() {
        return fix;
    }

    public void setFix(FixSuggestion fix) {
        this.fix = fix;
    }
}
