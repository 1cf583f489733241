/*
 * Holds the switches that decide what writeWorkbook adds to a template sheet: formulas, header
 * styling and column widths, and number or date validation.
 */
package com.fenvanex.ai.model.template;

import java.util.List;

/**
 * What a generated template includes. Everything is included by default.
 */
public class TemplateOptions {
    private List<String> columns;
    /**
     * All three flags start true. As a result, fillTemplate's new TemplateOptions() and a null
     * options in generateTemplateFile both include everything.
     */
    private boolean includeFormulas = true;
    private boolean includeFormatting = true;
    /**
     * Turning this off drops the validation rules added to number and date columns.
     */
    private boolean includeValidation = true;

    public TemplateOptions() {
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public boolean isIncludeFormulas() {
        return includeFormulas;
    }

    public void setIncludeFormulas(boolean includeFormulas) {
        this.includeFormulas = includeFormulas;
    }

    public boolean isIncludeFormatting() {
        return includeFormatting;
    }

    public void setIncludeFormatting(boolean includeFormatting) {
        this.includeFormatting = includeFormatting;
    }

    public boolean isIncludeValidation() {
        return includeValidation;
    }

    public void setIncludeValidation(boolean includeValidation) {
        this.includeValidation = includeValidation;
    }
}
