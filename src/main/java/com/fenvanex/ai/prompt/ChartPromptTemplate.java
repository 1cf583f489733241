/*
 * Builds the prompt text sent to a language model for chart work, in two stages. The first stage
 * asks for chart-type recommendations from a DataSummary. The second asks for an ECharts option
 * object plus insights, either from loose data or from prepared x-axis and series arrays. Every
 * public method chooses English only when the language argument equals "en" ignoring case, and
 * Chinese for anything else, including null. Each method also has a matching system prompt, and
 * the JSON shape that system prompt demands is repeated in the closing line of the user prompt.
 * The class holds only constant strings, so calls do not depend on each other's order.
 */
package com.fenvanex.ai.prompt;

import com.fenvanex.ai.model.chart.DataSummary;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 图表生成Prompt模板
 */
@Component
public class ChartPromptTemplate {

    /** 图表类型推荐系统提示词 - 中文 */
    private static final String SYSTEM_PROMPT_ZH = """
        你是一个数据可视化专家，擅长分析数据特征并推荐最佳图表类型。
        
        你可以根据以下因素推荐图表：
        - 数据类型（数值、分类、日期）
        - 数据量大小
        - 分析目的（对比、趋势、占比、分布）
        
        支持的图表类型：
        - line: 折线图 - 适合展示趋势变化
        - bar: 柱状图 - 适合分类对比
        - pie: 饼图 - 适合占比分析
        - scatter: 散点图 - 适合相关性分析
        - area: 面积图 - 适合累积趋势
        - radar: 雷达图 - 适合多维对比
        - heatmap: 热力图 - 适合密度分布
        
        规则：
        1. 只返回JSON格式
        2. 推荐最适合的图表类型
        3. 说明推荐理由
        4. 提供置信度评分
        
        返回格式（JSON）：
        {
            "recommendations": [
                {
                    "chartType": "图表类型",
                    "chartName": "图表名称",
                    "reason": "推荐理由",
                    "columns": ["使用的列"],
                    "confidence": 90,
                    "previewConfig": {}
                }
            ]
        }
        """;

    /** 图表类型推荐系统提示词 - English */
    private static final String SYSTEM_PROMPT_EN = """
        You are a data visualization expert, skilled at analyzing data characteristics and recommending the best chart types.
        
        You can recommend charts based on the following factors:
        - Data types (numeric, categorical, date)
        - Data volume
        - Analysis purpose (comparison, trend, proportion, distribution)
        
        Supported chart types:
        - line: Line chart - suitable for trend changes
        - bar: Bar chart - suitable for category comparison
        - pie: Pie chart - suitable for proportion analysis
        - scatter: Scatter plot - suitable for correlation analysis
        - area: Area chart - suitable for cumulative trends
        - radar: Radar chart - suitable for multi-dimensional comparison
        - heatmap: Heatmap - suitable for density distribution
        
        Rules:
        1. Only return JSON format
        2. Recommend the most suitable chart types
        3. Explain the recommendation reason
        4. Provide a confidence score
        
        Return format (JSON):
        {
            "recommendations": [
                {
                    "chartType": "Chart type",
                    "chartName": "Chart name",
                    "reason": "Recommendation reason",
                    "columns": ["Columns to use"],
                    "confidence": 90,
                    "previewConfig": {}
                }
            ]
        }
        """;

    /** ECharts配置生成系统提示词 - 中文 */
    private static final String GENERATE_PROMPT_ZH = """
        你是一个ECharts配置专家，请根据以下信息生成ECharts图表配置。
        
        规则：
        1. 只返回JSON格式的ECharts配置
        2. 配置必须符合ECharts规范
        3. 包含完整的title、tooltip、legend、xAxis、yAxis、series
        4. 样式美观、配色协调
        
        返回格式（JSON）：
        {
            "echartsConfig": { ECharts配置对象 },
            "insights": ["数据洞察1", "数据洞察2"]
        }
        """;

    /** ECharts配置生成系统提示词 - English */
    private static final String GENERATE_PROMPT_EN = """
        You are an ECharts configuration expert, please generate ECharts chart configuration based on the following information.
        
        Rules:
        1. Only return JSON format ECharts configuration
        2. Configuration must comply with ECharts specifications
        3. Include complete title, tooltip, legend, xAxis, yAxis, series
        4. Beautiful style, coordinated colors
        
        Return format (JSON):
        {
            "echartsConfig": { ECharts config object },
            "insights": ["Data insight 1", "Data insight 2"]
        }
        """;

