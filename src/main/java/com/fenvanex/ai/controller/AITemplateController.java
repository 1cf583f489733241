/*
 * Serves REST endpoints under /api/v1/ai/template for generating, filling, recommending, listing,
 * saving and downloading spreadsheet templates. Most handlers log the request and hand the work to
 * the injected TemplateGenerationService or the static TemplateLibrary. The generate, fill,
 * recommend and save handlers wrap the outcome in Result and turn any exception into Result.error
 * with code 500 and the exception's message. The types list is built locally with no service call.
 * Download returns raw bytes in a ResponseEntity, with 404 for an unknown id and an empty 500 on
 * failure.
 */
package com.fenvanex.ai.controller;

import com.fenvanex.ai.model.template.TemplateDefinition;
import com.fenvanex.ai.model.template.TemplateFillRequest;
import com.fenvanex.ai.model.template.TemplateFillResult;
import com.fenvanex.ai.model.template.TemplateGenerateRequest;
import com.fenvanex.ai.model.template.TemplateOptions;
import com.fenvanex.ai.model.template.TemplateResult;
import com.fenvanex.ai.service.TemplateGenerationService;
import com.fenvanex.ai.template.TemplateLibrary;
import com.fenvanex.common.Result;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI-powered template generation controller
 */
@RestController
@RequestMapping("/api/v1/ai/template")
@Tag(name = "AI Template Generation", description = "智能模板生成API")
public class AITemplateController {

    private static final Logger logger = LoggerFactory.getLogger(AITemplateController.class);

    /**
     * Field injection, so a controller built with new in a test has a null service; every handler
     * that calls it would then fail inside its try and answer 500.
     */
    @Autowired
    private TemplateGenerationService templateGenerationService;

    /**
     * Generate template from description
     */
    @PostMapping("/generate")
    @Operation(summary = "生成模板", description = "根据描述生成Excel模板")
    public Result<TemplateResult> generateTemplate(
            @RequestBody TemplateGenerateRequest request) {

        logger.info("Generating template from description: {}", request.getDescription());

        try {
            TemplateResult result = templateGenerationService.generateFromDescription(request);
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error generating template", e);
            // The client sees the raw exception message; an exception without one yields text
            // ending in ": null".
            return Result.error(500, "Error generating template: " + e.getMessage());
        }
    }

    /**
     * Fill template with data
     */
    @PostMapping("/fill")
    @Operation(summary = "填充模板", description = "使用数据填充模板")
    public Result<TemplateFillResult> fillTemplate(@RequestBody TemplateFillRequest request) {

        logger.info("Filling template: {}", request.getTemplateId());

        try {
            TemplateFillResult result = templateGenerationService.fillTemplate(request);
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error filling template", e);
            return Result.error(500, "Error filling template: " + e.getMessage());
        }
    }

    /**
     * Recommend templates based on context
     */
    @GetMapping("/recommend")
    @Operation(summary = "推荐模板", description = "根据上下文推荐合适的模板")
    public Result<List<TemplateDefinition>> recommendTemplates(
            @RequestParam(required = false) String context,
            @RequestParam(required = false, defaultValue = "zh") String language) {

        logger.info("Recommending templates for context: {}", context);

        try {
            List<TemplateDefinition> recommendations;
            // A missing or empty context skips the service and returns the whole library
            // unfiltered, and the language parameter is then ignored; for example,
            // /recommend?language=en returns every stored template.
            if (context != null && !context.isEmpty()) {
                recommendations = templateGenerationService.recommendTemplates(context, language);
            } else {
                recommendations = TemplateLibrary.getAllTemplates();
            }
            return Result.success(recommendations);
        } catch (Exception e) {
            logger.error("Error recommending templates", e);
            return Result.error(500, "Error recommending templates: " + e.getMessage());
        }
    }

