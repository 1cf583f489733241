/*
 * Drives the template-generation endpoints through MockMvc against a full Spring Boot context:
 * analyze reports placeholders, headers and preview rows, and generate fills the template once per
 * data row. It relies on helpers from ExtractJobsTest: `xlsx` builds workbook bytes, `file` wraps
 * them as an upload, `run` performs a request and returns a status map holding "taskId" and
 * "result", and `text` renders a workbook as "[sheet]" lines followed by cell lines. `generate`
 * builds the common upload and `zip` downloads a task's archive. Most tests write to a fresh
 * random output folder, and later calls in one test reuse it to meet files left by earlier calls.
 */
package com.fenvanex.controller;

import static com.fenvanex.controller.ExtractJobsTest.JSON;
import static com.fenvanex.controller.ExtractJobsTest.file;
import static com.fenvanex.controller.ExtractJobsTest.run;
import static com.fenvanex.controller.ExtractJobsTest.text;
import static com.fenvanex.controller.ExtractJobsTest.xlsx;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

import com.fenvanex.util.ExcelUtil;

/**
 * All three folders sit under java.io.tmpdir/h7-jobs-test, which is why the traversal check
 * further down looks for a sibling folder in exactly that root.
 */
@SpringBootTest(properties = {
        "excel.file.upload-dir=${java.io.tmpdir}/h7-jobs-test/upload",
        "excel.file.temp-dir=${java.io.tmpdir}/h7-jobs-test/temp",
        "excel.file.output-dir=${java.io.tmpdir}/h7-jobs-test/output" })
@AutoConfigureMockMvc
class TemplateGenJobsTest {

    // The second cell writes "{ city }" with inner spaces, yet analyze must report "city" and
    // generation must fill "Paris", so placeholder names are matched with the spaces around them
    // dropped.
    static final String[][] TEMPLATE = { { "Name: {name}" }, { "{ city }" } };
    // The first row is the header whose names become the keys of each data row; two data rows give
    // two output files or sheets.
    static final String[][] PEOPLE = { { "name", "city" }, { "Ann", "Paris" }, { "Bob", "Rome" } };

    @Autowired
    MockMvc mvc;

    // Extra params are read as name/value pairs, so generate(out, "conflictMode", "rename") adds
    // conflictMode=rename; an odd count throws ArrayIndexOutOfBoundsException at params[i + 1].
    private MockMultipartHttpServletRequestBuilder generate(String outputPath, String... params) throws Exception {
        MockMultipartHttpServletRequestBuilder req = multipart("/templateGenerate/generate")
                .file(file("template", "t.xlsx", xlsx("T", TEMPLATE))).file(file("dataSource", "d.xlsx", xlsx("D", PEOPLE)));
        // With the pattern "{name}", the rows yield Ann.xlsx and Bob.xlsx.
        req.param("outputPath", outputPath).param("fileNamePattern", "{name}");
        for (int i = 0; i < params.length; i += 2) {
            req.param(params[i], params[i + 1]);
        }
        return req;
    }

