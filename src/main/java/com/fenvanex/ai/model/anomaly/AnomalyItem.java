/*
 * Describes one flagged cell: its position, the raw value found there, the anomaly type, a
 * severity and a description. The full constructor sets every field at once, while the empty
 * constructor leaves them for the setters.
 */
package com.fenvanex.ai.model.anomaly;

/**
 * One detected anomaly. Rows are 1-based as in the spreadsheet.
 */
public class AnomalyItem {
    /**
     * Is zero when unset, a value that no valid 1-based row can take.
     */
    private int row;
    private String column;
    /**
     * Is stored separately from row and column, and nothing here keeps the three consistent.
     */
    private String cellAddress;
    /**
     * Is typed as Object so that any kind of cell value can be held.
     */
    private Object originalValue;
    private String type;
    /**
     * Is a double with no range check here.
     */
    private double severity;
    private String description;

    public AnomalyItem() {
    }

    /**
     * Maps each argument to the field of the same name, in declaration order.
     */
    public AnomalyItem(int row, String column, String cellAddress, Object originalValue, String type, double severity, String description) {
        this.row = row;
        this.column = column;
        this.cellAddress = cellAddress;
        this.originalValue = originalValue;
        this.type = type;
        this.severity = severity;
        this.description = description;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getCellAddress() {
        return cellAddress;
    }

    public void setCellAddress(String cellAddress) {
        this.cellAddress = cellAddress;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getSeverity() {
        return severity;
    }

    public void setSeverity(double severity) {
        this.severity = severity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
