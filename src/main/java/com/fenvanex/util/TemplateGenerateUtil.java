package com.fenvanex.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.fill.FillConfig;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板生成工具类
 * 根据模板填充数据生成 Excel
 */
public class TemplateGenerateUtil {

    private static final Logger logger = LoggerFactory.getLogger(TemplateGenerateUtil.class);

    /**
     * 根据模板生成 Excel 文件
     * 
     * @param templateFile 模板文件
     * @param dataList     数据列表
     * @param outputFile   输出文件
     */
    public static void generateFromTemplate(File templateFile, List<?> dataList, File outputFile) {
        // 使用 EasyExcel 的模板填充功能
        // templateFile 将作为模板，dataList 将作为填充数据
        // 如果 dataList 是 List<Map> 或 List<Entity>，EasyExcel 会根据占位符填充

        try (ExcelWriter excelWriter = EasyExcel.write(outputFile).withTemplate(templateFile).build()) {
            // With no index given, the first sheet of the template is filled.
            WriteSheet writeSheet = EasyExcel.writerSheet().build();

            // 填充数据，每条数据强制新建一行
            FillConfig fillConfig = FillConfig.builder().forceNewRow(Boolean.TRUE).build();
            // forceNewRow inserts a row per item, so template content below the list moves down
            // rather than being overwritten.
            excelWriter.fill(dataList, fillConfig, writeSheet);
        } catch (Exception e) {
            // The catch also covers errors raised when the writer is closed and the file finished.
            logger.error("按模板生成失败", e);
            throw new RuntimeException("模板生成失败: " + e.getMessage());
        }
    }
}