    /**
     * Get template types
     */
    @GetMapping("/types")
    @Operation(summary = "获取模板类型", description = "获取支持的模板类型列表")
    public Result<List<Map<String, String>>> getTemplateTypes(
            @RequestParam(required = false, defaultValue = "zh") String language) {

        // Only "en" in any case selects English; "EN" gives English, while "fr" or any other value
        // gives Chinese.
        boolean isZh = !"en".equalsIgnoreCase(language);

        // The list from List.of cannot be modified, and the five ids always come back in this
        // order whatever the language.
        List<Map<String, String>> types = List.of(
            createType("quotation", isZh ? "报价单" : "Quotation", isZh ? "商业报价单模板" : "Business quotation template"),
            createType("invoice", isZh ? "发票" : "Invoice", isZh ? "发票模板" : "Invoice template"),
            createType("attendance", isZh ? "考勤表" : "Attendance", isZh ? "员工考勤记录模板" : "Employee attendance template"),
            createType("financial", isZh ? "财务报表" : "Financial Report", isZh ? "财务报表模板" : "Financial report template"),
            createType("inventory", isZh ? "库存管理" : "Inventory", isZh ? "库存管理模板" : "Inventory management template")
        );

        // There is no try block here because nothing above calls the service or library.
        return Result.success(types);
    }

    /**
     * Save custom template
     */
    @PostMapping("/save")
    @Operation(summary = "保存自定义模板", description = "保存用户自定义模板")
    public Result<Map<String, Object>> saveTemplate(@RequestBody TemplateDefinition template) {

        logger.info("Saving template: {}", template.getName());

        try {
            // The id in the response comes from the object the library returns, so it can differ
            // from any id the caller sent in the body.
            TemplateDefinition saved = TemplateLibrary.saveTemplate(template);
            Map<String, Object> result = new HashMap<>();
            result.put("id", saved.getId());
            result.put("name", saved.getName());
            result.put("message", "Template saved successfully");
            return Result.success(result);
        } catch (Exception e) {
            logger.error("Error saving template", e);
            return Result.error(500, "Error saving template: " + e.getMessage());
        }
    }

    /**
     * Download template as Excel file
     */
    @GetMapping("/download/{templateId}")
    @Operation(summary = "下载模板", description = "下载指定模板的Excel文件")
    public ResponseEntity<byte[]> downloadTemplate(@PathVariable String templateId,
                                                   @RequestParam(required = false, defaultValue = "zh") String language) {

        logger.info("Downloading template: {}", templateId);

        try {
            // Get template definition
            TemplateDefinition definition = TemplateLibrary.getTemplate(templateId);

            // An unknown id answers 404 with an empty body before any file is generated.
            if (definition == null) {
                return ResponseEntity.notFound().build();
            }

            // Generate template file
            byte[] fileContent = templateGenerationService.generateTemplateFile(definition, new TemplateOptions());

            // Set response headers
            HttpHeaders headers = new HttpHeaders();
            // The type is generic binary, not a spreadsheet type. URLEncoder below uses form
            // encoding, which turns spaces into '+', and a filename* value would keep that '+'
            // literally, so it is replaced with %20; for example, "Sales Quote.xlsx" becomes
            // "Sales%20Quote.xlsx".
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // The file name is the template name plus ".xlsx", sent in the RFC 5987 form so that
            // non-ASCII names pass.
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(definition.getName() + ".xlsx", StandardCharsets.UTF_8).replace("+", "%20"));

            // The file is built with a freshly constructed TemplateOptions, so no request
            // parameter affects its content.
            return ResponseEntity.ok()
                .headers(headers)
                .body(fileContent);
        } catch (Exception e) {
            logger.error("Error downloading template", e);
            // Unlike the Result endpoints, failures here return no body, so the cause appears only
            // in the log above.
            return ResponseEntity.internalServerError().build();
        }
    }

    /**
     * Builds the mutable three-key map (id, name, description) that serialises as one JSON object
     * per type in /types.
     */
    private Map<String, String> createType(String id, String name, String description) {
        Map<String, String> type = new HashMap<>();
        type.put("id", id);
        type.put("name", name);
        type.put("description", description);
        return type;
    }
}
