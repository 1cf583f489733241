/*
 * Describes the wanted formula in words, together with the sheet's column names, some sample data
 * as one string, extra context and the reply language.
 */
package com.fenvanex.ai.model.formula;

import java.util.List;

/**
 * A request to generate an Excel formula from a description.
 */
public class FormulaRequest {
    private String description;
    /**
     * Keeps the column names in the order given.
     */
    private List<String> columns;
    /**
     * Is a single string rather than a list of rows, so its layout is left to the caller.
     */
    private String sampleData;
    private String context;
    private String language;

    public FormulaRequest() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public String getSampleData() {
        return sampleData;
    }

    public void setSampleData(String sampleData) {
        this.sampleData = sampleData;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
