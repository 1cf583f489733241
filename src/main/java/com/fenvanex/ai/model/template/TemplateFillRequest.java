/*
 * Asks for a library template, named by its id, to be filled with the given rows in the given
 * language.
 */
package com.fenvanex.ai.model.template;

import java.util.List;
import java.util.Map;

/**
 * A request to fill a template with rows keyed by column name. Without rows, sample rows are asked of the AI.
 */
public class TemplateFillRequest {
    private String templateId;
    /**
     * Each map is one row keyed by column name. Keys that match no column are ignored, and a
     * missing key leaves its cell empty.
     */
    private List<Map<String, Object>> data;
    /**
     * Passed to the AI prompts when sample rows have to be requested.
     */
    private String language;

    public TemplateFillRequest() {
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
