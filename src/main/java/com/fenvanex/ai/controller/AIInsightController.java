/*
 * Serves two endpoints under /api/v1/ai/insight, and both first have InsightService build an
 * InsightReport from the uploaded file. /generate returns that report, replacing its summary with
 * the model's reply when the chat call succeeds and keeping the service's own summary when it does
 * not. /ai-analysis sends the report to the model with a separate prompt pair and returns only the
 * model's text, so it fails whenever the model call fails. Error prefixes are in English only when
 * language is "en", and in Chinese otherwise.
 */
package com.fenvanex.ai.controller;

import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.model.insight.InsightReport;
import com.fenvanex.ai.prompt.InsightPromptTemplate;
import com.fenvanex.ai.service.AIService;
import com.fenvanex.ai.service.InsightService;
import com.fenvanex.common.Result;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1/ai/insight")
@Tag(name = "AI Insight", description = "AI数据洞察接口")
public class AIInsightController {

    private static final Logger logger = LoggerFactory.getLogger(AIInsightController.class);

    private final InsightService insightService;
    private final AIService aiService;
    private final InsightPromptTemplate promptTemplate;

    public AIInsightController(InsightService insightService,
                               AIService aiService,
                               InsightPromptTemplate promptTemplate) {
        this.insightService = insightService;
        this.aiService = aiService;
        this.promptTemplate = promptTemplate;
    }

    @PostMapping("/generate")
    @Operation(summary = "生成数据洞察报告", description = "分析Excel数据并生成洞察报告")
    public Result<InsightReport> generateInsight(@RequestParam("file") MultipartFile file,
                                                  @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("Generating insight for file: {}", file.getOriginalFilename());

        // An empty upload gets code 400 before the service or the model is called.
        if (file.isEmpty()) {
            return Result.error(400, "en".equalsIgnoreCase(language) ? "File is required" : "请上传 Excel 文件");
        }

        try {
            InsightReport report = insightService.generateInsight(file);

            // 使用AI增强洞察报告
            String systemPrompt = promptTemplate.getSystemPrompt(language);
            String userPrompt = promptTemplate.buildInsightPrompt(report, language);

            AIResponse response = aiService.chat(systemPrompt, userPrompt);
            // A failed model call is not treated as an error here; the report is returned with the
            // summary the service produced.
            if (response.isSuccess()) {
                // The model's raw reply, unparsed, becomes the summary; every other part of the
                // report comes from the service alone.
                report.setSummary(response.getContent());
            }

            return Result.success(report);
        } catch (Exception e) {
            logger.error("Error generating insight", e);
            return Result.error(500, localizeError("生成数据洞察失败：", "Error generating insight: ",
                    e.getMessage(), language));
        }
    }

    @PostMapping("/ai-analysis")
    @Operation(summary = "AI深度分析", description = "使用AI进行深度数据分析和解读")
    public Result<String> aiAnalysis(@RequestParam("file") MultipartFile file,
                                      @RequestParam(required = false, defaultValue = "zh") String language) {
        logger.info("AI analysis for file: {}", file.getOriginalFilename());

        if (file.isEmpty()) {
            return Result.error(400, "en".equalsIgnoreCase(language) ? "File is required" : "请上传 Excel 文件");
        }

        try {
            InsightReport report = insightService.generateInsight(file);

            // Uses the AI-analysis prompts, not the insight prompts used by /generate, though both
            // are built from the same kind of report.
            String systemPrompt = promptTemplate.getAISystemPrompt(language);
            String userPrompt = promptTemplate.buildAIAnalysisPrompt(report, language);

            AIResponse response = aiService.chat(systemPrompt, userPrompt);

            if (response.isSuccess()) {
                return Result.success(response.getContent());
            } else {
                // The model's error message is passed through without a prefix, so unlike the
                // exception path it is not localized.
                return Result.error(500, response.getErrorMessage());
            }
        } catch (Exception e) {
            logger.error("Error in AI analysis", e);
            return Result.error(500, localizeError("AI 深度分析失败：", "Error in AI analysis: ",
                    e.getMessage(), language));
        }
    }

    /**
     * Only "en", in any case, selects the English prefix, and a null detail leaves just the
     * prefix; this matches the helper in the clean controller.
     */
    private String localizeError(String zhPrefix, String enPrefix, String detail, String language) {
        return ("en".equalsIgnoreCase(language) ? enPrefix : zhPrefix) + (detail != null ? detail : "");
    }
}
