/*
 * Describes one extraction target as plain strings: a rule name, the sheet and cell to read, a
 * type and an anchor.
 */
package com.fenvanex.model;

/**
 * 提取规则：从单元格（或图片）按类型提取内容
 */
public class ExtractRule {

    private String name;
    private String sheetName;
    /**
     * Kept as raw text; no cell-reference format is checked here, so a bad reference only shows up
     * where the rule is used.
     */
    private String cell;
    private String type;
    private String anchor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }
}