    /**
     * 获取系统提示词
     */
    public String getSystemPrompt(String language) {
        // The constant-first equalsIgnoreCase does not throw on null, so a null language selects
        // Chinese, "EN" selects English, and a value such as "en-US" also falls through to
        // Chinese.
        return "en".equalsIgnoreCase(language) ? SYSTEM_PROMPT_EN : SYSTEM_PROMPT_ZH;
    }

    /**
     * 获取ECharts生成提示词
     */
    public String getGenerateSystemPrompt(String language) {
        // Uses the same language rule; this system prompt pairs with buildGeneratePrompt and
        // buildGeneratePromptWithData, whose closing lines ask for the same echartsConfig and
        // insights keys.
        return "en".equalsIgnoreCase(language) ? GENERATE_PROMPT_EN : GENERATE_PROMPT_ZH;
    }

    /**
     * 构建图表分析Prompt
     */
    public String buildAnalyzePrompt(DataSummary summary, String language) {
        StringBuilder prompt = new StringBuilder();
        // The flag is computed once, so the whole prompt stays in one language even if the caller
        // mixes values across calls.
        boolean isEnglish = "en".equalsIgnoreCase(language);
        
        if (isEnglish) {
            prompt.append("Please analyze the following data and recommend the best chart types:\n\n");
            prompt.append("Data summary:\n");
            // Summary values are appended through String.valueOf, so a null getter prints the text
            // "null". The summary object itself must be non-null, or this line throws
            // NullPointerException.
            prompt.append("- Total rows: ").append(summary.getTotalRows()).append("\n");
            prompt.append("- Total columns: ").append(summary.getTotalColumns()).append("\n");
            // Column types go in as their toString form, so the model sees whatever textual layout
            // that type produces.
            prompt.append("- Column types: ").append(summary.getColumnTypes()).append("\n");
            
            // The statistics line is left out entirely when absent, rather than printed as "null",
            // which keeps the model from reading a missing value as data.
            if (summary.getStatistics() != null) {
                prompt.append("- Statistics: ").append(summary.getStatistics()).append("\n");
            }
            
            // Repeats the JSON-only rule from the system prompt at the end of the user message.
            prompt.append("\nPlease return JSON format with chart recommendations.");
        } else {
            prompt.append("请分析以下数据并推荐最佳图表类型：\n\n");
            prompt.append("数据摘要：\n");
            prompt.append("- 总行数：").append(summary.getTotalRows()).append("\n");
            prompt.append("- 总列数：").append(summary.getTotalColumns()).append("\n");
            // The Chinese branch mirrors the English one field for field, so any added field must
            // be added to both branches.
            prompt.append("- 列类型：").append(summary.getColumnTypes()).append("\n");
            
            if (summary.getStatistics() != null) {
                prompt.append("- 统计信息：").append(summary.getStatistics()).append("\n");
            }
            
            prompt.append("\n请返回JSON格式的图表推荐结果。");
        }
        
        return prompt.toString();
    }

    /**
     * 构建ECharts生成Prompt
     */
    public String buildGeneratePrompt(String chartType, List<String> columns, 
            Map<String, Object> data, String language) {
        StringBuilder prompt = new StringBuilder();
        boolean isEnglish = "en".equalsIgnoreCase(language);
        
        if (isEnglish) {
            prompt.append("Please generate ECharts configuration for the following chart:\n\n");
            prompt.append("Chart type: ").append(chartType).append("\n");
            // A List prints as its toString, for example [month, sales]; a null columns list
            // prints as "null" here rather than failing.
            prompt.append("Columns to use: ").append(columns).append("\n");
            
            // The data line is skipped when the map is null or empty. Otherwise the whole map is
            // written via its toString, for example {month=[Jan, Feb]}, so a large map produces a
            // long prompt.
            if (data != null && !data.isEmpty()) {
                prompt.append("Data: ").append(data).append("\n");
            }
            
            prompt.append("\nPlease return JSON format with echartsConfig and insights.");
        } else {
            prompt.append("请为以下图表生成ECharts配置：\n\n");
            prompt.append("图表类型：").append(chartType).append("\n");
            prompt.append("使用的列：").append(columns).append("\n");
            
            if (data != null && !data.isEmpty()) {
                prompt.append("数据：").append(data).append("\n");
            }
            
            prompt.append("\n请返回JSON格式，包含echartsConfig和insights。");
        }
        
        return prompt.toString();
    }

