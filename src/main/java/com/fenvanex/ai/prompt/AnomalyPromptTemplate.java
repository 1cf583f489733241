/*
 * Builds the text prompts sent to a language model about anomalies: a system prompt, a prompt
 * explaining one anomaly, and a prompt summarising anomaly counts. Each method picks English when
 * language equals "en" ignoring case, and Chinese for any other value, including null. The
 * templates are filled with String.format or a StringBuilder.
 */
package com.fenvanex.ai.prompt;

import com.fenvanex.ai.detector.AnomalyDetector;

import java.util.Map;

public class AnomalyPromptTemplate {

    public String getSystemPrompt(String language) {
        if ("en".equalsIgnoreCase(language)) {
            return "You are a data quality expert specializing in Excel data analysis. " +
                   "Your task is to explain data anomalies and provide actionable recommendations. " +
                   "Be concise, professional, and focus on practical solutions.";
        }
        // Chinese form of the same instructions, used as the fallback.
        return "你是一位数据质量专家，专注于Excel数据分析。" +
               "你的任务是解释数据异常并提供可操作的建议。" +
               "保持简洁、专业，专注于实际解决方案。";
    }

    public String buildExplainPrompt(String anomalyType, Object value, String column, int row, String language) {
        if ("en".equalsIgnoreCase(language)) {
            // The arguments run type, row, column, value to match the placeholders, which list row
            // before column. The row is printed as given with no offset, and a null value prints
            // as null.
            return String.format(
                "Please explain the following data anomaly:\n" +
                "- Type: %s\n" +
                "- Location: Row %d, Column %s\n" +
                "- Value: %s\n\n" +
                "Provide:\n" +
                "1. A brief explanation of why this is an anomaly\n" +
                "2. Potential impact on data analysis\n" +
                "3. Recommended action to resolve it",
                anomalyType, row, column, value);
        }
        return String.format(
            "请解释以下数据异常：\n" +
            "- 类型：%s\n" +
            "- 位置：第%d行，列%s\n" +
            "- 值：%s\n\n" +
            "请提供：\n" +
            "1. 简要解释为什么这是一个异常\n" +
            "2. 对数据分析的潜在影响\n" +
            "3. 建议的解决措施",
            anomalyType, row, column, value);
    }

    /**
     * Keys of summary are anomaly type codes, which AnomalyDetector turns into display names; a
     * null summary throws NullPointerException.
     */
    public String buildInsightPrompt(int totalRows, int totalColumns, int anomalyCount, 
                                      Map<String, Integer> summary, String language) {
        StringBuilder prompt = new StringBuilder();
        
        if ("en".equalsIgnoreCase(language)) {
            prompt.append("Analyze the following data quality summary and provide insights:\n\n");
            prompt.append(String.format("- Total rows: %d\n", totalRows));
            prompt.append(String.format("- Total columns: %d\n", totalColumns));
            prompt.append(String.format("- Total anomalies found: %d\n\n", anomalyCount));
            prompt.append("Anomaly breakdown:\n");
        } else {
            prompt.append("分析以下数据质量摘要并提供洞察：\n\n");
            prompt.append(String.format("- 总行数：%d\n", totalRows));
            prompt.append(String.format("- 总列数：%d\n", totalColumns));
            prompt.append(String.format("- 发现异常总数：%d\n\n", anomalyCount));
            prompt.append("异常分类：\n");
        }
        
        // Breakdown lines follow the map's iteration order. For example, totalRows 100,
        // totalColumns 5, anomalyCount 3 and a single entry with count 3 give three header lines
        // and one breakdown line ending in ": 3".
        for (Map.Entry<String, Integer> entry : summary.entrySet()) {
            String typeName = AnomalyDetector.getAnomalyTypeName(entry.getKey(), language);
            prompt.append(String.format("- %s: %d\n", typeName, entry.getValue()));
        }
        
        // The language is tested again so that the closing request matches the header chosen
        // above.
        if ("en".equalsIgnoreCase(language)) {
            prompt.append("\nProvide 3-5 key insights about data quality and recommendations.");
        } else {
            prompt.append("\n请提供3-5条关于数据质量的关键洞察和建议。");
        }
        
        return prompt.toString();
    }
}
