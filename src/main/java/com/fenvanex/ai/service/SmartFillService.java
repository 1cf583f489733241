/*
 * Asks the AI service to infer a pattern from sample column values and to produce fill data, then
 * turns its loosely formatted reply into a SmartFillResult. Both public methods build a system
 * prompt and a user prompt from SmartFillPromptTemplate, call AIService.chat, and pass successful
 * content to parseFillResult. That method extracts the JSON, reads each field leniently and fills
 * in defaults. A failed AI call or a caught exception becomes a result with confidence 0 and a
 * localized message. A reply that cannot be parsed gets confidence 50, with the raw text kept as a
 * suggestion.
 */
package com.fenvanex.ai.service;

import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.model.fill.SmartFillResult;
import com.fenvanex.ai.prompt.SmartFillPromptTemplate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 智能填充服务
 */
@Service
public class SmartFillService {

    private static final Logger logger = LoggerFactory.getLogger(SmartFillService.class);
    private final AIService aiService;
    private final SmartFillPromptTemplate promptTemplate;
    private final ObjectMapper objectMapper;

    public SmartFillService(AIService aiService,
                           SmartFillPromptTemplate promptTemplate,
                           ObjectMapper objectMapper) {
        this.aiService = aiService;
        this.promptTemplate = promptTemplate;
        this.objectMapper = objectMapper;
    }

    /**
     * 分析数据模式
     *
     * @param samples 示例数据
     * @param columnName 列名
     * @param targetCount 目标填充数量
     * @param language UI language: zh or en
     * @return 填充结果
     */
    public SmartFillResult analyzePattern(List<String> samples, String columnName, int targetCount, String language) {
        logger.info("Analyzing pattern for {} samples", samples.size());

        try {
            String systemPrompt = promptTemplate.getSystemPrompt(language);
            String userPrompt = promptTemplate.buildAnalyzePrompt(samples, columnName, targetCount, language);

            AIResponse response = aiService.chat(systemPrompt, userPrompt);

            // A failed call returns early with confidence 0; pattern type, filled data and
            // suggestions are left unset.
            if (!response.isSuccess()) {
                logger.error("AI service error: {}", response.getErrorMessage());
                SmartFillResult result = new SmartFillResult();
                result.setConfidence(0);
                result.setPatternDescription(localizeError("AI 分析失败：", "AI analysis failed: ", response.getErrorMessage(), language));
                return result;
            }

            return parseFillResult(response.getContent());

        } catch (Exception e) {
            logger.error("Error analyzing pattern", e);
            SmartFillResult result = new SmartFillResult();
            result.setConfidence(0);
            // Only "en" gets the English prefix; the exception message is appended as it is.
            result.setPatternDescription(localizeError("分析填充模式失败：", "Error: ", e.getMessage(), language));
            return result;
        }
    }

    /**
     * 生成填充数据预览
     *
     * @param samples 示例数据
     * @param patternType 模式类型
     * @param targetCount 目标填充数量
     * @param language UI language: zh or en
     * @return 填充结果
     */
    public SmartFillResult generatePreview(List<String> samples, String patternType, int targetCount, String language) {
        // Follows the same flow as analyzePattern, but uses the generate prompt, which takes the
        // pattern type in place of a column name.
        logger.info("Generating preview for pattern: {}", patternType);

        try {
            String systemPrompt = promptTemplate.getSystemPrompt(language);
            String userPrompt = promptTemplate.buildGeneratePrompt(samples, patternType, targetCount, language);

            AIResponse response = aiService.chat(systemPrompt, userPrompt);

            if (!response.isSuccess()) {
                logger.error("AI service error: {}", response.getErrorMessage());
                SmartFillResult result = new SmartFillResult();
                result.setConfidence(0);
                result.setPatternDescription(localizeError("AI 生成失败：", "AI generation failed: ", response.getErrorMessage(), language));
                return result;
            }

            return parseFillResult(response.getContent());

        } catch (Exception e) {
            logger.error("Error generating preview", e);
            SmartFillResult result = new SmartFillResult();
            result.setConfidence(0);
            result.setPatternDescription(localizeError("生成填充预览失败：", "Error: ", e.getMessage(), language));
            return result;
        }
    }

