/*
 * Generates, recommends and fills Excel templates by asking the AI service for JSON, falling back
 * to TemplateLibrary whenever the call fails or the reply cannot be used. generateFromDescription
 * parses a reply into a TemplateDefinition with extractJson and toDefinition and stores it in the
 * library. fillTemplate looks a template up by id and takes rows from the request, or from the AI
 * through parseRows. recommendTemplates matches template types and names against the reply or the
 * context. All file output goes through writeWorkbook, which lays out the header, data rows,
 * formulas, validation and formatting on one sheet with Apache POI.
 */
package com.fenvanex.ai.service;

import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.model.template.FillableField;
import com.fenvanex.ai.model.template.FormulaInfo;
import com.fenvanex.ai.model.template.TemplateDefinition;
import com.fenvanex.ai.model.template.TemplateFillRequest;
import com.fenvanex.ai.model.template.TemplateFillResult;
import com.fenvanex.ai.model.template.TemplateGenerateRequest;
import com.fenvanex.ai.model.template.TemplateOptions;
import com.fenvanex.ai.model.template.TemplateResult;
import com.fenvanex.ai.prompt.TemplatePromptTemplate;
import com.fenvanex.ai.template.TemplateLibrary;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 智能模板生成服务
 * 通过AI生成、推荐和填充模板，AI失败或回复无法解析时回退到模板库
 */
@Service
public class TemplateGenerationService {

