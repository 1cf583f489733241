/*
 * Describes one field of a template to be filled: its name, a type label, whether it is required,
 * and an optional format and description.
 */
package com.fenvanex.ai.model.template;

/**
 * A field of a template to be filled in; type is e.g. "text", "number" or "date".
 */
public class FillableField {
    /**
     * TemplateGenerationService.addValidation matches this name exactly against a template column,
     * so a name that differs in case or spacing gets no validation.
     */
    private String name;
    /**
     * Read case-insensitively there. Only "number" and "date" add a validation rule; the default
     * "string" set by toDefinition adds none.
     */
    private String type;
    private boolean required;
    private String format;
    private String description;

    public FillableField() {
    }

    public FillableField(String name, String type, boolean required) {
        this.name = name;
        this.type = type;
        this.required = required;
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

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