    /**
     * 解析填充结果
     */
    private SmartFillResult parseFillResult(String content) {
        try {
            // The outermost braces are cut out first, so prose or code fences around the JSON
            // don't break readTree.
            String jsonContent = extractJson(content);
            JsonNode root = objectMapper.readTree(jsonContent);
            SmartFillResult result = new SmartFillResult();

            result.setPatternType(textValue(root, "patternType", "custom_pattern"));
            result.setPatternDescription(textValue(root, "patternDescription", ""));
            // A missing or non-numeric confidence defaults to 50, then is clamped to 0–100: 150
            // becomes 100 and -5 becomes 0.
            result.setConfidence(clampConfidence(root.path("confidence").asInt(50)));
            result.setFilledData(readStringList(root.path("filledData")));
            result.setSuggestions(readStringList(root.path("suggestions")));

            // A description that is present but empty is replaced too, since textValue falls back
            // only for missing or null fields.
            if (result.getPatternDescription() == null || result.getPatternDescription().trim().isEmpty()) {
                result.setPatternDescription("已识别数据规律，并生成可预览的数据。");
            }

            return result;

        } catch (Exception e) {
            // Any parse failure still returns a usable result: confidence 50, no filled data, and
            // up to 160 characters of the raw reply as the only suggestion, so the user sees what
            // came back.
            logger.warn("Failed to parse fill result, returning raw content: {}", e.getMessage());
            SmartFillResult result = new SmartFillResult();
            result.setPatternType("custom_pattern");
            result.setPatternDescription("AI 返回格式不标准，请补充 2-3 行示例后重试。");
            result.setConfidence(50);
            result.setFilledData(new ArrayList<>());
            List<String> suggestions = new ArrayList<>();
            if (content != null && !content.trim().isEmpty()) {
                suggestions.add(trimForDisplay(content, 160));
            }
            result.setSuggestions(suggestions);
            return result;
        }
    }

    /**
     * Missing fields and JSON null give the fallback; any other node, including an object or
     * array, is flattened by nodeToDisplayText, which may return an empty string.
     */
    private String textValue(JsonNode root, String fieldName, String fallback) {
        JsonNode node = root == null ? null : root.path(fieldName);
        if (node == null || node.isMissingNode() || node.isNull()) {
            return fallback;
        }
        return nodeToDisplayText(node);
    }

    /**
     * Accepts an array or a single value: a scalar or object becomes a one-item list. Items that
     * render as empty are dropped.
     */
    private List<String> readStringList(JsonNode node) {
        List<String> values = new ArrayList<>();
        if (node == null || node.isMissingNode() || node.isNull()) {
            return values;
        }

        if (node.isArray()) {
            for (JsonNode item : node) {
                String value = nodeToDisplayText(item);
                if (!value.isEmpty()) {
                    values.add(value);
                }
            }
            return values;
        }

        String value = nodeToDisplayText(node);
        if (!value.isEmpty()) {
            values.add(value);
        }
        return values;
    }

    /**
     * Flattens any JSON node to one line of at most 500 characters, recursively. Arrays are joined
     * with tabs, and objects become key: value pairs joined by " | ". For example,
     * {"a":1,"b":[2,3]} gives "a: 1 | b: 2", a tab, then "3".
     */
    private String nodeToDisplayText(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return "";
        }
        if (node.isTextual() || node.isNumber() || node.isBoolean()) {
            return trimForDisplay(node.asText(), 500);
        }
        if (node.isArray()) {
            List<String> parts = new ArrayList<>();
            for (JsonNode item : node) {
                String value = nodeToDisplayText(item);
                if (!value.isEmpty()) {
                    parts.add(value);
                }
            }
            return trimForDisplay(String.join("\t", parts), 500);
        }
        if (node.isObject()) {
            List<String> parts = new ArrayList<>();
            node.fields().forEachRemaining(entry -> {
                String value = nodeToDisplayText(entry.getValue());
                if (!value.isEmpty()) {
                    parts.add(entry.getKey() + ": " + value);
                }
            });
            return trimForDisplay(String.join(" | ", parts), 500);
        }
        return "";
    }

    private int clampConfidence(int confidence) {
        return Math.max(0, Math.min(100, confidence));
    }

    /**
     * Removes control characters other than CR, LF and tab, then trims. Longer text is cut to
     * maxLength with "..." appended, so the result can reach maxLength + 3 characters.
     */
    private String trimForDisplay(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String cleaned = value.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "").trim();
        if (cleaned.length() <= maxLength) {
            return cleaned;
        }
        return cleaned.substring(0, maxLength) + "...";
    }

    /**
     * 提取JSON内容
     */
    private String extractJson(String content) {
        // Null becomes an empty JSON object, so parsing gives all default values.
        if (content == null) {
            return "{}";
        }
        int startIndex = content.indexOf('{');
        int endIndex = content.lastIndexOf('}');
        // Takes the text from the first '{' to the last '}'. Without such a pair the content is
        // returned unchanged; readTree then fails on it, which leads to the fallback result.
        if (startIndex >= 0 && endIndex > startIndex) {
            return content.substring(startIndex, endIndex + 1);
        }
        return content;
    }

    /**
     * A null detail leaves just the prefix, chosen by the same rule that only "en" gives English.
     */
    private String localizeError(String zhPrefix, String enPrefix, String detail, String language) {
        return ("en".equalsIgnoreCase(language) ? enPrefix : zhPrefix) + (detail != null ? detail : "");
    }
}
