/*
 * Keeps a process-wide registry of spreadsheet template definitions in a static concurrent map
 * keyed by id, seeded with five built-in templates when the class loads. Each builder fills in
 * columns, fillable header fields and preset formulas whose cell letters follow the column order.
 * Callers look templates up by id or type, list them, or add their own through saveTemplate, which
 * writes into the same map, so every instance and every static caller sees the same data.
 * getTypeName maps the built-in type keys to Chinese or English labels.
 */
package com.fenvanex.ai.template;

import com.fenvanex.ai.model.template.FillableField;
import com.fenvanex.ai.model.template.FormulaInfo;
import com.fenvanex.ai.model.template.TemplateDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 模板库（内置标准模板定义）
 *
 * <p>提供标准业务模板：报价单、发票、考勤表、财务报表、库存管理</p>
 * <p>内置5个标准模板，支持自定义模板扩展</p>
 */
@Component
public class TemplateLibrary {

    /** 模板存储（线程安全的可拓展存储） */
    private static final Map<String, TemplateDefinition> TEMPLATES = new ConcurrentHashMap<>();

    // 静态初始化块 - 在类加载时注册内置模板
    static {
        // Runs once at class load, before any static lookup; these keys are the ids that
        // getTemplate must be given to find the built-ins.
        TEMPLATES.put("quotation", createQuotationTemplate());
        TEMPLATES.put("invoice", createInvoiceTemplate());
        TEMPLATES.put("attendance", createAttendanceTemplate());
        TEMPLATES.put("financial", createFinancialTemplate());
        TEMPLATES.put("inventory", createInventoryTemplate());
    }

    // ==================== 内置模板构建方法 ====================

    private static TemplateDefinition createQuotationTemplate() {
        TemplateDefinition template = new TemplateDefinition("quotation", "报价单模板", "quotation");
        template.setDescription("标准商业报价单模板，包含产品明细、价格计算和总计");
        // Column order fixes the cell letters: 数量 is E, 单价 is F and 金额 is G, which the G2 formula
        // below relies on.
        template.setColumns(Arrays.asList("序号", "产品名称", "规格型号", "单位", "数量", "单价", "金额", "备注"));

        // 可填写字段
        List<FillableField> fields = Arrays.asList(
                createField("报价单号", "text", true),
                createField("客户名称", "text", true),
                createField("报价日期", "date", true),
                createField("有效期", "number", false),
                createField("联系人", "text", false),
                createField("联系电话", "text", false)
        );
        template.setFillableFields(fields);

        // 预置公式
        List<FormulaInfo> formulas = Arrays.asList(
                new FormulaInfo("G2", "=E2*F2", "金额 = 数量 × 单价"),
                new FormulaInfo("G汇总", "=SUM(G2:Gn)", "总金额")
        );
        template.setFormulas(formulas);

        return template;
    }

    private static TemplateDefinition createInvoiceTemplate() {
        TemplateDefinition template = new TemplateDefinition("invoice", "发票模板", "invoice");
        template.setDescription("标准发票模板，包含发票信息和商品明细");
        template.setColumns(Arrays.asList("商品名称", "规格", "单位", "数量", "单价", "金额", "税率", "税额", "价税合计"));

        List<FillableField> fields = Arrays.asList(
                createField("发票代码", "text", true),
                createField("发票号码", "text", true),
                createField("开票日期", "date", true),
                createField("购买方名称", "text", true),
                createField("购买方税号", "text", true),
                createField("销售方名称", "text", true),
                createField("销售方税号", "text", true)
        );
        template.setFillableFields(fields);

        // Row 2 chain: with 数量 D2=2 and 单价 E2=50, 金额 F2 is 100; at 税率 G2=0.13, 税额 H2 is 13 and
        // 价税合计 I2 is 113. Reordering the columns above would break these references.
        List<FormulaInfo> formulas = Arrays.asList(
                new FormulaInfo("F2", "=D2*E2", "金额 = 数量 × 单价"),
                new FormulaInfo("H2", "=F2*G2", "税额 = 金额 × 税率"),
                new FormulaInfo("I2", "=F2+H2", "价税合计 = 金额 + 税额")
        );
        template.setFormulas(formulas);

        return template;
    }

    private static TemplateDefinition createAttendanceTemplate() {
        TemplateDefinition template = new TemplateDefinition("attendance", "考勤表模板", "attendance");
        template.setDescription("员工考勤记录模板，包含出勤、请假、加班等统计");
        template.setColumns(Arrays.asList("员工编号", "姓名", "部门", "日期", "上班时间", "下班时间", "工作时长", "状态", "备注"));

        List<FillableField> fields = Arrays.asList(
                createField("考勤月份", "month", true),
                createField("部门", "text", false),
                createField("工作时长标准", "number", false)
        );
        template.setFillableFields(fields);

        // Times are day fractions, so the difference times 24 gives hours: 09:00 to 18:00 is 0.375
        // day, which gives 9. A 下班 time not after the 上班 time yields 0.
        List<FormulaInfo> formulas = Arrays.asList(
                new FormulaInfo("G2", "=IF(F2>E2, (F2-E2)*24, 0)", "工作时长计算"),
                new FormulaInfo("月汇总", "=COUNTIF(状态列,\"正常\")", "正常出勤天数")
        );
        template.setFormulas(formulas);

        return template;
    }

