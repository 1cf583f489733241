/*
 * Writes extraction results to a one-sheet Excel file named 汇总结果, with one row per result map. The
 * columns are 源文件名, then each rule name in rule order, then 错误信息. These same strings are the keys
 * looked up in every row map, and they match the keys that batchExtract in ExtractRuleService puts
 * into its success and error rows.
 */
package com.fenvanex.service.extract;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.fenvanex.model.ExtractRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ExcelMergeExportService {

    /**
     * 导出汇总结果到 Excel 文件。
     * 表头依次为：源文件名、各规则名称、错误信息。
     */
    public void exportSummary(File outputFile, List<Map<String, Object>> data, List<ExtractRule> rules) {
        // 动态表头构建
        List<List<String>> head = new ArrayList<>();
        // headers mirrors head in the same order and supplies the lookup key for each column, so
        // the two lists must be changed together.
        List<String> headers = new ArrayList<>();
        headers.add("源文件名");
        head.add(Collections.singletonList("源文件名"));
        
        for (ExtractRule rule : rules) {
            headers.add(rule.getName());
            head.add(Collections.singletonList(rule.getName()));
        }
        headers.add("错误信息");
        head.add(Collections.singletonList("错误信息"));

        // 构建数据 body
        List<List<Object>> body = new ArrayList<>();
        for (Map<String, Object> rowMap : data) {
            List<Object> row = new ArrayList<>();
            for (String header : headers) {
                // A key missing from the map becomes an empty cell. For example, rules [A, B] and
                // a failed-file row {源文件名: x.xlsx, 错误信息: msg} give [x.xlsx, "", "", msg].
                row.add(rowMap.getOrDefault(header, ""));
            }
            body.add(row);
        }

        EasyExcel.write(outputFile)
                .head(head)
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                .sheet("汇总结果")
                .doWrite(body);
    }
}
