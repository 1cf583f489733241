/*
 * Produces prompts for Excel template work: designing a template from a request, recommending
 * template types for a context, and asking for sample data for a template id. Each method picks
 * English when the language is "en", ignoring case, and Chinese otherwise. For generation the
 * language comes from the request itself. The generation prompt embeds a JSON schema with named
 * fields, including fillable fields, formulas and sample data, so the model's reply follows that
 * shape.
 */
package com.fenvanex.ai.prompt;

import com.fenvanex.ai.model.template.TemplateGenerateRequest;

/**
 * 模板相关Prompt模板
 */
public class TemplatePromptTemplate {

    /**
     * The system prompt asks for JSON only, with practical Excel formulas when formulas are
     * enabled in the request options.
     */
    public String getSystemPrompt(String language) {
        if ("en".equalsIgnoreCase(language)) {
            return "You are an Excel template design expert. Your task is to help users create professional Excel templates based on their descriptions. Return only valid JSON and include practical Excel formulas whenever formulas are enabled.";
        }

        return "你是一位Excel模板设计专家。你的任务是根据用户的描述帮助创建专业的Excel模板。只返回合法JSON，并在启用公式时提供可直接用于Excel的实用公式。";
    }

    /**
     * request must not be null. A null description is appended as "null". Template type and
     * columns are added only when present.
     */
    public String buildGeneratePrompt(TemplateGenerateRequest request) {
        StringBuilder prompt = new StringBuilder();

        if ("en".equalsIgnoreCase(request.getLanguage())) {
            prompt.append("Create an Excel template based on the following description:\n\n");
            prompt.append("Description: ").append(request.getDescription()).append("\n");

            if (request.getTemplateType() != null) {
                prompt.append("Template Type: ").append(request.getTemplateType()).append("\n");
            }

            // The columns line needs both options and their column list. It is written using the
            // list's toString form, so a list of "Item" and "Qty" shows as "[Item, Qty]".
            if (request.getOptions() != null && request.getOptions().getColumns() != null) {
                prompt.append("Suggested Columns: ").append(request.getOptions().getColumns()).append("\n");
            }

            // The three flags are printed as true or false only when options exist. Without
            // options the model gets no formula, formatting or validation setting at all.
            if (request.getOptions() != null) {
                prompt.append("Include Formulas: ").append(request.getOptions().isIncludeFormulas()).append("\n");
                prompt.append("Include Formatting: ").append(request.getOptions().isIncludeFormatting()).append("\n");
                prompt.append("Include Validation: ").append(request.getOptions().isIncludeValidation()).append("\n");
            }

            // The schema is an example reply rather than a formal schema. The pipe-separated
            // values list the allowed choices, such as the six template types.
            prompt.append("\nReturn only one JSON object, no markdown, no explanation. Schema:\n");
            prompt.append("{\n");
            prompt.append("  \"templateName\": \"Template name\",\n");
            prompt.append("  \"templateType\": \"quotation|invoice|attendance|financial|inventory|custom\",\n");
            prompt.append("  \"description\": \"Short usage description\",\n");
            prompt.append("  \"columns\": [\"Column 1\", \"Column 2\"],\n");
            prompt.append("  \"fillableFields\": [{\"name\":\"Column 1\",\"type\":\"string|number|date\",\"required\":true,\"format\":\"\",\"description\":\"Input guidance\"}],\n");
            prompt.append("  \"formulas\": [{\"cell\":\"E2\",\"formula\":\"=C2*D2\",\"description\":\"Amount = Quantity * Unit price\",\"type\":\"calculation\"}],\n");
            prompt.append("  \"sampleData\": {\"Column 1\":\"Sample value\"},\n");
            prompt.append("  \"preview\": \"Brief preview note\"\n");
            prompt.append("}\n");
            // The English close asks for totals only where useful. The Chinese branch below is
            // stricter and requires row-level and total formulas when formulas are enabled.
            prompt.append("Use real business columns and include totals/subtotals formulas where useful.");
        } else {
            prompt.append("根据以下描述创建Excel模板：\n\n");
            prompt.append("描述：").append(request.getDescription()).append("\n");

            if (request.getTemplateType() != null) {
                prompt.append("模板类型：").append(request.getTemplateType()).append("\n");
            }

            if (request.getOptions() != null && request.getOptions().getColumns() != null) {
                prompt.append("建议列：").append(request.getOptions().getColumns()).append("\n");
            }

            if (request.getOptions() != null) {
                prompt.append("包含公式：").append(request.getOptions().isIncludeFormulas()).append("\n");
                prompt.append("包含格式：").append(request.getOptions().isIncludeFormatting()).append("\n");
                prompt.append("包含校验：").append(request.getOptions().isIncludeValidation()).append("\n");
            }

            prompt.append("\n只返回一个JSON对象，不要Markdown，不要解释。结构如下：\n");
            prompt.append("{\n");
            prompt.append("  \"templateName\": \"模板名称\",\n");
            prompt.append("  \"templateType\": \"quotation|invoice|attendance|financial|inventory|custom\",\n");
            prompt.append("  \"description\": \"简短用途说明\",\n");
            prompt.append("  \"columns\": [\"列1\", \"列2\"],\n");
            prompt.append("  \"fillableFields\": [{\"name\":\"列1\",\"type\":\"string|number|date\",\"required\":true,\"format\":\"\",\"description\":\"填写说明\"}],\n");
            prompt.append("  \"formulas\": [{\"cell\":\"E2\",\"formula\":\"=C2*D2\",\"description\":\"金额=数量*单价\",\"type\":\"calculation\"}],\n");
            prompt.append("  \"sampleData\": {\"列1\":\"示例值\"},\n");
            prompt.append("  \"preview\": \"简短预览说明\"\n");
            prompt.append("}\n");
            prompt.append("列名要贴合业务场景；如果启用公式，必须给出行级计算公式和必要的合计公式。");
        }

        return prompt.toString();
    }

    /**
     * context is inserted by plain concatenation, so null becomes "null". The model is asked for
     * two or three template types with reasons, in free text rather than JSON.
     */
    public String buildRecommendPrompt(String context, String language) {
        if ("en".equalsIgnoreCase(language)) {
            return "Based on the following context, recommend suitable Excel templates:\n\n" +
                    "Context: " + context + "\n\n" +
                    "Please recommend 2-3 template types that would be most helpful, with brief explanations of why they are suitable.";
        }

        return "根据以下上下文，推荐合适的Excel模板：\n\n" +
                "上下文：" + context + "\n\n" +
                "请推荐2-3个最合适的模板类型，并简要说明为什么适合。";
    }

    /**
     * Only the template id is sent, with no columns or schema, so the model sees nothing of the
     * template beyond that id.
     */
    public String buildFillPrompt(String templateId, String language) {
        if ("en".equalsIgnoreCase(language)) {
            return "Generate sample data for template: " + templateId + "\n\n" +
                    "Provide realistic sample data that demonstrates how to use this template.";
        }

        return "为模板生成示例数据：" + templateId + "\n\n" +
                "提供真实的示例数据，演示如何使用此模板。";
    }
}
