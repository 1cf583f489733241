/*
 * Describes an Excel template as data: its identity, type and description, the header columns in
 * order, the fields to fill and the formulas to place. TemplateGenerationService builds these from
 * AI replies, finds them in TemplateLibrary and turns them into .xlsx files.
 */
package com.fenvanex.ai.model.template;

import java.util.List;

/**
 * An Excel template: its columns, fields to fill and formulas.
 */
public class TemplateDefinition {
    /**
     * Left null when toDefinition builds a definition from an AI reply.
     */
    private String id;
    private String name;
    /**
     * The type id that matchTemplates searches for, in lower case, inside recommendation or
     * description text.
     */
    private String type;
    private String description;
    /**
     * The order sets the header cells from left to right. Row maps are looked up by these exact
     * names.
     */
    private List<String> columns;
    private List<FillableField> fillableFields;
    private List<FormulaInfo> formulas;

    public TemplateDefinition() {
    }

    public TemplateDefinition(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public List<FillableField> getFillableFields() {
        return fillableFields;
    }

    public void setFillableFields(List<FillableField> fillableFields) {
        this.fillableFields = fillableFields;
    }

    public List<FormulaInfo> getFormulas() {
        return formulas;
    }

    public void setFormulas(List<FormulaInfo> formulas) {
        this.formulas = formulas;
    }
}
