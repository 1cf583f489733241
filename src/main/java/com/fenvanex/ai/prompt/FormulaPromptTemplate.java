/*
 * Builds the text sent to a chat model for Excel formula work: a fixed system prompt that asks for
 * a JSON-only reply with formula, explanation, examples, warning and confidence keys, plus a user
 * prompt built from a FormulaRequest or from a single formula. Each method picks English only when
 * the language code equals "en" ignoring case, so any other code, including null, gets the Chinese
 * text. The generate pair is getSystemPrompt with buildGeneratePrompt, and the explain pair is
 * getExplainSystemPrompt with buildExplainPrompt. The class keeps no state beyond its constant
 * strings.
 */
package com.fenvanex.ai.prompt;

import com.fenvanex.ai.model.formula.FormulaRequest;

import org.springframework.stereotype.Component;

/**
 * Formula generation prompt template
 */
@Component
public class FormulaPromptTemplate {

    /**
     * The Chinese and English versions list the same five JSON keys. Any edit to the format should
     * be made in both so replies keep one shape whatever the language; the 85 is only a sample
     * value in the format.
     */
    private static final String SYSTEM_PROMPT_ZH = """
        你是一个Excel公式专家。你的任务是根据用户的描述生成合适的Excel公式。
        
        规则：
        1. 只返回JSON格式的结果，不要其他内容
        2. 公式必须符合Excel语法规范
        3. 如果用户描述不清晰，请在warning字段中说明
        4. 提供简洁明了的解释
        5. 给出具体的使用示例
        
        返回格式（JSON）：
        {
            "formula": "生成的Excel公式",
            "explanation": "公式的详细解释",
            "examples": ["示例1", "示例2"],
            "warning": "使用注意事项（可选）",
            "confidence": 85
        }
        """;

    private static final String SYSTEM_PROMPT_EN = """
        You are an Excel formula expert. Your task is to generate appropriate Excel formulas based on user descriptions.
        
        Rules:
        1. Only return JSON format, no other content
        2. The formula must comply with Excel syntax
        3. If the user description is unclear, explain in the warning field
        4. Provide clear and concise explanations
        5. Give specific usage examples
        
        Return format (JSON):
        {
            "formula": "The generated Excel formula",
            "explanation": "Detailed explanation of the formula",
            "examples": ["Example 1", "Example 2"],
            "warning": "Usage notes (optional)",
            "confidence": 85
        }
        """;

    /**
     * Same JSON keys as the generation prompt, but with fewer rules and a sample confidence of 95.
     */
    private static final String EXPLAIN_PROMPT_ZH = """
        你是一个Excel公式解释专家。请详细解释以下Excel公式的含义和用法。
        
        规则：
        1. 只返回JSON格式的结果
        2. 解释要通俗易懂
        3. 提供使用示例
        
        返回格式（JSON）：
        {
            "formula": "原始公式",
            "explanation": "公式的详细解释",
            "examples": ["示例1", "示例2"],
            "warning": "使用注意事项（可选）",
            "confidence": 95
        }
        """;

    private static final String EXPLAIN_PROMPT_EN = """
        You are an Excel formula explanation expert. Please explain the meaning and usage of the following Excel formula in detail.
        
        Rules:
        1. Only return JSON format
        2. Explain in simple terms
        3. Provide usage examples
        
        Return format (JSON):
        {
            "formula": "Original formula",
            "explanation": "Detailed explanation of the formula",
            "examples": ["Example 1", "Example 2"],
            "warning": "Usage notes (optional)",
            "confidence": 95
        }
        """;

    /**
     * Build formula generation prompt
     * @param request the formula request
     * @return formatted prompt
     */
    public String buildGeneratePrompt(FormulaRequest request) {
        // A null language gives false here, because the call is made on the literal "en", so the
        // prompt falls back to Chinese.
        boolean isEnglish = "en".equalsIgnoreCase(request.getLanguage());
        StringBuilder prompt = new StringBuilder();

        // Only the header line differs by branch. The description line after it is always added,
        // and a null description is written as the text null, because StringBuilder appends null
        // that way; the optional sections below are instead skipped when null or empty.
        if (isEnglish) {
            prompt.append("Please generate an Excel formula based on the following description:\n\n");
        } else {
            prompt.append("请根据以下描述生成Excel公式：\n\n");
        }

        // Add description
        prompt.append(isEnglish ? "Description: " : "描述：").append(request.getDescription()).append("\n");

        // Add column names if available
        if (request.getColumns() != null && !request.getColumns().isEmpty()) {
            // Columns are joined with a comma and a space, so ["Name", "Sales"] becomes "Column
            // names: Name, Sales" on its own line.
            prompt.append(isEnglish ? "\nColumn names: " : "\n列名：").append(String.join(", ", request.getColumns())).append("\n");
        }

        // Add sample data if available
        if (request.getSampleData() != null && !request.getSampleData().isEmpty()) {
            // Sample data goes in as its string form, on the line after its label.
            prompt.append(isEnglish ? "\nSample data:\n" : "\n示例数据：\n").append(request.getSampleData()).append("\n");
        }

        // Add context if available
        if (request.getContext() != null && !request.getContext().isEmpty()) {
            // Each optional section starts with "\n", which leaves a blank line between sections.
            // The prompt ends with a single newline.
            prompt.append(isEnglish ? "\nContext: " : "\n上下文：").append(request.getContext()).append("\n");
        }

        return prompt.toString();
    }

    /**
     * Get system prompt for formula generation
     * @param language the language code
     * @return system prompt
     */
    public String getSystemPrompt(String language) {
        return "en".equalsIgnoreCase(language) ? SYSTEM_PROMPT_EN : SYSTEM_PROMPT_ZH;
    }

    /**
     * Get system prompt for formula explanation
     * @param language the language code
     * @return system prompt
     */
    public String getExplainSystemPrompt(String language) {
        return "en".equalsIgnoreCase(language) ? EXPLAIN_PROMPT_EN : EXPLAIN_PROMPT_ZH;
    }

    /**
     * Build formula explanation prompt
     * @param formula the formula to explain
     * @param language the language code
     * @return formatted prompt
     */
    public String buildExplainPrompt(String formula, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        
        if (isEnglish) {
            // The formula is added as-is after a blank line, and string concatenation turns a null
            // formula into the text null.
            return "Please explain the following Excel formula:\n\n" + formula;
        } else {
            return "请解释以下Excel公式：\n\n" + formula;
        }
    }
}
