/*
 * Tests the extraction endpoints, which run as background tasks. Each test uploads a workbook, has
 * run poll the task status until it finishes, then fetches the result with download (or
 * /extract/download) and checks it through text and only. data() is the usual fixture: a header,
 * two people, an empty row, a picture at B5 and a hyperlink on A2. The static helpers here are
 * also shared with other test classes, so changing what they accept or return affects those
 * classes too.
 */
package com.fenvanex.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

@SpringBootTest(properties = {
        "excel.file.upload-dir=${java.io.tmpdir}/h7-jobs-test/upload",
        "excel.file.temp-dir=${java.io.tmpdir}/h7-jobs-test/temp",
        "excel.file.output-dir=${java.io.tmpdir}/h7-jobs-test/output" })
@AutoConfigureMockMvc
class ExtractJobsTest {

    // One shared mapper reads task status responses and writes template rules back out as a
    // request parameter.
    static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    MockMvc mvc;

    // ---- shared helpers (also used by the RuleImport, TemplateGen and History tests) ----

    /** A workbook with one sheet per name; a cell value "IMG" becomes a picture anchored there. */
    static byte[] xlsx(Object... nameAndRows) throws Exception {
        // Arguments alternate a sheet name and a String[][]; an odd count or any other type fails
        // with an array-index or cast exception. Each "IMG" cell gets no value, only a 2x2 PNG
        // anchored over exactly that cell, from (r, c) to (r + 1, c + 1).
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < nameAndRows.length; i += 2) {
                Sheet s = wb.createSheet((String) nameAndRows[i]);
                String[][] rows = (String[][]) nameAndRows[i + 1];
                for (int r = 0; r < rows.length; r++) {
                    Row row = s.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        if (!"IMG".equals(rows[r][c])) {
                            row.createCell(c).setCellValue(rows[r][c]);
                            continue;
                        }
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
                        ClientAnchor a = wb.getCreationHelper().createClientAnchor();
                        a.setRow1(r);
                        a.setCol1(c);
                        a.setRow2(r + 1);
                        a.setCol2(c + 1);
                        s.createDrawingPatriarch().createPicture(a, wb.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG));
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    static MockMultipartFile file(String param, String name, byte[] bytes) {
        // Every upload is labelled with the xlsx content type, even the HTML and CSV uploads in
        // other tests.
        return new MockMultipartFile(param, name, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", bytes);
    }

    /** Posts the request, waits for its task to complete and returns the task's status data. */
    static Map<?, ?> run(MockMvc mvc, MockHttpServletRequestBuilder req) throws Exception {
        // The task id is taken from the raw body with a regex, so this works whatever wrapping the
        // start response uses.
        String body = mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"taskId\":\"([^\"]+)\"").matcher(body);
        assertThat(m.find()).as(body).isTrue();
        Map<?, ?> data = null;
        // Polls at most 200 times, 50 ms apart, about 10 seconds, and stops on any status other
        // than running or pending. The completed assertion then fails, printing the whole status
        // map, both for a failed task and for one still running at the time limit.
        for (int i = 0; i < 200; i++) {
            data = (Map<?, ?>) JSON.readValue(mvc.perform(get("/api/v1/tasks/" + m.group(1) + "/status"))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), Map.class).get("data");
            if (!"running".equals(data.get("status")) && !"pending".equals(data.get("status"))) {
                break;
            }
            Thread.sleep(50);
        }
        assertThat(data.get("status")).as(String.valueOf(data)).isEqualTo("completed");
        return data;
    }

