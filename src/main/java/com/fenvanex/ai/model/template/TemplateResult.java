/*
 * Returns a generated template together with one sample row and a preview text.
 */
package com.fenvanex.ai.model.template;

import java.util.Map;

/**
 * A generated template, saved in the template library, with sample data and a preview note.
 */
public class TemplateResult {
    private TemplateDefinition template;
    /**
     * Filled only when the AI reply was used; a library fallback leaves it null.
     */
    private Map<String, Object> sampleData;
    /**
     * Taken from the AI reply, or from the library template's description on fallback.
     */
    private String preview;
    /**
     * False when the template came from the library fallback.
     */
    private boolean aiGenerated;

    public TemplateResult() {
    }

    public TemplateDefinition getTemplate() {
        return template;
    }

    public void setTemplate(TemplateDefinition template) {
        this.template = template;
    }

    public Map<String, Object> getSampleData() {
        return sampleData;
    }

    public void setSampleData(Map<String, Object> sampleData) {
        this.sampleData = sampleData;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public boolean isAiGenerated() {
        return aiGenerated;
    }

    public void setAiGenerated(boolean aiGenerated) {
        this.aiGenerated = aiGenerated;
    }
}
