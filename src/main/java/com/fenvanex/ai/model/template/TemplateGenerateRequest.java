/*
 * Carries a plain-text description of the template wanted, an optional template type, generation
 * options and a language.
 */
package com.fenvanex.ai.model.template;

/**
 * A request to generate a template from a description.
 */
public class TemplateGenerateRequest {
    /**
     * When no library template has the given type id, this text is searched for template type and
     * name keywords to pick a fallback.
     */
    private String description;
    /**
     * Used when AI generation fails: a library template with this id is taken as the fallback
     * before any keyword matching.
     */
    private String templateType;
    private TemplateOptions options;
    private String language;

    public TemplateGenerateRequest() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public TemplateOptions getOptions() {
        return options;
    }

    public void setOptions(TemplateOptions options) {
        this.options = options;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