    /** Downloads the task's result through /api/v1/tasks/{id}/download; a lone xlsx comes back as "result.xlsx". */
    static Map<String, byte[]> download(MockMvc mvc, Map<?, ?> status) throws Exception {
        MockHttpServletResponse response = mvc.perform(get("/api/v1/tasks/" + status.get("taskId") + "/download")).andReturn().getResponse();
        byte[] bytes = response.getContentAsByteArray();
        Map<String, byte[]> files = new TreeMap<>();
        // A single xlsx result comes back as the file itself, anything else as a zip. A missing
        // header becomes the text "null" and takes the zip path.
        if (String.valueOf(response.getHeader("Content-Disposition")).endsWith(".xlsx")) {
            files.put("result.xlsx", bytes);
            return files;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                // Entries are kept in a TreeMap keyed by path, so names are sorted and only()
                // finds matches in that order.
                files.put(e.getName(), zip.readAllBytes());
            }
        }
        return files;
    }

    /** Every sheet's rows as "a|b|c" lines. */
    static String text(byte[] workbook) throws Exception {
        // Output looks like "[Data]\nname|age|city\n". A "|" goes only before cells past column 0
        // that exist, so empty cells leave no separator: cells in A and C alone give "a|c".
        StringBuilder sb = new StringBuilder();
        DataFormatter f = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(workbook))) {
            for (Sheet s : wb) {
                sb.append('[').append(s.getSheetName()).append("]\n");
                for (Row r : s) {
                    for (Cell c : r) {
                        sb.append(c.getColumnIndex() > 0 ? "|" : "").append(f.formatCellValue(c));
                    }
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    static String only(Map<String, byte[]> files, String suffix) {
        // Returns the first name, in the map's sorted order, that ends with the suffix; if none
        // does, it throws an AssertionError listing every name.
        return files.keySet().stream().filter(n -> n.endsWith(suffix)).findFirst().orElseThrow(() -> new AssertionError(files.keySet()));
    }

    static byte[] data() throws Exception {
        // Row 3 is empty, and row 4 holds an empty string in A5 and a picture at B5, so extractors
        // must skip blank and picture-only rows.
        byte[] plain = xlsx("Data", new String[][] { { "name", "age", "city" }, { "Ann", "30", "Paris" }, { "Bob", "41", "Rome" },
                {}, { "", "IMG" } });
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(plain)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Hyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.URL);
            link.setAddress("https://example.com/x");
            // The link goes on A2, the "Ann" cell, which the hyperlink tests look for together
            // with its sheet and address.
            wb.getSheetAt(0).getRow(1).getCell(0).setHyperlink(link);
            wb.write(out);
            return out.toByteArray();
        }
    }

    // ---- jobs ----

    @Test
    void extractImagesAndContent() throws Exception {
        Map<String, byte[]> images = download(mvc, run(mvc, multipart("/extract/image").file(file("files", "data.xlsx", data()))));
        // The picture's entry path has the sheet name right after a slash, so images are grouped
        // by sheet.
        assertThat(only(images, ".png")).contains("/Data_");

        // The first row is kept in the merged content
        Map<?, ?> content = run(mvc, multipart("/extract/content").file(file("files", "data.xlsx", data())).param("includeHeader", "true"));
        byte[] xlsx = mvc.perform(get("/extract/download").param("taskId", (String) content.get("taskId"))).andReturn()
                .getResponse().getContentAsByteArray();
        // The empty row and the picture row are dropped from the merged sheet, leaving the header
        // and the two data rows.
        assertThat(text(xlsx)).isEqualTo("[Extracted Data]\nname|age|city\nAnn|30|Paris\nBob|41|Rome\n");
    }

    @Test
    void dataExtractJobs() throws Exception {
        // A range from A1 keeps its first row
        Map<String, byte[]> csv = download(mvc, run(mvc, multipart("/dataExtract/extractContent").file(file("files", "data.xlsx", data()))
                .param("extractRange", "specific").param("rangeAddress", "A1:B2")));
        // The range A1:B2 gives the header and Ann's first two columns, with CRLF endings and no
        // byte order mark.
        assertThat(new String(csv.get(only(csv, ".csv")), StandardCharsets.UTF_8)).isEqualTo("name,age\r\nAnn,30\r\n");
        assertThat(download(mvc, run(mvc, multipart("/dataExtract/extractImages").file(file("files", "data.xlsx", data())))))
                .containsKey("image_001.png");
        Map<String, byte[]> links = download(mvc, run(mvc, multipart("/dataExtract/extractHyperlinks").file(file("files", "data.xlsx", data()))));
        // The leading "|" means at least one column comes before the sheet name, followed by the
        // address, the link target and the cell text.
        assertThat(text(links.get(only(links, ".xlsx")))).contains("|Data|A2|https://example.com/x|Ann");
        Map<String, byte[]> cells = download(mvc, run(mvc, multipart("/dataExtract/extractSpecified").file(file("files", "data.xlsx", data()))
                .param("cellAddresses", "A2", "C3")));
        // The values of A2 and C3, "Ann" and "Rome", end up in one row after the sheet name.
        assertThat(text(cells.get(only(cells, ".xlsx")))).contains("|Data|Ann|Rome");
    }

    @Test
    void v1ExtractJobs() throws Exception {
        Map<String, byte[]> json = download(mvc, run(mvc, multipart("/api/v1/extract/content").file(file("files", "data.xlsx", data()))
                .param("outputFormat", "json").param("extractRange", "sheet").param("sheetName", "Data")));
        // JSON rows are keyed by column index as strings, the same layout as in format conversion.
        assertThat(new String(json.get(only(json, ".json")), StandardCharsets.UTF_8)).startsWith("[{\"0\":\"name\"").contains("\"2\":\"Rome\"");
        Map<String, byte[]> images = download(mvc, run(mvc, multipart("/api/v1/extract/images").file(file("files", "data.xlsx", data()))));
        assertThat(only(images, ".png")).endsWith("/image_001.png");
        Map<String, byte[]> links = download(mvc, run(mvc, multipart("/api/v1/extract/hyperlinks").file(file("files", "data.xlsx", data()))));
        assertThat(text(links.get(only(links, ".xlsx")))).contains("https://example.com/x");
        Map<String, byte[]> rows = download(mvc, run(mvc, multipart("/api/v1/extract/specified").file(file("files", "data.xlsx", data()))
                .param("keyword", "Bob")));
        // The keyword hit reports the 1-based row number 3 for Bob, followed by that row's cells.
        assertThat(text(rows.get(only(rows, ".xlsx")))).contains("|Data|3|Bob|41|Rome");
        // With extractImages a cell holding a picture gets the picture, the others their text
        rows = download(mvc, run(mvc, multipart("/api/v1/extract/specified").file(file("files", "data.xlsx", data()))
                .param("cellAddresses", "A2", "B5").param("extractImages", "true")));
        assertThat(text(rows.get(only(rows, ".xlsx")))).contains("|Data|Ann");
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(rows.get(only(rows, ".xlsx"))))) {
            assertThat(wb.getAllPictures()).hasSize(1);
        }
    }

    @Test
    void templateRulesExtractIntoSummaryWithImages() throws Exception {
        // A placeholder in a sheet's first row becomes a rule as well
        byte[] template = xlsx("Form", new String[][] { { "[Name]" }, { "age", "[Age]" }, {}, { "[照片]" } });
        String analyzed = mvc.perform(multipart("/api/v1/extract/template/analyze").file(file("file", "tpl.xlsx", template)))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The rules returned by analyze are sent back as they are, as the JSON rules parameter of
        // the process call.
        Object rules = JSON.readValue(analyzed, Map.class).get("data");
        assertThat(JSON.writeValueAsString(rules)).contains("\"name\":\"Name\",\"sheetName\":\"Form\",\"cell\":\"A1\",\"type\":\"WHOLE_CELL\"")
                .contains("\"cell\":\"A4\",\"type\":\"IMAGE\"");

        // Plain A1-style cells are read from the rule's sheet
        byte[] source = xlsx("Form", new String[][] { { "Person1" }, { "age", "21" }, {}, { "IMG" } });
        Map<String, byte[]> out = download(mvc, run(mvc, multipart("/api/v1/extract/process").file(file("files", "src1.xlsx", source))
                .param("rules", JSON.writeValueAsString(rules))));
        // The summary sheet has a header row followed by one row per source file, and an image
        // column holding the picture's path inside the result zip.
        assertThat(text(out.get(only(out, ".xlsx")))).contains("源文件名|Name|Age|照片|错误信息\nsrc1.xlsx|Person1|21|image/src1.xlsx_照片.png");
        // The picture is stored under image/ with the source name and the placeholder name; no
        // failure log means every rule matched.
        assertThat(out).containsKey("image/src1.xlsx_照片.png").doesNotContainKey("处理失败日志.txt");
    }
}
