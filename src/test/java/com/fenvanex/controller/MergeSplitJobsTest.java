/*
 * Holds the helpers shared by both job test classes and the tests for the Excel, CSV and folder
 * merge and split endpoints. A test builds input bytes with xlsx, wraps them with file and passes
 * the request to run, which reads the task id from the response, polls status until the task ends,
 * then downloads and unzips the result; failed takes the same path but requires the task to fail.
 * sheets and firstSheet turn output workbooks into nested lists of formatted cell text, so
 * assertions compare plain strings.
 */
package com.fenvanex.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

@SpringBootTest(properties = {
        "excel.file.upload-dir=${java.io.tmpdir}/h6-jobs-test/upload",
        "excel.file.temp-dir=${java.io.tmpdir}/h6-jobs-test/temp",
        "excel.file.output-dir=${java.io.tmpdir}/h6-jobs-test/output" })
@AutoConfigureMockMvc
class MergeSplitJobsTest {

    // Header plus three data rows, two of them Paris, so a split on city yields a two-row Paris
    // file and a one-row Rome file.
    static final String[][] PEOPLE = { { "name", "city" }, { "Ann", "Paris" }, { "Bob", "Rome" }, { "Cid", "Paris" } };

    @Autowired
    MockMvc mvc;

    // ---- shared helpers (also used by ConvertJobsTest) ----

    static byte[] xlsx(Object... nameAndRows) throws Exception {
        // Arguments alternate sheet name and String[][] rows, so xlsx("A", r1, "B", r2) makes two
        // sheets in that order; an odd count fails on the missing rows array, and every cell is
        // written as a string.
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < nameAndRows.length; i += 2) {
                Sheet s = wb.createSheet((String) nameAndRows[i]);
                // An empty rows array leaves the sheet without rows; an empty inner array still
                // creates a row, just with no cells.
                String[][] rows = (String[][]) nameAndRows[i + 1];
                for (int r = 0; r < rows.length; r++) {
                    Row row = s.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    // The content type is always generic; only the parameter name, file name and bytes vary.
    static MockMultipartFile file(String param, String name, byte[] bytes) {
        return new MockMultipartFile(param, name, "application/octet-stream", bytes);
    }

    /** Posts the request, waits for the task and returns its downloaded files by name. */
    static Map<String, byte[]> run(MockMvc mvc, RequestBuilder req) throws Exception {
        String body = mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The task id is taken with a regex on the raw JSON, so a taskId field anywhere in the
        // body matches; when none is found the assertion message is the whole body.
        Matcher m = Pattern.compile("\"taskId\":\"([^\"]+)\"").matcher(body);
        assertThat(m.find()).as(body).isTrue();
        String taskId = m.group(1);
        Map<?, ?> data = status(mvc, taskId);
        // A task that ends failed or cancelled fails the test here, with the full status map as
        // the message.
        assertThat(data.get("status")).as(String.valueOf(data)).isEqualTo("completed");
        byte[] bytes = mvc.perform(get("/api/v1/tasks/" + taskId + "/download")).andReturn().getResponse()
                .getContentAsByteArray();
        // A TreeMap keeps names sorted, so out.values().iterator().next() yields the
        // alphabetically first file.
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
                if (!e.isDirectory()) {
                    // Directory parts are stripped, so a/b/c.xlsx is stored as c.xlsx; when two
                    // entries share a base name the later one replaces the earlier.
                    files.put(e.getName().replaceAll(".*/", ""), zin.readAllBytes());
                }
            }
        }
        return files;
    }

