/*
 * Carries the output of an executed query: the column headers, the returned rows as lists of cell
 * text, the row counts before and after filtering, a summary and an execution time.
 */
package com.fenvanex.ai.model.query;

import java.util.List;

/**
 * Result of an executed query.
 */
public class QueryResult {
    private List<String> columns;
    /**
     * Each inner list is one row, meant to follow the order of columns. The class does not check
     * row lengths.
     */
    private List<List<String>> data;
    private int totalRows;
    /**
     * filteredRows is kept apart from totalRows and from the size of data; none of these is
     * computed here.
     */
    private int filteredRows;
    private String summary;
    private long executionTime;

    public QueryResult() {
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public List<List<String>> getData() {
        return data;
    }

    public void setData(List<List<String>> data) {
        this.data = data;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public int getFilteredRows() {
        return filteredRows;
    }

    public void setFilteredRows(int filteredRows) {
        this.filteredRows = filteredRows;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }
}