    private static final Logger logger = LoggerFactory.getLogger(TemplateGenerationService.class);
    /** A cell address such as "G2". */
    private static final Pattern CELL_REF = Pattern.compile("^\\$?([A-Z]{1,3})\\$?([1-9][0-9]*)$");
    /** Names in a formula: function names, cell addresses or anything else. */
    private static final Pattern NAME_TOKEN = Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$.]*");
    /** Rows below the header that get data validation. */
    private static final int VALIDATION_ROWS = 1000;

    private final AIService aiService;
    private final ObjectMapper objectMapper;
    /**
     * One prompt builder per service instance; it supplies the system prompt and the generate,
     * fill and recommend prompts.
     */
    private final TemplatePromptTemplate promptTemplate = new TemplatePromptTemplate();

    public TemplateGenerationService(AIService aiService, ObjectMapper objectMapper) {
        this.aiService = aiService;
        this.objectMapper = objectMapper;
    }

    /**
     * 根据描述生成模板，生成的模板保存到模板库，可按id下载
     */
    public TemplateResult generateFromDescription(TemplateGenerateRequest request) {
        String language = request.getLanguage();
        // The reply is expected to contain a JSON object; extractJson cuts away any text around
        // it.
        AIResponse response = aiService.chat(promptTemplate.getSystemPrompt(language),
                promptTemplate.buildGeneratePrompt(request));

        TemplateResult result = new TemplateResult();
        TemplateDefinition template = null;
        if (response.isSuccess()) {
            try {
                JsonNode root = objectMapper.readTree(extractJson(response.getContent()));
                // Null here means the reply had no usable columns, which falls through to the
                // library below just as a parse error does.
                template = toDefinition(root);
                if (template != null) {
                    result.setSampleData(toMap(root.path("sampleData")));
                    result.setPreview(root.path("preview").asText(null));
                    result.setAiGenerated(true);
                    // Only AI-built templates are saved here; a library fallback is returned
                    // without saving.
                    TemplateLibrary.saveTemplate(template);
                }
            } catch (Exception e) {
                logger.warn("Failed to parse template result: {}", e.getMessage());
            }
        } else {
            logger.error("AI service error: {}", response.getErrorMessage());
        }

        // Reached when the AI call failed, the reply was not JSON, or the reply had no columns.
        if (template == null) {
            template = findLibraryTemplate(request.getTemplateType(), request.getDescription());
            if (template == null) {
                // The message depends on whether the AI call succeeded: the AI's own error text if
                // it failed, or a generic message when the reply was unusable.
                throw new IllegalStateException(response.isSuccess()
                        ? "No template could be generated from the description"
                        : response.getErrorMessage());
            }
            // A library fallback keeps aiGenerated false and sampleData null, and uses the
            // template description as the preview.
            result.setPreview(template.getDescription());
        }
        result.setTemplate(template);
        return result;
    }

    /**
     * 用数据填充模板；没有数据时请AI生成示例数据
     */
    public TemplateFillResult fillTemplate(TemplateFillRequest request) throws Exception {
        // A null id skips the lookup and is reported as not found.
        TemplateDefinition template = request.getTemplateId() == null ? null
                : TemplateLibrary.getTemplate(request.getTemplateId());
        if (template == null) {
            throw new IllegalArgumentException("Template not found: " + request.getTemplateId());
        }

        List<Map<String, Object>> rows = request.getData();
        // An empty data list is treated like a missing one and triggers an AI request for sample
        // rows.
        if (rows == null || rows.isEmpty()) {
            rows = new ArrayList<>();
            AIResponse response = aiService.chat(promptTemplate.getSystemPrompt(request.getLanguage()),
                    promptTemplate.buildFillPrompt(template.getId(), request.getLanguage()));
            if (response.isSuccess()) {
                // parseRows never throws, so an unreadable reply leaves zero rows and the file
                // holds only the header and the formulas.
                rows = parseRows(response.getContent());
            } else {
                logger.error("AI service error: {}", response.getErrorMessage());
            }
        }

        TemplateFillResult result = new TemplateFillResult();
        result.setTemplateId(template.getId());
        result.setTemplateName(template.getName());
        result.setData(rows);
        result.setFilledRows(rows.size());
        // Filling always uses default options, so formulas, validation and formatting are all
        // included.
        result.setFileContent(writeWorkbook(template, new TemplateOptions(), rows));
        return result;
    }

    /**
     * 根据上下文推荐模板：AI回复中提到的模板类型，AI失败或无结果时按上下文关键字匹配模板库
     */
    public List<TemplateDefinition> recommendTemplates(String context, String language) {
        List<TemplateDefinition> all = TemplateLibrary.getAllTemplates();
        // Sorting by id gives a stable order, so both the matches and the full-list fallback come
        // back in id order.
        all.sort(Comparator.comparing(TemplateDefinition::getId));

        AIResponse response = aiService.chat(promptTemplate.getSystemPrompt(language),
                promptTemplate.buildRecommendPrompt(context, language));
        List<TemplateDefinition> recommended = new ArrayList<>();
        if (response.isSuccess() && response.getContent() != null) {
            // The AI reply is matched as free text; it only has to mention a type id or a template
            // name.
            recommended = matchTemplates(all, response.getContent());
        } else {
            logger.error("AI service error: {}", response.getErrorMessage());
        }
        // Falls back to matching the user's own context when the reply mentions no template.
        if (recommended.isEmpty()) {
            recommended = matchTemplates(all, context);
        }
        // When nothing matches, every template is returned, so the result is empty only when the
        // library is.
        return recommended.isEmpty() ? all : recommended;
    }

    /**
     * 生成模板的Excel文件（.xlsx）
     */
    public byte[] generateTemplateFile(TemplateDefinition definition, TemplateOptions options) throws Exception {
        // With no rows, the file is the header plus any row-2 formulas, each written once.
        return writeWorkbook(definition, options != null ? options : new TemplateOptions(), new ArrayList<>());
    }

    // ==================== 私有方法 ====================

    private byte[] writeWorkbook(TemplateDefinition definition, TemplateOptions options,
                                 List<Map<String, Object>> rows) throws Exception {
        // With no columns, the sheet is still created, with an empty header row.
        List<String> columns = definition.getColumns() != null ? definition.getColumns() : new ArrayList<>();
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // createSafeSheetName makes the name legal for Excel, replacing forbidden characters
            // and shortening long names.
            String sheetName = definition.getName() != null ? definition.getName() : "Template";
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));

            Row header = sheet.createRow(0);
            // Created once and shared by every header cell. It is null when formatting is off,
            // which leaves the headers plain.
            CellStyle headerStyle = options.isIncludeFormatting() ? createHeaderStyle(workbook) : null;
            for (int i = 0; i < columns.size(); i++) {
                Cell cell = header.createCell(i);
                cell.setCellValue(columns.get(i));
                if (headerStyle != null) {
                    cell.setCellStyle(headerStyle);
                }
            }

            // Data starts at sheet row index 1 (Excel row 2), directly under the header.
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    // Values are looked up by exact column name, and keys that match no column are
                    // ignored.
                    Object value = rows.get(r).get(columns.get(c));
                    // Numbers become numeric cells; for example, an Integer 3 is stored as 3.0.
                    // Other values become text through String.valueOf, and null leaves the cell
                    // absent.
                    if (value instanceof Number) {
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(c).setCellValue(String.valueOf(value));
                    }
                }
            }

            if (options.isIncludeFormulas() && definition.getFormulas() != null) {
                // Formulas are written after the data. Math.max keeps at least one copy of a row-2
                // formula even when no rows were written.
                writeFormulas(sheet, definition.getFormulas(), Math.max(1, rows.size()));
            }
            if (options.isIncludeValidation() && definition.getFillableFields() != null) {
                // Validation needs the column list to map each field name to its column index.
                addValidation(sheet, columns, definition.getFillableFields());
            }
            if (options.isIncludeFormatting()) {
                // Freezes the header row so it stays visible while scrolling.
                sheet.createFreezePane(0, 1);
                for (int i = 0; i < columns.size(); i++) {
                    // The width is 3 units per header character, at least 12 and at most 255,
                    // times 256 because POI widths count in 1/256 of a character. For example,
                    // "Amount" gives 18 * 256 = 4608 and "ID" gives 12 * 256 = 3072.
                    sheet.setColumnWidth(i, Math.min(255, Math.max(12, columns.get(i).length() * 3)) * 256);
                }
            }

            // Writing happens inside the try, so the workbook and the stream are both closed
            // afterwards, on success or failure.
            workbook.write(bos);
            return bos.toByteArray();
        }
    }

    /**
     * Writes each formula whose cell and references are real cell addresses. A formula given for
     * the first data row (row 2) is repeated on every filled row with its row-2 references shifted.
     */
    private void writeFormulas(Sheet sheet, List<FormulaInfo> formulas, int dataRows) {
        for (FormulaInfo info : formulas) {
            // Entries without a cell or a formula are skipped rather than failing the whole file.
            if (info.getCell() == null || info.getFormula() == null) {
                continue;
            }
            String formula = info.getFormula().trim();
            // POI's setCellFormula takes the formula without a leading "=", so one is stripped.
            formula = formula.startsWith("=") ? formula.substring(1) : formula;
            // The target cell must be an address, and every name in the formula must be an
            // address, a function or TRUE/FALSE. Formulas with named ranges, sheet names or
            // lowercase references are therefore skipped.
            if (!CELL_REF.matcher(info.getCell().trim()).matches() || !namesOnlyCells(formula)) {
                continue;
            }
            // $ signs are removed because CellAddress is given a plain address such as G2.
            CellAddress address = new CellAddress(info.getCell().trim().replace("$", ""));
            // Row index 1 is Excel row 2. Only formulas there are copied down; any other cell gets
            // exactly one copy.
            int copies = address.getRow() == 1 ? dataRows : 1;
            for (int i = 0; i < copies; i++) {
                int rowIndex = address.getRow() + i;
                String rowFormula = i == 0 ? formula
                        : formula.replaceAll("(?<![A-Z$])(\\$?[A-Z]{1,3})2(?![0-9])", "$1" + (rowIndex + 1));
                // Rows beyond the data, including all rows of an empty template, are created on
                // demand.
                Row row = sheet.getRow(rowIndex) != null ? sheet.getRow(rowIndex) : sheet.createRow(rowIndex);
                try {
                    row.createCell(address.getColumn()).setCellFormula(rowFormula);
                } catch (Exception e) {
                    logger.warn("Skipping formula {} in {}: {}", rowFormula, info.getCell(), e.getMessage());
                    // A formula that POI rejects stops further copies of that formula only. Copies
                    // already written stay, and the next formula is still tried.
                    break;
                }
            }
        }
    }

    /**
     * Returns true when every name token outside string literals is a function name (directly
     * followed by "("), a cell address, or TRUE/FALSE. For example, SUM(E2:E10) passes, while
     * Price*2 fails on Price.
     */
    private boolean namesOnlyCells(String formula) {
        // String literals are emptied first, so words inside quotes are not taken for names.
        String withoutStrings = formula.replaceAll("\"[^\"]*\"", "\"\"");
        Matcher matcher = NAME_TOKEN.matcher(withoutStrings);
        while (matcher.find()) {
            String token = matcher.group();
            int end = matcher.end();
            boolean isFunction = end < withoutStrings.length() && withoutStrings.charAt(end) == '(';
            if (!isFunction && !CELL_REF.matcher(token).matches() && !"TRUE".equals(token) && !"FALSE".equals(token)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a number or date rule to the column of each field whose name matches a header exactly;
     * fields of other types, or with no matching column, get no rule.
     */
    private void addValidation(Sheet sheet, List<String> columns, List<FillableField> fields) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        for (FillableField field : fields) {
            int col = columns.indexOf(field.getName());
            if (col < 0 || field.getType() == null) {
                continue;
            }
            String type = field.getType().toLowerCase(Locale.ROOT);
            DataValidationConstraint constraint;
            if ("number".equals(type)) {
                // A decimal range this wide accepts any ordinary number and refuses only
                // non-numeric input.
                constraint = helper.createDecimalConstraint(DataValidationConstraint.OperatorType.BETWEEN,
                        "-1E+300", "1E+300");
            } else if ("date".equals(type)) {
                // Accepts dates from 1900-01-01 through 9999-12-31; the trailing null is the date
                // format argument.
                constraint = helper.createDateConstraint(DataValidationConstraint.OperatorType.BETWEEN,
                        "DATE(1900,1,1)", "DATE(9999,12,31)", null);
            } else {
                continue;
            }
            // Covers sheet rows 1 to VALIDATION_ROWS (Excel rows 2 to 1001) below the header,
            // whatever the number of data rows.
            DataValidation validation = helper.createValidation(constraint,
                    new CellRangeAddressList(1, VALIDATION_ROWS, col, col));
            // Makes Excel show its error box when an entered value breaks the rule.
            validation.setShowErrorBox(true);
            sheet.addValidationData(validation);
        }
    }

    private CellStyle createHeaderStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        return style;
    }

    /**
     * Builds a definition from the JSON the generate prompt asks for; null when it has no columns.
     */
    private TemplateDefinition toDefinition(JsonNode root) {
        List<String> columns = new ArrayList<>();
        for (JsonNode column : root.path("columns")) {
            // Columns are trimmed and blank ones are dropped, so [" A ", ""] gives [A].
            if (!column.asText().trim().isEmpty()) {
                columns.add(column.asText().trim());
            }
        }
        if (columns.isEmpty()) {
            return null;
        }

        // A missing name defaults to "Template" and a missing type to "custom"; the id stays null.
        TemplateDefinition template = new TemplateDefinition(null, root.path("templateName").asText("Template"),
                root.path("templateType").asText("custom"));
        template.setDescription(root.path("description").asText(null));
        template.setColumns(columns);

        List<FillableField> fields = new ArrayList<>();
        for (JsonNode node : root.path("fillableFields")) {
            // A field without a type gets "string", which addValidation ignores. A field without a
            // name gets an empty name and matches no column.
            FillableField field = new FillableField(node.path("name").asText(), node.path("type").asText("string"),
                    node.path("required").asBoolean(false));
            field.setFormat(node.path("format").asText(null));
            field.setDescription(node.path("description").asText(null));
            fields.add(field);
        }
        template.setFillableFields(fields);

        List<FormulaInfo> formulas = new ArrayList<>();
        for (JsonNode node : root.path("formulas")) {
            // A missing cell becomes an empty string, which writeFormulas later skips because it
            // is not a cell address.
            FormulaInfo formula = new FormulaInfo(node.path("cell").asText(), node.path("formula").asText(),
                    node.path("description").asText(null));
            formula.setType(node.path("type").asText(null));
            formulas.add(formula);
        }
        template.setFormulas(formulas);
        return template;
    }

    private TemplateDefinition findLibraryTemplate(String templateType, String description) {
        // An exact template id match on templateType wins over keyword matching.
        if (templateType != null && TemplateLibrary.getTemplate(templateType) != null) {
            return TemplateLibrary.getTemplate(templateType);
        }
        List<TemplateDefinition> all = TemplateLibrary.getAllTemplates();
        // Sorted by id so that the first keyword match, and therefore the chosen fallback, is the
        // same on every call.
        all.sort(Comparator.comparing(TemplateDefinition::getId));
        List<TemplateDefinition> matched = matchTemplates(all, description);
        return matched.isEmpty() ? null : matched.get(0);
    }

    /**
     * Templates whose type id, Chinese or English type name, or name occurs in the text.
     */
    private List<TemplateDefinition> matchTemplates(List<TemplateDefinition> templates, String text) {
        List<TemplateDefinition> matched = new ArrayList<>();
        // Null or empty text matches nothing, which sends callers on to their own fallbacks.
        if (text == null || text.isEmpty()) {
            return matched;
        }
        // Type ids and English type names are compared case-insensitively, while the Chinese type
        // name and the template name must occur exactly as written. For example, "Monthly Expense
        // sheet" matches a template of type "expense".
        String lower = text.toLowerCase(Locale.ROOT);
        for (TemplateDefinition template : templates) {
            String type = template.getType() != null ? template.getType() : "";
            if ((!type.isEmpty() && (lower.contains(type.toLowerCase(Locale.ROOT))
                    || text.contains(TemplateLibrary.getTypeName(type, "zh"))
                    || lower.contains(TemplateLibrary.getTypeName(type, "en").toLowerCase(Locale.ROOT))))
                    || (template.getName() != null && text.contains(template.getName()))) {
                matched.add(template);
            }
        }
        return matched;
    }

    /**
     * Rows from the reply: a JSON array of objects, or an object holding one under "data",
     * "rows" or "sampleData". Anything else gives no rows.
     */
    private List<Map<String, Object>> parseRows(String content) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            // Whichever of "[" and "{" comes first decides the form. "Rows: [{"A":1}]" is parsed
            // as an array, while "{"rows":[...]}" goes through extractJson as an object.
            int start = content.indexOf('[');
            int objectStart = content.indexOf('{');
            JsonNode root = start >= 0 && (objectStart < 0 || start < objectStart)
                    ? objectMapper.readTree(content.substring(start, content.lastIndexOf(']') + 1))
                    : objectMapper.readTree(extractJson(content));
            // A missing key gives a missing node, which iterates as empty and yields no rows.
            JsonNode array = root.isArray() ? root
                    : root.has("data") ? root.get("data") : root.has("rows") ? root.get("rows") : root.path("sampleData");
            for (JsonNode node : array) {
                // Array elements that are not objects are skipped.
                if (node.isObject()) {
                    rows.add(toMap(node));
                }
            }
        } catch (Exception e) {
            // Any failure, including null content or broken JSON, is logged and keeps the rows
            // gathered so far.
            logger.warn("Failed to parse sample data: {}", e.getMessage());
        }
        return rows;
    }

    private Map<String, Object> toMap(JsonNode node) {
        // LinkedHashMap keeps the key order of the reply.
        Map<String, Object> map = new LinkedHashMap<>();
        if (node != null && node.isObject()) {
            // Numbers keep their numeric type, so writeWorkbook writes numeric cells. Other values
            // become text through asText, so a JSON null becomes "null" and a nested object or
            // array becomes an empty string.
            node.fields().forEachRemaining(e -> map.put(e.getKey(),
                    e.getValue().isNumber() ? e.getValue().numberValue() : e.getValue().asText()));
        }
        return map;
    }

    /**
     * Cuts from the first "{" to the last "}", dropping the text or code fences around a JSON
     * object; "Here: {"a":1} ok" gives {"a":1}. Without such a pair the content is returned
     * unchanged, and a null content throws.
     */
    private String extractJson(String content) {
        int startIndex = content.indexOf('{');
        int endIndex = content.lastIndexOf('}');
        if (startIndex >= 0 && endIndex > startIndex) {
            return content.substring(startIndex, endIndex + 1);
        }
        return content;
    }
}
