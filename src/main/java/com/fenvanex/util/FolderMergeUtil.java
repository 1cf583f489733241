/*
 * Lists the files directly inside a folder that pass RuleImportUtil.isSupportedExcelFile, sorted
 * by name, and returns an empty list when the folder is null or not a directory.
 */
package com.fenvanex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * 文件夹合并：列出文件夹中的 Excel 文件（合并本身由 ExcelMergeSplitUtil 完成）
 */
public class FolderMergeUtil {

    /**
     * 文件夹（不含子文件夹）中的 .xls/.xlsx 文件，按文件名排序
     */
    public static List<File> listExcelFiles(File folder) {
        if (folder == null || !folder.isDirectory()) {
            return new ArrayList<>();
        }
        // A null extension array with recursive false takes every file in the folder itself;
        // sorting by name is case-sensitive, so "B.xlsx" precedes "a.xlsx".
        return FileUtils.listFiles(folder, null, false).stream()
                .filter(RuleImportUtil::isSupportedExcelFile)
                .sorted(Comparator.comparing(File::getName))
                .collect(Collectors.toList());
    }
}
