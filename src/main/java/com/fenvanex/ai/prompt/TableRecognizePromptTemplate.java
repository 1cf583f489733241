/*
 * Builds the prompt that asks a chat model to review an already recognised table. A fixed
 * Markdown-oriented system prompt is chosen by language, and a user message summarises the table's
 * size, confidence and first rows. Only "en", ignoring case, selects English.
 */
package com.fenvanex.ai.prompt;

import com.fenvanex.ai.model.ocr.TableRecognizeResult;

import org.springframework.stereotype.Component;

/**
 * 表格识别Prompt模板
 */
@Component
public class TableRecognizePromptTemplate {

    private static final String SYSTEM_PROMPT_ZH = """
        你是一个表格数据处理专家。你的任务是分析和增强表格数据。

        规则：
        1. 分析表格数据的结构和特征
        2. 提供数据质量评估
        3. 给出改进建议

        用Markdown格式组织回答。
        """;

    private static final String SYSTEM_PROMPT_EN = """
        You are a table data processing expert. Your task is to analyze and enhance table data.

        Rules:
        1. Analyze the structure and characteristics of table data
        2. Provide data quality assessment
        3. Give improvement suggestions

        Organize your response using Markdown format.
        """;

    public String getSystemPrompt(String language) {
        return "en".equalsIgnoreCase(language) ? SYSTEM_PROMPT_EN : SYSTEM_PROMPT_ZH;
    }

    /**
     * tableData must not be null. Only the opening sentence follows the language. The info labels
     * and row lines below are English in both languages.
     */
    public String buildEnhancePrompt(TableRecognizeResult tableData, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        StringBuilder prompt = new StringBuilder();

        prompt.append(isEnglish ? "Please analyze and enhance the following table data:\n\n"
                : "请分析和增强以下表格数据：\n\n");

        prompt.append("Table Info:\n");
        prompt.append("- Rows: ").append(tableData.getRows()).append("\n");
        prompt.append("- Columns: ").append(tableData.getColumns()).append("\n");
        // The confidence value is printed as is, followed by a percent sign, so it is expected on
        // a 0-100 scale.
        prompt.append("- Confidence: ").append(tableData.getConfidence()).append("%\n\n");

        if (tableData.getTableData() != null && !tableData.getTableData().isEmpty()) {
            prompt.append("Table Data:\n");
            // Caps the listing at 10 rows to keep the prompt short. Rows are numbered from 1, and
            // each row is written using its toString form.
            for (int i = 0; i < Math.min(10, tableData.getTableData().size()); i++) {
                prompt.append("Row ").append(i + 1).append(": ")
                        .append(tableData.getTableData().get(i)).append("\n");
            }
            // For a 25-row table, Rows 1 to 10 are listed and then "... (total 25 rows)" is added.
            // With exactly 10 rows there is no trailer.
            if (tableData.getTableData().size() > 10) {
                prompt.append("... (total ").append(tableData.getTableData().size()).append(" rows)\n");
            }
        }

        return prompt.toString();
    }
}
