/*
 * Records one detected sensitive cell: where it is, its original text, the detected type with a
 * confidence, and the masked text to show in its place. The all-field constructor fills every
 * field at once, while the no-argument one leaves them to the setters.
 */
package com.fenvanex.ai.model.sensitive;

/**
 * One cell holding sensitive data. Rows are 1-based.
 */
public class SensitiveCell {
    private int row;
    private String column;
    /**
     * cellAddress is stored beside row and column and is not derived from them, so a caller that
     * sets one must keep the others consistent.
     */
    private String cellAddress;
    private String originalValue;
    private String type;
    /**
     * An int score whose range is not checked here.
     */
    private int confidence;
    private String maskedValue;

    public SensitiveCell() {
    }

    /**
     * The arguments follow the field order: row, column, address, original value, type,
     * confidence, masked value.
     */
    public SensitiveCell(int row, String column, String cellAddress, String originalValue, String type, int confidence, String maskedValue) {
        this.row = row;
        this.column = column;
        this.cellAddress = cellAddress;
        this.originalValue = originalValue;
        this.type = type;
        this.confidence = confidence;
        this.maskedValue = maskedValue;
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

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public String getMaskedValue() {
        return maskedValue;
    }

    public void setMaskedValue(String maskedValue) {
        this.maskedValue = maskedValue;
    }
}
