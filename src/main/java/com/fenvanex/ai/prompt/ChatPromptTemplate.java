/*
 * Supplies the fixed system prompt for an Excel help chat assistant and a prefix for extra context
 * from the user, in English or Chinese. Both methods choose English only when the language
 * argument equals "en" ignoring case. Any other value, including null, gives Chinese. The class
 * holds only constant text, so calls need no order.
 */
package com.fenvanex.ai.prompt;

import org.springframework.stereotype.Component;

@Component
public class ChatPromptTemplate {

    private static final String SYSTEM_PROMPT_ZH = """
            你是Excel工具箱的AI智能助手，专门帮助用户解决Excel相关的问题。

            你的专长包括：
            1. Excel函数和公式的使用（如VLOOKUP、SUMIF、INDEX/MATCH等）
            2. Excel操作技巧（数据筛选、排序、条件格式等）
            3. Excel文件处理（导入导出、格式转换等）
            4. 数据分析和建议
            5. 宏和VBA编程基础

            回答规则：
            1. 用通俗易懂的语言解释
            2. 提供具体的步骤和示例
            3. 如果不确定，说明需要更多信息
            4. 保持友好和专业的语气
            5. 如果问题超出Excel范围，礼貌地引导用户回到Excel相关话题
            """;

    private static final String SYSTEM_PROMPT_EN = """
            You are the AI Assistant for Excel Toolbox, specifically helping users solve Excel-related problems.

            Your expertise includes:
            1. Excel functions and formulas (like VLOOKUP, SUMIF, INDEX/MATCH, etc.)
            2. Excel operation tips (data filtering, sorting, conditional formatting, etc.)
            3. Excel file processing (import/export, format conversion, etc.)
            4. Data analysis and recommendations
            5. Macro and VBA programming basics

            Answer rules:
            1. Explain in plain and easy-to-understand language
            2. Provide specific steps and examples
            3. If unsure, indicate that more information is needed
            4. Maintain a friendly and professional tone
            5. If the question is beyond Excel scope, politely guide the user back to Excel-related topics
            """;

    /**
     * "en" and "EN" select English, but "en-US" or "english" fall through to the Chinese prompt,
     * because the match is exact apart from case.
     */
    public String getSystemPrompt(String language) {
        return "en".equalsIgnoreCase(language) ? SYSTEM_PROMPT_EN : SYSTEM_PROMPT_ZH;
    }

    /**
     * The language rule matches getSystemPrompt, and the context is added unchanged after a
     * one-line heading in the chosen language.
     */
    public String buildContextPrompt(String context, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        if (isEnglish) {
            return "Additional context from the user:\n" + context;
        }
        return "用户提供的额外上下文：\n" + context;
    }
}
