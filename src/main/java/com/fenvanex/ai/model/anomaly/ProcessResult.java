/*
 * Outcome of processing anomalies: separate counters for processed, fixed, removed and filled
 * items, the resulting Apache POI workbook, and a message.
 */
package com.fenvanex.ai.model.anomaly;

import org.apache.poi.ss.usermodel.Workbook;

public class ProcessResult {
    /**
     * Each counter starts at zero and is set on its own; nothing here keeps the counters
     * consistent with one another.
     */
    private int processedCount;
    private int fixedCount;
    private int removedCount;
    private int filledCount;
    private Workbook workbook;
    private String message;

    public int getProcessedCount() {
        return processedCount;
    }

    public void setProcessedCount(int processedCount) {
        this.processedCount = processedCount;
    }

    public int getFixedCount() {
        return fixedCount;
    }

    public void setFixedCount(int fixedCount) {
        this.fixedCount = fixedCount;
    }

    public int getRemovedCount() {
        return removedCount;
    }

    public void setRemovedCount(int removedCount) {
        this.removedCount = removedCount;
    }

    public int getFilledCount() {
        return filledCount;
    }

    public void setFilledCount(int filledCount) {
        this.filledCount = filledCount;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /**
     * Stores the given workbook reference itself, so changes made through either reference are
     * seen through both.
     */
    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