    // Polls the status endpoint up to 200 times with 50 ms pauses, about ten seconds plus request
    // time, returning the data object once the status is completed, failed or cancelled, and
    // otherwise throwing an AssertionError naming the task.
    static Map<?, ?> status(MockMvc mvc, String taskId) throws Exception {
        for (int i = 0; i < 200; i++) {
            String s = mvc.perform(get("/api/v1/tasks/" + taskId + "/status")).andReturn().getResponse()
                    .getContentAsString(StandardCharsets.UTF_8);
            // The data field holds the task status and, for failed tasks, the error read by
            // callers.
            Map<?, ?> data = (Map<?, ?>) new ObjectMapper().readValue(s, Map.class).get("data");
            if (data.get("status").toString().matches("completed|failed|cancelled")) {
                return data;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("task did not finish: " + taskId);
    }

    // Repeats run's request and polling but requires status failed and skips the download,
    // returning the status data so callers can check its error.
    static Map<?, ?> failed(MockMvc mvc, RequestBuilder req) throws Exception {
        String body = mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"taskId\":\"([^\"]+)\"").matcher(body);
        assertThat(m.find()).as(body).isTrue();
        Map<?, ?> data = status(mvc, m.group(1));
        assertThat(data.get("status")).isEqualTo("failed");
        return data;
    }

    /** Sheet name to rows of cell text, for each sheet of the workbook. */
    static Map<String, List<List<String>>> sheets(byte[] bytes) throws Exception {
        // A LinkedHashMap keeps sheets in workbook order, which containsExactly on keySet depends
        // on.
        Map<String, List<List<String>>> result = new java.util.LinkedHashMap<>();
        // DataFormatter renders cells as displayed, so a date comes back as formatted text rather
        // than its serial number.
        DataFormatter f = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(bytes))) {
            for (Sheet s : wb) {
                List<List<String>> rows = new ArrayList<>();
                // The iterators skip rows and cells that were never created, so a created but
                // empty row appears as an empty list.
                for (Row r : s) {
                    List<String> cells = new ArrayList<>();
                    for (Cell c : r) {
                        cells.add(f.formatCellValue(c));
                    }
                    rows.add(cells);
                }
                result.put(s.getSheetName(), rows);
            }
        }
        return result;
    }

    static List<List<String>> firstSheet(byte[] bytes) throws Exception {
        // Throws NoSuchElementException when the workbook has no sheets.
        return sheets(bytes).values().iterator().next();
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---- one test per job ----

    @Test
    void excelMergeKeepsOneHeaderOrGivesASheetPerFileOrCsv() throws Exception {
        byte[] a = xlsx("Data", PEOPLE);
        byte[] b = xlsx("Data", new String[][] { { "name", "city" }, { "Dan", "Oslo" } });

        // Both uploads share a header; 5 rows means 1 header + 3 rows from a + 1 from b, so the
        // second header is dropped.
        Map<String, byte[]> out = run(mvc, multipart("/mergeSplit/merge").file(file("files", "a.xlsx", a))
                .file(file("files", "b.xlsx", b)));
        assertThat(firstSheet(out.get("merged.xlsx"))).hasSize(5).first().isEqualTo(List.of("name", "city"));

        // mergeType file gives one sheet per upload, named after the file without its extension.
        out = run(mvc, multipart("/api/excel/merge").file(file("files", "a.xlsx", a)).file(file("files", "b.xlsx", b))
                .param("mergeType", "file").param("outputFileName", "m"));
        assertThat(sheets(out.get("m.xlsx")).keySet()).containsExactly("a", "b");
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.get("m.xlsx")))) {
            // each source style is cloned once, not once per cell
            assertThat(wb.getNumCellStyles()).isLessThanOrEqualTo(3);
        }
        // a date in an .xls source keeps its format, a link its target, and two uploads of one name are both merged
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        // Builds an .xls holding a numeric cell with a built-in date format, to check the format
        // survives the merge.
        try (HSSFWorkbook old = new HSSFWorkbook()) {
            Sheet s = old.createSheet("Data");
            s.createRow(0).createCell(0).setCellValue("day");
            Cell day = s.createRow(1).createCell(0);
            day.setCellValue(45000);
            day.setCellStyle(old.createCellStyle());
            day.getCellStyle().setDataFormat((short) 14);
            old.write(xls);
        }
        byte[] e = xlsx("Data", new String[][] { { "name", "city" }, { "Eve", "Lima" } });
        // Two uploads share the name b.xlsx, and the expected list has one entry per upload in
        // upload order, so neither replaces the other.
        out = run(mvc, multipart("/api/excel/merge").file(file("files", "p.xls", xls.toByteArray()))
                .file(file("files", "b.xlsx", ExtractJobsTest.data())).file(file("files", "b.xlsx", e)).param("mergeType", "file").param("outputFileName", "m"));
        // The first cell of each sheet's second row: the formatted .xls date, then Ann and Eve
        // from the two b.xlsx uploads.
        assertThat(sheets(out.get("m.xlsx")).values()).extracting(rows -> rows.get(1).get(0)).containsExactly("3/15/23", "Ann", "Eve");

        out = run(mvc, multipart("/api/v1/excel/mergeAsync").file(file("files", "a.xlsx", a))
                .file(file("files", "b.xlsx", b)).param("mergeType", "sheet").param("outputFileName", "m")
                .param("outputFormat", "csv"));
        // The CSV output starts with a byte order mark and ends lines with CRLF although both
        // inputs are workbooks.
        assertThat(text(out.get("m.csv"))).isEqualTo("\uFEFFname,city\r\nAnn,Paris\r\nBob,Rome\r\nCid,Paris\r\nDan,Oslo\r\n");
    }

    @Test
    void excelSplitByRowsSheetColumnsAndCondition() throws Exception {
        byte[] src = xlsx("One", PEOPLE, "Two", new String[][] { { "x" } });

        // Three data rows at two per file give two files; p_2 holds only Cid below the repeated
        // header.
        Map<String, byte[]> out = run(mvc, multipart("/mergeSplit/split").file(file("files", "p.xlsx", src))
                .param("splitSize", "2"));
        assertThat(out).hasSize(2);
        assertThat(firstSheet(out.get("p_2.xlsx"))).containsExactly(List.of("name", "city"), List.of("Cid", "Paris"));

        out = run(mvc, multipart("/api/excel/split").file(file("files", "p.xlsx", src)).param("splitType", "sheet"));
        assertThat(out.keySet()).containsExactly("One.xlsx", "Two.xlsx");

        out = run(mvc, multipart("/api/v1/excel/splitAsync").file(file("files", "p.xlsx", src))
                .param("splitType", "condition").param("conditionColumn", "B"));
        assertThat(firstSheet(out.get("p_Rome.xlsx"))).containsExactly(List.of("name", "city"), List.of("Bob", "Rome"));
    }

    @Test
    void folderMergeReadsTheExcelFilesOfAFolder() throws Exception {
        // The folder mixes two workbooks with a text file and a ~$ lock file; the 5-row result
        // shows only the two workbooks are merged.
        Path dir = Files.createTempDirectory("h6-folder");
        Files.write(dir.resolve("a.xlsx"), xlsx("Data", PEOPLE));
        Files.write(dir.resolve("b.xlsx"), xlsx("Data", new String[][] { { "name", "city" }, { "Dan", "Oslo" } }));
        Files.writeString(dir.resolve("note.txt"), "not excel");
        Files.writeString(dir.resolve("~$a.xlsx"), "lock file of an open workbook");

        Map<String, byte[]> out = run(mvc, multipart("/api/excel/folder/mergeByFolder")
                .param("folderPath", dir.toString()).param("mergeType", "sheet").param("outputFileName", "f"));
        assertThat(firstSheet(out.get("f.xlsx"))).hasSize(5).last().isEqualTo(List.of("Dan", "Oslo"));

        out = run(mvc, multipart("/api/v1/folder/merge").param("folderPath", dir.toString())
                .param("mergeType", "file").param("outputFileName", "f"));
        assertThat(sheets(out.get("f.xlsx")).keySet()).containsExactly("a", "b");

        Map<?, ?> bad = failed(mvc, multipart("/api/v1/folder/merge")
                .param("folderPath", new File(dir.toFile(), "missing").getPath()).param("mergeType", "file"));
        // The missing folder is reported through the task's error, not the initial response.
        assertThat(bad.get("error").toString()).contains("文件夹不存在");
    }

    @Test
    void csvSplitAndMergeKeepTheHeaderOnce() throws Exception {
        byte[] csv = "\uFEFFname,city\nAnn,Paris\nBob,Rome\nCid,Paris\n".getBytes(StandardCharsets.UTF_8);
        byte[] csv2 = "\uFEFFname,city\nDan,Oslo\n".getBytes(StandardCharsets.UTF_8);

        Map<String, byte[]> out = run(mvc, multipart("/api/csv/splitByRows").file(file("files", "c.csv", csv))
                .param("rowsPerFile", "2"));
        // rowsPerFile 2 over three data rows leaves Cid alone in the second file, under a repeated
        // header; LF input becomes CRLF output.
        assertThat(text(out.get("c_2.csv"))).isEqualTo("\uFEFFname,city\r\nCid,Paris\r\n");

        out = run(mvc, multipart("/api/csv/merge").file(file("files", "c.csv", csv)).file(file("files", "d.csv", csv2))
                .param("outputFileName", "m"));
        assertThat(text(out.get("m.csv"))).isEqualTo("\uFEFFname,city\r\nAnn,Paris\r\nBob,Rome\r\nCid,Paris\r\nDan,Oslo\r\n");
        // backslashes are plain text
        byte[] paths = "path\nC:\\new\\table\n".getBytes(StandardCharsets.UTF_8);
        out = run(mvc, multipart("/api/csv/merge").file(file("files", "p.csv", paths)).param("outputFileName", "p"));
        // The \n and \t sequences stay literal characters instead of becoming a newline or a tab.
        assertThat(text(out.get("p.csv"))).isEqualTo("\uFEFFpath\r\nC:\\new\\table\r\n");

        out = run(mvc, multipart("/api/v1/csv/splitAsync").file(file("files", "c.csv", csv))
                .param("splitType", "condition").param("conditionColumn", "2"));
        // For CSV the condition column is a number, where 2 selects city, unlike the letter used
        // for workbooks.
        assertThat(text(out.get("c_Paris.csv"))).isEqualTo("\uFEFFname,city\r\nAnn,Paris\r\nCid,Paris\r\n");

        byte[] semi = "a;b\n1;2\n".getBytes(StandardCharsets.UTF_8);
        out = run(mvc, multipart("/api/v1/csv/mergeAsync").file(file("files", "s.csv", semi))
                .file(file("files", "t.csv", semi)).param("delimiter", ";").param("outputFileName", "m"));
        // The header is written once across both inputs and the ";" delimiter is kept.
        assertThat(text(out.get("m.csv"))).isEqualTo("\uFEFFa;b\r\n1;2\r\n1;2\r\n");
    }

    // ---- rules the jobs rest on ----

    @Test
    void splitModesRejectUnknownTypesAndSplitBySizeAndColumns() throws Exception {
        // Only the presence of output and the start of the alphabetically first file are checked,
        // since run's TreeMap orders files by name.
        byte[] csv = "h\n1111111111\n2222222222\n3333333333\n".getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> out = run(mvc, multipart("/api/v1/csv/splitAsync").file(file("files", "c.csv", csv))
                .param("splitType", "size").param("splitSize", "1"));
        assertThat(out).isNotEmpty();
        assertThat(text(out.values().iterator().next())).startsWith("\uFEFFh\r\n1111111111");

        out = run(mvc, multipart("/api/v1/excel/splitAsync")
                .file(file("files", "w.xlsx", xlsx("S", new String[][] { { "a", "b", "c" }, { "1", "2", "3" } })))
                .param("splitType", "column").param("splitCount", "2"));
        assertThat(out).hasSize(2);

        // An unknown splitType fails the task with an error naming that value, for CSV and
        // workbooks alike.
        assertThat(failed(mvc, multipart("/api/v1/csv/splitAsync").file(file("files", "c.csv", csv))
                .param("splitType", "zzz")).get("error").toString()).contains("zzz");
        assertThat(failed(mvc, multipart("/api/v1/excel/splitAsync").file(file("files", "w.xlsx", xlsx("S", PEOPLE)))
                .param("splitType", "zzz")).get("error").toString()).contains("zzz");
    }
}