    // Maps each archive entry name to its bytes for the status map's taskId; the TreeMap sorts the
    // names, so containsExactly checks alphabetical order rather than archive order.
    private Map<String, byte[]> zip(Map<?, ?> status) throws Exception {
        byte[] bytes = mvc.perform(get("/templateGenerate/download").param("taskId", (String) status.get("taskId")))
                .andReturn().getResponse().getContentAsByteArray();
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                // readAllBytes on a ZipInputStream reads only to the end of the current entry.
                files.put(e.getName(), zip.readAllBytes());
            }
        }
        return files;
    }

    @Test
    void analyzeListsPlaceholdersAndHeaders() throws Exception {
        String body = mvc.perform(multipart("/templateGenerate/analyze").file(file("template", "t.xlsx", xlsx("T", TEMPLATE)))
                .file(file("dataSource", "d.xlsx", xlsx("D", PEOPLE)))).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        Map<?, ?> result = JSON.readValue(body, Map.class);
        assertThat(result.get("placeholders")).isEqualTo(List.of("name", "city"));
        assertThat(result.get("headers")).isEqualTo(List.of("name", "city"));
        // Preview rows are maps keyed by header, and Map equality ignores key order.
        assertThat(result.get("previewData")).isEqualTo(List.of(Map.of("name", "Ann", "city", "Paris"), Map.of("name", "Bob", "city", "Rome")));

        // A CSV data source is read as CSV
        String csv = mvc.perform(multipart("/templateGenerate/analyze").file(file("template", "t.xlsx", xlsx("T", TEMPLATE)))
                .file(new MockMultipartFile("dataSource", "d.csv", "text/csv", "name,city\nAnn,Paris\n".getBytes(StandardCharsets.UTF_8))))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Only the file name and text/csv type differ from the xlsx upload, and the same one-row
        // preview must come back.
        assertThat(JSON.readValue(csv, Map.class).get("previewData")).isEqualTo(List.of(Map.of("name", "Ann", "city", "Paris")));
    }

    @Test
    void generateOneFilePerRowThenRenameOrSkipOnConflict() throws Exception {
        String out = "h7-" + UUID.randomUUID();
        // The first run in the empty folder writes both files under their plain names.
        Map<String, byte[]> files = zip(run(mvc, generate(out)));
        assertThat(files.keySet()).containsExactly("Ann.xlsx", "Bob.xlsx");
        assertThat(text(files.get("Ann.xlsx"))).isEqualTo("[T]\nName: Ann\nParis\n");

        // Ann.xlsx and Bob.xlsx already exist from the first run, so rename gives each a "(1)"
        // suffix, and the archive holds only this run's files.
        assertThat(zip(run(mvc, generate(out, "conflictMode", "rename"))).keySet()).containsExactly("Ann(1).xlsx", "Bob(1).xlsx");
        Map<?, ?> skipped = run(mvc, generate(out, "conflictMode", "skip"));
        // Both targets exist, so skip writes nothing: 0 files and 2 skipped, checked in the
        // toString of "result".
        assertThat(skipped.get("result").toString()).contains("fileCount=0").contains("skippedCount=2");

        // Two rows of one name with overwrite give one file
        Map<?, ?> overwritten = run(mvc, multipart("/templateGenerate/generate").file(file("template", "t.xlsx", xlsx("T", TEMPLATE)))
                .file(file("dataSource", "d.xlsx", xlsx("D", PEOPLE))).param("outputPath", out).param("fileNamePattern", "one")
                .param("conflictMode", "overwrite"));
        // The fixed pattern "one" points both rows at one.xlsx; the second overwrites the first,
        // leaving one archive entry.
        assertThat(zip(overwritten).keySet()).containsExactly("one.xlsx");

        String body = mvc.perform(generate(out, "conflictMode", "merge")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // "merge" is not an accepted mode, so the response carries the error text instead of a
        // task.
        assertThat(body).contains("不支持的文件冲突处理方式");

        // A relative output path stays inside the output folder
        String outside = "h7-" + UUID.randomUUID();
        // Against the output folder, "../" + outside would resolve to h7-jobs-test/<outside>; the
        // request must be refused and that folder must not exist afterwards.
        body = mvc.perform(generate("../" + outside)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(body).contains("Path traversal detected");
        assertThat(Path.of(System.getProperty("java.io.tmpdir"), "h7-jobs-test", outside)).doesNotExist();
    }

    @Test
    void generateOneFileWithASheetPerRow() throws Exception {
        // In single mode every row becomes one sheet named by the pattern inside a single
        // workbook, and the file takes the first row's name, Ann.xlsx.
        Map<String, byte[]> files = zip(run(mvc, generate("h7-" + UUID.randomUUID(), "generateMode", "single")));
        assertThat(text(files.get("Ann.xlsx"))).isEqualTo("[Ann]\nName: Ann\nParis\n[Bob]\nName: Bob\nRome\n");
    }

    @Test
    void generateKeepsTheTemplateFormatInTheChosenFolder(@TempDir Path dir) throws Exception {
        // A folder whose name has a dot is still the folder; an .xls template gives .xls files
        Path dotted = Files.createDirectories(dir.resolve("Q1.2024"));
        byte[] xls;
        // Builds a one-cell .xls (HSSF) template in memory so the output format can be checked.
        try (Workbook wb = new HSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            wb.createSheet("T").createRow(0).createCell(0).setCellValue("Name: {name}");
            wb.write(bytes);
            xls = bytes.toByteArray();
        }
        run(mvc, multipart("/templateGenerate/generate").file(file("template", "t.xls", xls))
                .file(file("dataSource", "d.xlsx", xlsx("D", PEOPLE))).param("outputPath", dotted.toString()).param("fileNamePattern", "{name}"));
        // The files must land directly inside Q1.2024, with the .xls extension taken from the
        // template.
        assertThat(dotted.toFile().list()).containsExactlyInAnyOrder("Ann.xls", "Bob.xls");
    }

    @Test
    void cancelStopsTheGeneration(@TempDir Path dir) throws Exception {
        // A header plus 400 people means a finished run writes 400 files, so a count under 400
        // shows that cancel stopped the work early.
        String[][] rows = new String[401][];
        rows[0] = PEOPLE[0];
        for (int i = 1; i < rows.length; i++) {
            rows[i] = new String[] { "p" + i, "c" };
        }
        String body = mvc.perform(multipart("/templateGenerate/generate").file(file("template", "t.xlsx", xlsx("T", TEMPLATE)))
                .file(file("dataSource", "d.xlsx", xlsx("D", rows))).param("outputPath", dir.toString()).param("fileNamePattern", "{name}"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        String taskId = (String) JSON.readValue(body, Map.class).get("taskId");
        // Polls with no time limit until the first file appears, so the cancel arrives while
        // generation is running.
        while (count(dir) == 0) {
            Thread.sleep(10);
        }
        mvc.perform(post("/templateGenerate/cancel").param("taskId", taskId));
        // Starting before at -1 forces at least one pass; the loop ends once the count holds
        // steady over 500 ms, meaning writing has stopped.
        for (long before = -1; before != count(dir);) {
            before = count(dir);
            Thread.sleep(500);
        }
        assertThat(count(dir)).isLessThan(400);
        String status = mvc.perform(get("/templateGenerate/status/" + taskId)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(JSON.readValue(status, Map.class).get("status")).isEqualTo("cancelled");
        // A cancelled task offers no archive, so download answers 404.
        assertThat(mvc.perform(get("/templateGenerate/download").param("taskId", taskId)).andReturn().getResponse().getStatus()).isEqualTo(404);
    }

    // Counts regular files at any depth under dir, leaving out the folders themselves.
    private static long count(Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    @Test
    void fillingLeavesTheTemplateUnchanged(@TempDir Path dir) throws Exception {
        File template = dir.resolve("t.xlsx").toFile();
        byte[] bytes = xlsx("T", TEMPLATE);
        Files.write(template.toPath(), bytes);
        List<Map<String, Object>> rows = List.of(Map.of("name", "Ann", "city", "Paris"));
        // Calls the utility directly with a progress callback that does nothing; the template file
        // on disk is the input.
        ExcelUtil.batchGenerateExcel(template, rows, dir.toFile(), "{name}", "overwrite", (p, m) -> { });
        ExcelUtil.generateSingleFileMultiSheet(template, rows, dir.toFile(), "all", "overwrite", (p, m) -> { });
        // Neither fill may write back to the template file, so its bytes must match the original
        // exactly.
        assertThat(Files.readAllBytes(template.toPath())).isEqualTo(bytes);
        // The fixed pattern "all" names both the file and its one sheet, because there is only one
        // row.
        assertThat(text(Files.readAllBytes(dir.resolve("all.xlsx")))).isEqualTo("[all]\nName: Ann\nParis\n");
    }
}
