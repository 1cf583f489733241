/*
 * Builds the text sent to a chat model for a smart-fill feature: a fixed system prompt that lists
 * the pattern types and fixes the JSON reply shape, plus a user message for either analysing
 * samples or generating more values. Every method chooses English only when the language code is
 * "en", ignoring case. Any other code, including null, gives Chinese. The class keeps no state
 * between calls.
 */
package com.fenvanex.ai.prompt;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 智能填充Prompt模板
 */
@Component
public class SmartFillPromptTemplate {

    /**
     * Chinese system prompt. It names nine pattern types and asks for a single JSON object whose
     * filledData is a flat string array, with a multi-column row joined by tab characters. Keep it
     * in step with SYSTEM_PROMPT_EN so both languages ask for the same reply shape.
     */
    private static final String SYSTEM_PROMPT_ZH = """
        你是一个Excel数据填充专家，擅长识别数据模式并生成符合模式的数据。

        你可以识别以下模式类型：
        - date_sequence: 日期序列（如2024-01-01, 2024-01-02...）
        - number_sequence: 编号序列（如A001, A002...）
        - chinese_name: 中文姓名
        - english_name: 英文姓名
        - number_increment: 数值递增（如10, 20, 30...）
        - custom_pattern: 自定义模式
        - city_name: 城市名称
        - email: 邮箱地址
        - phone: 电话号码

        规则：
        1. 只返回JSON格式的结果，不要其他内容
        2. 分析示例数据的模式类型
        3. 生成符合模式的数据
        4. 提供置信度评分（0-100）
        5. filledData 必须是一维字符串数组；如果示例是一整行多列数据，每条结果用制表符分隔，不要返回二维数组或对象数组

        返回格式（JSON）：
        {
            "patternType": "识别的模式类型",
            "patternDescription": "模式描述",
            "confidence": 85,
            "filledData": ["生成的数据1", "生成的数据2", ...],
            "suggestions": ["建议1", "建议2"]
        }
        """;

    /**
     * English counterpart of SYSTEM_PROMPT_ZH, with the same pattern list, rules and JSON fields.
     */
    private static final String SYSTEM_PROMPT_EN = """
        You are an Excel data filling expert, skilled at identifying data patterns and generating data that matches the patterns.

        You can identify the following pattern types:
        - date_sequence: Date sequence (e.g., 2024-01-01, 2024-01-02...)
        - number_sequence: Number sequence (e.g., A001, A002...)
        - chinese_name: Chinese names
        - english_name: English names
        - number_increment: Number increment (e.g., 10, 20, 30...)
        - custom_pattern: Custom pattern
        - city_name: City names
        - email: Email addresses
        - phone: Phone numbers

        Rules:
        1. Only return JSON format, no other content
        2. Analyze the pattern type of sample data
        3. Generate data matching the pattern
        4. Provide a confidence score (0-100)
        5. filledData must be a one-dimensional string array. If a sample represents a multi-column row, return each generated row as one tab-separated string; do not return nested arrays or object arrays.

        Return format (JSON):
        {
            "patternType": "Identified pattern type",
            "patternDescription": "Pattern description",
            "confidence": 85,
            "filledData": ["Generated data 1", "Generated data 2", ...],
            "suggestions": ["Suggestion 1", "Suggestion 2"]
        }
        """;

    /**
     * "en".equalsIgnoreCase is false for null, so a missing language falls back to the Chinese
     * prompt rather than throwing.
     */
    public String getSystemPrompt(String language) {
        return "en".equalsIgnoreCase(language) ? SYSTEM_PROMPT_EN : SYSTEM_PROMPT_ZH;
    }

    /**
     * Samples are joined with ", ", so ["A001", "A002"] becomes "A001, A002". samples must not be
     * null, because String.join throws NullPointerException on a null list. targetCount is written
     * as given, with no range check.
     */
    public String buildAnalyzePrompt(List<String> samples, String columnName, int targetCount, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        StringBuilder prompt = new StringBuilder();

        if (isEnglish) {
            prompt.append("Please analyze the following sample data and identify the pattern:\n\n");
            prompt.append("Sample data: ").append(String.join(", ", samples)).append("\n");
            // The column-name line is added only for a non-null, non-empty name, so a null name
            // never shows up as the text "null".
            if (columnName != null && !columnName.isEmpty()) {
                prompt.append("Column name: ").append(columnName).append("\n");
            }
            prompt.append("Number of data to generate: ").append(targetCount).append("\n\n");
            // Repeats the flat-array rule in the user message as well as the system prompt. Only
            // the Chinese branch also mentions tab-separating multi-column rows.
            prompt.append("Please return the analysis result in JSON format. filledData must be a one-dimensional string array.");
        } else {
            prompt.append("请分析以下示例数据并识别其模式：\n\n");
            prompt.append("示例数据：").append(String.join(", ", samples)).append("\n");
            if (columnName != null && !columnName.isEmpty()) {
                prompt.append("列名：").append(columnName).append("\n");
            }
            prompt.append("需要生成的数据数量：").append(targetCount).append("\n\n");
            prompt.append("请返回JSON格式的分析结果。filledData 必须是一维字符串数组，多列行数据请用制表符分隔。");
        }

        return prompt.toString();
    }

    /**
     * Unlike buildAnalyzePrompt, this sends a known pattern type and no column name. A null
     * patternType is appended as the text "null".
     */
    public String buildGeneratePrompt(List<String> samples, String patternType, int targetCount, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        StringBuilder prompt = new StringBuilder();

        if (isEnglish) {
            prompt.append("Please generate ").append(targetCount).append(" data items based on the following pattern:\n\n");
            prompt.append("Sample data: ").append(String.join(", ", samples)).append("\n");
            prompt.append("Pattern type: ").append(patternType).append("\n\n");
            prompt.append("Please return JSON format result with generated data in 'filledData' field as a one-dimensional string array.");
        } else {
            prompt.append("请根据以下模式生成").append(targetCount).append("条数据：\n\n");
            prompt.append("示例数据：").append(String.join(", ", samples)).append("\n");
            prompt.append("模式类型：").append(patternType).append("\n\n");
            prompt.append("请返回JSON格式的结果，生成的数据放在'filledData'字段中，且必须是一维字符串数组。");
        }

        return prompt.toString();
    }
}
