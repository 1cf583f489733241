/*
 * Turns an already computed InsightReport into text for a chat model and supplies the matching
 * system prompts. There are two pairs: getSystemPrompt with buildInsightPrompt, and
 * getAISystemPrompt with buildAIAnalysisPrompt, where the second asks for deeper business
 * analysis. Neither system prompt asks for JSON; both ask for Markdown. The language code ("en"
 * ignoring case, otherwise Chinese) switches only the system prompt and the first sentence of each
 * user prompt. Section headings such as "Key Findings" and "Trends" are always English. The class
 * keeps no state beyond its constant strings.
 */
package com.fenvanex.ai.prompt;

import com.fenvanex.ai.model.insight.AnomalyDetection;
import com.fenvanex.ai.model.insight.InsightReport;
import com.fenvanex.ai.model.insight.TrendAnalysis;

import org.springframework.stereotype.Component;

/**
 * Insight generation prompt template
 */
@Component
public class InsightPromptTemplate {

    private static final String SYSTEM_PROMPT_ZH = """
        你是一个数据分析专家。你的任务是分析Excel数据并生成深入的数据洞察报告。
        
        规则：
        1. 用通俗易懂的语言解释数据
        2. 突出关键发现和趋势
        3. 提供有价值的业务建议
        4. 用Markdown格式组织内容
        """;

    private static final String SYSTEM_PROMPT_EN = """
        You are a data analysis expert. Your task is to analyze Excel data and generate in-depth data insight reports.
        
        Rules:
        1. Explain data in plain language
        2. Highlight key findings and trends
        3. Provide valuable business recommendations
        4. Organize content using Markdown format
        """;

    private static final String AI_ANALYSIS_SYSTEM_ZH = """
        你是一个资深数据分析师。你的任务是基于数据分析结果，提供深度的业务洞察和建议。
        
        请以专业的角度分析数据，提供：
        1. 数据的关键洞察
        2. 潜在的业务机会
        3. 风险提示
        4. 具体的改进建议
        
        用Markdown格式组织回答。
        """;

    private static final String AI_ANALYSIS_SYSTEM_EN = """
        You are a senior data analyst. Your task is to provide deep business insights and recommendations based on data analysis results.
        
        Please analyze the data from a professional perspective:
        1. Key data insights
        2. Potential business opportunities
        3. Risk warnings
        4. Specific improvement suggestions
        
        Organize your response using Markdown format.
        """;

    /**
     * Get system prompt for insight generation
     * @param language the language code
     * @return system prompt
     */
    public String getSystemPrompt(String language) {
        return "en".equalsIgnoreCase(language) ? SYSTEM_PROMPT_EN : SYSTEM_PROMPT_ZH;
    }

    /**
     * Get system prompt for AI analysis
     * @param language the language code
     * @return system prompt
     */
    public String getAISystemPrompt(String language) {
        return "en".equalsIgnoreCase(language) ? AI_ANALYSIS_SYSTEM_EN : AI_ANALYSIS_SYSTEM_ZH;
    }

    /**
     * Build insight generation prompt
     * @param report the insight report
     * @param language the language code
     * @return formatted prompt
     */
    public String buildInsightPrompt(InsightReport report, String language) {
        // isEnglish affects only the opening sentence below. The headings are fixed English text.
        boolean isEnglish = "en".equalsIgnoreCase(language);
        StringBuilder prompt = new StringBuilder();

        prompt.append(isEnglish ? 
            "Please analyze the following data and provide insights:\n\n" : 
            "请分析以下数据并提供洞察：\n\n"
        );

        // Add key findings
        if (report.getKeyFindings() != null && !report.getKeyFindings().isEmpty()) {
            // This is the first section, so its heading has no leading newline, while the later
            // sections start with "\n". If there are no findings, the next section's "\n" still
            // leaves a blank line after the opening.
            prompt.append("Key Findings:\n");
            for (int i = 0; i < report.getKeyFindings().size(); i++) {
                // Numbering counts from 1, so findings ["A", "B"] become "1. A\n2. B\n".
                prompt.append(i + 1).append(". ").append(report.getKeyFindings().get(i)).append("\n");
            }
        }

        // Add trends
        if (report.getTrends() != null && !report.getTrends().isEmpty()) {
            prompt.append("\nTrends:\n");
            for (TrendAnalysis trend : report.getTrends()) {
                // Lists each trend by name and direction. The AI analysis prompt uses the trend's
                // description instead.
                prompt.append("- ").append(trend.getName())
                      .append(": ").append(trend.getDirection())
                      .append("\n");
            }
        }

        // Add recommendations
        if (report.getRecommendations() != null && !report.getRecommendations().isEmpty()) {
            prompt.append("\nRecommendations:\n");
            for (int i = 0; i < report.getRecommendations().size(); i++) {
                // Recommendations are numbered from 1 again, separate from the findings list.
                prompt.append(i + 1).append(". ").append(report.getRecommendations().get(i)).append("\n");
            }
        }

        // The summary and anomalies are not included in this prompt, only findings, trends and
        // recommendations.
        return prompt.toString();
    }

    /**
     * Build AI analysis prompt
     * @param report the insight report
     * @param language the language code
     * @return formatted prompt
     */
    public String buildAIAnalysisPrompt(InsightReport report, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        StringBuilder prompt = new StringBuilder();

        prompt.append(isEnglish ? 
            "Based on the following data analysis, provide a deep analysis:\n\n" : 
            "基于以下数据分析，提供深度分析：\n\n"
        );

        // Add data summary
        prompt.append("## Data Overview\n");
        // The summary is appended without a null check, so a null summary is written as the text
        // null.
        prompt.append(report.getSummary()).append("\n\n");

        // Add key findings
        if (report.getKeyFindings() != null) {
            // Only a null list skips this section. An empty list still writes the heading followed
            // by a blank line.
            prompt.append("## Key Findings\n");
            for (String finding : report.getKeyFindings()) {
                prompt.append("- ").append(finding).append("\n");
            }
            // The trailing blank line keeps each Markdown section apart from the next "##"
            // heading.
            prompt.append("\n");
        }

        // Add trends
        if (report.getTrends() != null) {
            prompt.append("## Trends\n");
            for (TrendAnalysis trend : report.getTrends()) {
                // Unlike buildInsightPrompt, this uses the trend's description rather than its
                // direction.
                prompt.append("- ").append(trend.getName())
                      .append(": ").append(trend.getDescription())
                      .append("\n");
            }
            prompt.append("\n");
        }

        // Add anomalies
        if (report.getAnomalies() != null && !report.getAnomalies().isEmpty()) {
            // Unlike findings and trends, anomalies are skipped when the list is empty as well as
            // when it is null. Each line reads "- <type> at <location> (severity: <severity>)".
            prompt.append("## Anomalies\n");
            for (AnomalyDetection anomaly : report.getAnomalies()) {
                prompt.append("- ").append(anomaly.getType())
                      .append(" at ").append(anomaly.getLocation())
                      .append(" (severity: ").append(anomaly.getSeverity())
                      .append(")\n");
            }
            prompt.append("\n");
        }

        // When any section was written, the prompt ends with a blank line left by that section.
        return prompt.toString();
    }
}
