/*
 * Creates the upload, temp and output directories named by the excel.file properties once the bean
 * is built, so later file writes find their folders.
 */
package com.fenvanex.config;

import java.io.File;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 启动时创建上传、临时和输出目录
 */
@Configuration
public class FileDirectoryConfig {

    @Value("${excel.file.upload-dir}")
    private String uploadDir;

    @Value("${excel.file.temp-dir}")
    private String tempDir;

    @Value("${excel.file.output-dir}")
    private String outputDir;

    @PostConstruct
    public void createDirectories() {
        // mkdirs also makes missing parents; a false return, whether the folder exists or cannot
        // be made, is ignored.
        for (String dir : new String[]{uploadDir, tempDir, outputDir}) {
            new File(dir).mkdirs();
        }
    }
}
