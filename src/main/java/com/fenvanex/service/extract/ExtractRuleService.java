/*
 * Turns a template workbook into extraction rules, then applies those rules to many source
 * workbooks. analyzeTemplate scans every cell of every sheet for bracketed placeholders. For each
 * one it records the name, the A1 cell address, the sheet and a type guessed from the name.
 * batchExtract hands the rules and each source file to ExcelExtractTool.extract and collects one
 * result map per file, keyed by the column names that ExcelMergeExportService reads.
 */
package com.fenvanex.service.extract;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.fenvanex.model.ExtractRule;
import com.fenvanex.util.ExcelExtractTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.util.CellReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ExtractRuleService {

    private static final Logger logger = LoggerFactory.getLogger(ExtractRuleService.class);
    /**
     * Captures the text between a '[' and the next ']'. At least one character is required, so
     * "[]" yields nothing, while "[a][b]" yields two matches.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\[([^\\]]+)\\]");

    /**
     * 分析模板文件，提取占位符规则。
     *
     * @param templateFile 模板文件
     * @return 提取出的规则列表
     */
    public List<ExtractRule> analyzeTemplate(File templateFile) {
        // Filled by the listener while doReadAll reads the sheets one after another, so rules come
        // out grouped by sheet and then by row.
        List<ExtractRule> rules = new ArrayList<>();
        
        // 使用 EasyExcel 读取所有 Sheet 的单元格内容，key 为列索引
        EasyExcel.read(templateFile, new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext context) {
                // headRowNumber(0) makes row 0 arrive here as data too, so rowIndex is the
                // zero-based sheet row. Together with the column key it gives, for example, row 2
                // and column 1 → "B3".
                int rowIndex = context.readRowHolder().getRowIndex();
                String sheetName = context.readSheetHolder().getSheetName();
                
                for (Map.Entry<Integer, String> entry : data.entrySet()) {
                    String val = entry.getValue();
                    if (val == null) continue;
                    
                    Matcher matcher = PLACEHOLDER_PATTERN.matcher(val);
                    // Every placeholder in a cell becomes its own rule, and repeats are not
                    // merged. So a cell holding "[姓名] [照片]" yields two rules with the same cell
                    // and sheet.
                    while (matcher.find()) {
                        String name = matcher.group(1);
                        
                        // 生成坐标 (A1 格式)
                        String cellRef = new CellReference(rowIndex, entry.getKey()).formatAsString();
                        
                        ExtractRule rule = new ExtractRule();
                        rule.setName(name);
                        rule.setCell(cellRef);
                        rule.setSheetName(sheetName);
                        
                        // 简单的类型推断：如果占位符名称包含 '照片'、'图片' 或 'Image'，则标记为图片类型
                        if (name.contains("照片") || name.contains("图片") || name.contains("Image")) {
                            rule.setType("IMAGE");
                        } else {
                            rule.setType("WHOLE_CELL");
                        }
                        
                        rules.add(rule);
                    }
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
                // 全部分析完成
            }
        }).headRowNumber(0).doReadAll();

        return rules;
    }

    /**
     * 批量执行提取
     */
    public List<Map<String, Object>> batchExtract(List<File> sourceFiles, List<ExtractRule> rules, File outputDir) {
        List<Map<String, Object>> results = new ArrayList<>();
        
        // 图片输出到输出目录下的 image 子目录
        File imageDir = new File(outputDir, "image");
        
        // A failing file does not stop the batch. Its exception is logged and replaced by a row
        // holding only 源文件名 and 错误信息, so the result list keeps one entry per source file in input
        // order.
        for (File file : sourceFiles) {
            try {
                Map<String, Object> rowData = ExcelExtractTool.extract(file, rules, imageDir);
                // 添加源文件名作为一列
                rowData.put("源文件名", file.getName());
                results.add(rowData);
            } catch (Exception e) {
                logger.error("提取文件失败: " + file.getName(), e);
                Map<String, Object> errRow = new HashMap<>();
                errRow.put("源文件名", file.getName());
                errRow.put("错误信息", e.getMessage());
                results.add(errRow);
            }
        }
        return results;
    }
}