    private static TemplateDefinition createFinancialTemplate() {
        TemplateDefinition template = new TemplateDefinition("financial", "财务报表模板", "financial");
        template.setDescription("标准财务报表模板，包含资产负债、损益计算");
        template.setColumns(Arrays.asList("科目编码", "科目名称", "期初余额", "本期借方", "本期贷方", "期末余额"));

        List<FillableField> fields = Arrays.asList(
                createField("报表期间", "month", true),
                createField("编制单位", "text", true),
                createField("货币单位", "text", false)
        );
        template.setFillableFields(fields);

        // 期末余额 F2 = C2+D2-E2; for example, opening 100, debit 50 and credit 30 give 120.
        List<FormulaInfo> formulas = Arrays.asList(
                new FormulaInfo("F2", "=C2+D2-E2", "期末余额 = 期初 + 借方 - 贷方"),
                new FormulaInfo("合计行", "=SUM(列范围)", "各列合计")
        );
        template.setFormulas(formulas);

        return template;
    }

    private static TemplateDefinition createInventoryTemplate() {
        TemplateDefinition template = new TemplateDefinition("inventory", "库存管理模板", "inventory");
        template.setDescription("库存管理模板，包含入库、出库、库存统计");
        template.setColumns(Arrays.asList("商品编码", "商品名称", "规格", "单位", "期初库存", "入库数量", "出库数量", "期末库存", "安全库存", "状态"));

        List<FillableField> fields = Arrays.asList(
                createField("仓库", "text", false),
                createField("盘点日期", "date", true),
                createField("负责人", "text", false)
        );
        template.setFillableFields(fields);

        // With 期初 20, 入库 10 and 出库 25, H2 is 5; against 安全库存 8 in I2, J2 shows 需补货, otherwise 正常.
        List<FormulaInfo> formulas = Arrays.asList(
                new FormulaInfo("H2", "=E2+F2-G2", "期末库存 = 期初 + 入库 - 出库"),
                new FormulaInfo("J2", "=IF(H2<I2,\"需补货\",\"正常\")", "库存状态判断")
        );
        template.setFormulas(formulas);

        return template;
    }

    /**
     * Reuses the field name as its description, so none of the builders supplies separate
     * description text.
     */
    private static FillableField createField(String name, String type, boolean required) {
        FillableField field = new FillableField(name, type, required);
        field.setDescription(name);
        return field;
    }

    // ==================== 查询方法 ====================

    /**
     * 获取指定模板
     */
    public static TemplateDefinition getTemplate(String id) {
        // Returns null for an unknown id, and matching is exact and case-sensitive. A null id
        // throws NullPointerException because ConcurrentHashMap rejects null keys.
        return TEMPLATES.get(id);
    }

    /**
     * 保存自定义模板（可扩展）
     */
    public static TemplateDefinition saveTemplate(TemplateDefinition template) {
        if (template == null) {
            throw new IllegalArgumentException("template cannot be null");
        }
        String id = template.getId();
        // A null or blank id is replaced by custom_ plus the current epoch milliseconds, and the
        // template object itself is updated, so the caller sees the assigned id.
        if (id == null || id.trim().isEmpty()) {
            id = "custom_" + System.currentTimeMillis();
            template.setId(id);
        }
        // put replaces any existing entry with the same id, including a built-in such as
        // quotation, and the change is visible to all callers.
        TEMPLATES.put(id, template);
        return template;
    }

    /**
     * 列出所有模板
     */
    public static List<TemplateDefinition> getAllTemplates() {
        // Copies the values into a new list so callers can modify it without touching the
        // registry; the order follows map iteration, not registration.
        return new ArrayList<>(TEMPLATES.values());
    }

    /**
     * 按类型列出模板
     */
    public static List<TemplateDefinition> getTemplatesByType(String type) {
        List<TemplateDefinition> result = new ArrayList<>();
        for (TemplateDefinition t : TEMPLATES.values()) {
            // A null or empty type matches every template; otherwise the comparison against
            // getType is exact and case-sensitive.
            if (type == null || type.isEmpty()) {
                result.add(t);
            } else if (type.equals(t.getType())) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * 获取模板类型名称映射（中英文）
     */
    public static String getTypeName(String type, String language) {
        // Both maps are rebuilt on every call, and only the five built-in type keys have labels.
        Map<String, String> zhNames = new HashMap<>();
        zhNames.put("quotation", "报价单");
        zhNames.put("invoice", "发票");
        zhNames.put("attendance", "考勤表");
        zhNames.put("financial", "财务报表");
        zhNames.put("inventory", "库存管理");

        Map<String, String> enNames = new HashMap<>();
        enNames.put("quotation", "Quotation");
        enNames.put("invoice", "Invoice");
        enNames.put("attendance", "Attendance");
        enNames.put("financial", "Financial Report");
        enNames.put("inventory", "Inventory");

        // Only en, in any letter case, selects English; null or any other language falls back to
        // Chinese. Unknown types return the type string itself, so getTypeName("custom", "en")
        // gives custom.
        if ("en".equalsIgnoreCase(language)) {
            return enNames.getOrDefault(type, type);
        }
        return zhNames.getOrDefault(type, type);
    }
}
