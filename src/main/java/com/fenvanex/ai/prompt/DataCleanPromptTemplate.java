/*
 * Builds the prompts that ask a language model for fix suggestions on spreadsheet data-quality
 * problems. The system prompt asks the model to reply with nothing but a JSON array of suggestion
 * objects. buildAnalysisPrompt turns a DataAnalysisResult into the user message: row and column
 * counts, optional quality scores, then a numbered list of detected issues. Both methods use the
 * same rule as the chat template: case-insensitive "en" means English, and anything else means
 * Chinese.
 */
package com.fenvanex.ai.prompt;

import com.fenvanex.ai.model.clean.DataAnalysisResult;
import com.fenvanex.ai.model.clean.DataIssue;

import org.springframework.stereotype.Component;

@Component
public class DataCleanPromptTemplate {

    /**
     * The JSON keys stay in English in the Chinese version too, so the requested reply has the
     * same shape for either language. Only the placeholder values are translated.
     */
    private static final String SYSTEM_PROMPT_ZH = """
            你是一个数据清洗专家。你的任务是分析Excel数据质量问题并提供修复建议。

            规则：
            1. 只返回JSON数组格式，不要其他内容
            2. 每个建议包含：问题描述、列名、严重程度、修复动作、修复值、说明
            3. 根据问题的严重程度给出置信度

            返回格式（JSON数组）：
            [
                {
                    "issue": "问题描述",
                    "column": "列名",
                    "severity": "high|medium|low",
                    "action": "修复动作",
                    "value": "修复值",
                    "description": "修复说明",
                    "confidence": 85
                }
            ]
            """;

    private static final String SYSTEM_PROMPT_EN = """
            You are a data cleaning expert. Your task is to analyze Excel data quality issues and provide fix suggestions.

            Rules:
            1. Only return JSON array format, no other content
            2. Each suggestion should include: issue description, column, severity, fix action, fix value, explanation
            3. Provide confidence level based on issue severity

            Return format (JSON array):
            [
                {
                    "issue": "Issue description",
                    "column": "Column name",
                    "severity": "high|medium|low",
                    "action": "Fix action",
                    "value": "Fix value",
                    "description": "Fix explanation",
                    "confidence": 85
                }
            ]
            """;

    public String getSystemPrompt(String language) {
        return "en".equalsIgnoreCase(language) ? SYSTEM_PROMPT_EN : SYSTEM_PROMPT_ZH;
    }

    /**
     * result must not be null, because its row and column counts are read without a check. The
     * sections below are added in a fixed order: overview, scores, then issues.
     */
    public String buildAnalysisPrompt(DataAnalysisResult result, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        
        StringBuilder prompt = new StringBuilder();
        prompt.append(isEnglish ? "Please analyze the following data and provide fix suggestions:\n\n" 
            : "请分析以下数据并提供修复建议：\n\n");
        
        prompt.append(isEnglish ? "Data Overview:\n" : "数据概览：\n");
        prompt.append(isEnglish ? "- Total Rows: " : "- 总行数：").append(result.getTotalRows()).append("\n");
        prompt.append(isEnglish ? "- Total Columns: " : "- 总列数：").append(result.getTotalColumns()).append("\n");
        
        // The whole score block is left out when no score is present. Each of the three values is
        // printed as is, with one decimal and a percent sign and no scaling, so 92.46 shows as
        // "92.5%". Because String.format uses the default locale, the decimal separator can differ
        // between machines.
        if (result.getQualityScore() != null) {
            prompt.append(isEnglish ? "\nQuality Score:\n" : "\n质量评分：\n");
            prompt.append(isEnglish ? "- Overall: " : "- 总体：").append(String.format("%.1f", result.getQualityScore().getOverall())).append("%\n");
            prompt.append(isEnglish ? "- Completeness: " : "- 完整性：").append(String.format("%.1f", result.getQualityScore().getCompleteness())).append("%\n");
            prompt.append(isEnglish ? "- Consistency: " : "- 一致性：").append(String.format("%.1f", result.getQualityScore().getConsistency())).append("%\n");
        }
        
        // When the issue list is null or empty, no issues heading is written and the prompt ends
        // after the counts or scores.
        if (result.getIssues() != null && !result.getIssues().isEmpty()) {
            prompt.append(isEnglish ? "\nDetected Issues:\n" : "\n检测到的问题：\n");
            for (int i = 0; i < result.getIssues().size(); i++) {
                DataIssue issue = result.getIssues().get(i);
                // Numbering starts at 1. A second issue "Empty cells" in column Email with
                // severity high becomes "2. Empty cells (Column: Email, Severity: high)". The
                // Chinese text uses full-width brackets and commas instead.
                prompt.append(i + 1).append(". ").append(issue.getDescription())
                    .append(isEnglish ? " (Column: " : "（列：").append(issue.getColumn())
                    .append(isEnglish ? ", Severity: " : "，严重程度：")
                    .append(issue.getSeverity())
                    .append(isEnglish ? ")\n" : "）\n");
            }
        }
        
        // The returned text contains no format instructions of its own. The JSON array format is
        // requested only in the system prompt.
        return prompt.toString();
    }
}
