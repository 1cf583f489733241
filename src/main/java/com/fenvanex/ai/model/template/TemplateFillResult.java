/*
 * Returns a filled template: its id and name, the row maps that were written, their count and the
 * .xlsx bytes.
 */
package com.fenvanex.ai.model.template;

import java.util.List;
import java.util.Map;

/**
 * A filled template: the rows written and the .xlsx file.
 */
public class TemplateFillResult {
    private String templateId;
    private String templateName;
    /**
     * The rows actually written. When the request brought none, these are the AI sample rows, and
     * the list is empty if that request failed.
     */
    private List<Map<String, Object>> data;
    /**
     * Set by fillTemplate to the size of data.
     */
    private int filledRows;
    /**
     * The complete .xlsx file built by writeWorkbook.
     */
    private byte[] fileContent;

    public TemplateFillResult() {
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    public int getFilledRows() {
        return filledRows;
    }

    public void setFilledRows(int filledRows) {
        this.filledRows = filledRows;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }
}
