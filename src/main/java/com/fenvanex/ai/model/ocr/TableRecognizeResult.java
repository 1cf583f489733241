/*
 * Carries one table recognized by OCR as a plain bean: the cell text as a list of rows, each a
 * list of column strings, plus separate size, status, message and confidence fields that are only
 * stored and returned.
 */
package com.fenvanex.ai.model.ocr;

import java.util.List;

/**
 * A recognized table: its cells row by row, its size and a status.
 */
public class TableRecognizeResult {
    private String status;
    private String message;
    /**
     * The outer list holds the rows from top to bottom and each inner list holds the cell texts of
     * one row. Nothing here forces the rows to have the same length.
     */
    private List<List<String>> tableData;
    /**
     * rows and columns are set on their own and are never derived from tableData, so whoever fills
     * this result must keep them in step with it.
     */
    private int rows;
    private int columns;
    private double confidence;

    public TableRecognizeResult() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<List<String>> getTableData() {
        return tableData;
    }

    public void setTableData(List<List<String>> tableData) {
        this.tableData = tableData;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }
}