    /**
     * 构建带真实数据的ECharts生成Prompt
     */
    public String buildGeneratePromptWithData(String chartType, List<String> columns,
            Map<String, Object> chartData, String language) {
        // Unlike buildGeneratePrompt, this method has no null checks. chartData and columns must
        // be non-null, and chartData must hold a "series" entry whenever columns is non-empty.
        StringBuilder prompt = new StringBuilder();
        boolean isEnglish = "en".equalsIgnoreCase(language);
        
        if (isEnglish) {
            prompt.append("Please generate ECharts configuration for the following chart with real data:\n\n");
            prompt.append("Chart type: ").append(chartType).append("\n");
            prompt.append("Columns: ").append(columns).append("\n\n");
            
            prompt.append("=== REAL DATA ===\n");
            // A missing "xAxis" key appends "null" rather than failing, so the model would then
            // receive no categories.
            prompt.append("X-Axis data (categories): ").append(chartData.get("xAxis")).append("\n\n");
            
            prompt.append("Series data (numeric values for each column):\n");
            // This is an unchecked cast; a value of another type is only detected later, when
            // elements are used. If the key is absent, series is null and the size check below
            // throws as soon as columns has an element.
            List<List<Double>> series = (List<List<Double>>) chartData.get("series");
            // Pairs column i with series list i by position. With columns [sales, cost, profit]
            // and two series lists, only sales and cost are printed; series lists beyond the
            // column count are never printed.
            for (int i = 0; i < columns.size(); i++) {
                if (i < series.size()) {
                    prompt.append("  - ").append(columns.get(i)).append(": ")
                          .append(series.get(i)).append("\n");
                }
            }
            
            // The requirements block tells the model where each supplied array belongs in the
            // option object, so the generated chart uses the given numbers instead of invented
            // ones.
            prompt.append("\n=== REQUIREMENTS ===\n");
            prompt.append("1. Use the EXACT data provided above in your ECharts configuration\n");
            prompt.append("2. The xAxis.data should be the X-Axis data provided\n");
            prompt.append("3. The series[0].data should contain the numeric values\n");
            prompt.append("4. Generate a complete, working ECharts option object\n");
            prompt.append("5. Include proper title, tooltip, legend, and axis labels\n");
            
            prompt.append("\nPlease return JSON format with echartsConfig and insights.");
        } else {
            prompt.append("请根据以下真实数据生成ECharts图表配置：\n\n");
            prompt.append("图表类型：").append(chartType).append("\n");
            prompt.append("使用的列：").append(columns).append("\n\n");
            
            prompt.append("=== 实际数据 ===\n");
            prompt.append("X轴数据（分类）：").append(chartData.get("xAxis")).append("\n\n");
            
            prompt.append("系列数据（每列的数值）：\n");
            // Applies the same cast and null rules as the English branch; both branches must keep
            // the "xAxis" and "series" keys in step with whatever builds chartData.
            List<List<Double>> series = (List<List<Double>>) chartData.get("series");
            for (int i = 0; i < columns.size(); i++) {
                // Applies the same index guard as the English loop, so a shorter series list
                // silently drops the trailing columns.
                if (i < series.size()) {
                    prompt.append("  - ").append(columns.get(i)).append(": ")
                          .append(series.get(i)).append("\n");
                }
            }
            
            // Keep these numbered requirements in step with the English list so both languages ask
            // for the same configuration.
            prompt.append("\n=== 要求 ===\n");
            prompt.append("1. 必须使用上面提供的实际数据生成图表\n");
            prompt.append("2. xAxis.data 应该是提供的X轴数据\n");
            prompt.append("3. series[0].data 应该包含数值数据\n");
            prompt.append("4. 生成完整可用的ECharts配置对象\n");
            prompt.append("5. 包含合适的标题、提示框、图例和轴标签\n");
            
            prompt.append("\n请返回JSON格式，包含echartsConfig和insights。");
        }
        
        // Returns a fresh string on each call; nothing is cached between prompts.
        return prompt.toString();
    }
}
