/*
 * Bundles one data quality analysis: the sheet size, one ColumnAnalysis per column, the list of
 * issues found and the overall quality score.
 */
package com.fenvanex.ai.model.clean;

import java.util.List;

/**
 * Result of data quality analysis.
 */
public class DataAnalysisResult {
    private int totalRows;
    private int totalColumns;
    /**
     * Holds one profile per column, but the list size is not tied to totalColumns here.
     */
    private List<ColumnAnalysis> columns;
    /**
     * May hold issues that each carry their own FixSuggestion.
     */
    private List<DataIssue> issues;
    /**
     * Is null until set, so readers should allow for a missing score.
     */
    private DataQualityScore qualityScore;

    public DataAnalysisResult() {
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public int getTotalColumns() {
        return totalColumns;
    }

    public void setTotalColumns(int totalColumns) {
        this.totalColumns = totalColumns;
    }

    public List<ColumnAnalysis> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnAnalysis> columns) {
        this.columns = columns;
    }

    public List<DataIssue> getIssues() {
        return issues;
    }

    public void setIssues(List<DataIssue> issues) {
        this.issues = issues;
    }

    public DataQualityScore getQualityScore() {
        return qualityScore;
    }

    public void setQualityScore(DataQualityScore qualityScore) {
        this.qualityScore = qualityScore;
    }
}
