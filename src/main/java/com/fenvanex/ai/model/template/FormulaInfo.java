/*
 * Pairs a formula with the cell it belongs in, plus a description and a type label.
 */
package com.fenvanex.ai.model.template;

/**
 * A formula of a template and the cell it goes in.
 */
public class FormulaInfo {
    /**
     * Must look like "G2", optionally with $ signs, or writeFormulas skips the formula. A cell in
     * row 2 is repeated down every filled data row.
     */
    private String cell;
    /**
     * May start with "=" or not; writeFormulas drops one leading "=" before using it.
     */
    private String formula;
    private String description;
    private String type;

    public FormulaInfo() {
    }

    public FormulaInfo(String cell, String formula, String description) {
        this.cell = cell;
        this.formula = formula;
        this.description = description;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
