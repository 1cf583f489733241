/*
 * Drives the sheet, format-conversion and content-processing endpoints end to end through MockMvc,
 * building every input file in memory. Each job call goes through the helpers of
 * MergeSplitJobsTest: run posts the request, waits for the task to end and unzips its download
 * into a map keyed by base file name, while failed expects the task to fail and returns its status
 * data. Outputs are read back with Apache POI, ImageIO or as UTF-8 text, so the assertions check
 * real file contents rather than response fields.
 */
package com.fenvanex.controller;

import static com.fenvanex.controller.MergeSplitJobsTest.failed;
import static com.fenvanex.controller.MergeSplitJobsTest.file;
import static com.fenvanex.controller.MergeSplitJobsTest.firstSheet;
import static com.fenvanex.controller.MergeSplitJobsTest.run;
import static com.fenvanex.controller.MergeSplitJobsTest.sheets;
import static com.fenvanex.controller.MergeSplitJobsTest.text;
import static com.fenvanex.controller.MergeSplitJobsTest.xlsx;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The property set is identical to MergeSplitJobsTest's, so Spring's test context cache can serve
 * both classes from one application context.
 */
@SpringBootTest(properties = {
        "excel.file.upload-dir=${java.io.tmpdir}/h6-jobs-test/upload",
        "excel.file.temp-dir=${java.io.tmpdir}/h6-jobs-test/temp",
        "excel.file.output-dir=${java.io.tmpdir}/h6-jobs-test/output" })
@AutoConfigureMockMvc
class ConvertJobsTest {

    // The second and third rows are identical, so removing duplicates should drop exactly one row.
    static final String[][] ROWS = { { "h1", "h2" }, { "a", "b" }, { "a", "b" } };
    // The empty middle array creates a row with no cells, which sheets reads back as an empty
    // list, showing whether blank rows survive.
    static final String[][] GAP = { { "h1", "h2" }, {}, { "a", "b" } };

    @Autowired
    MockMvc mvc;

    @Test
    void sheetsArePreviewedRenamedAndHidden() throws Exception {
        // The preview is expected to list sheet names in workbook order, putting "Two" at index 1.
        byte[] src = xlsx("One", ROWS, "Two", new String[][] { { "x" } });
        mvc.perform(multipart("/api/v1/sheet/preview").file(file("file", "s.xlsx", src)))
                .andExpect(jsonPath("$.data[1]").value("Two"));

        // Processed workbooks come back named after the upload plus _processed, so s.xlsx gives
        // s_processed.xlsx.
        Map<String, byte[]> out = run(mvc, multipart("/api/v1/sheet/process").file(file("files", "s.xlsx", src))
                .param("operation", "rename").param("oldName", "One").param("newName", "First"));
        assertThat(sheets(out.get("s_processed.xlsx")).keySet()).containsExactly("First", "Two");

        // Deleting one sheet keeps the others, an empty one too, and their blank rows
        out = run(mvc, multipart("/api/v1/sheet/process").file(file("files", "e.xlsx", xlsx("One", GAP, "Empty", new String[0][], "Two", ROWS)))
                .param("operation", "delete").param("sheetName", "Two"));
        assertThat(sheets(out.get("e_processed.xlsx")).keySet()).containsExactly("One", "Empty");
        assertThat(firstSheet(out.get("e_processed.xlsx"))).containsExactly(List.of("h1", "h2"), List.of(), List.of("a", "b"));

        // A sheet whose only content is its first row is not blank
        out = run(mvc, multipart("/api/v1/sheet/process").file(file("files", "b.xlsx", xlsx("Head", new String[][] { { "h" } }, "Empty", new String[0][])))
                .param("operation", "deleteBlank"));
        // Only the sheet with no rows is removed; "Head" has a single one-cell row and stays.
        assertThat(sheets(out.get("b_processed.xlsx")).keySet()).containsExactly("Head");

        // Hiding keeps the sheet in the workbook, so both indexes still exist below.
        out = run(mvc, multipart("/api/v1/sheet/process").file(file("files", "s.xlsx", src))
                .param("operation", "setVisibility").param("sheetNames", "Two").param("visible", "false"));
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.get("s_processed.xlsx")))) {
            assertThat(wb.isSheetHidden(1)).isTrue();
            assertThat(wb.isSheetHidden(0)).isFalse();
        }
    }

    @Test
    void formatConversionKeepsTheFirstRowInEachFormat() throws Exception {
        byte[] src = xlsx("S", ROWS);
        // One request asks for six formats; the ";" delimiter shows up in the CSV and the password
        // in the PDF.
        Map<String, byte[]> out = run(mvc, multipart("/api/v1/format/convert").file(file("files", "c.xlsx", src))
                .param("formats", "csv", "txt", "json", "xls", "pdf", "tif").param("delimiter", ";")
                .param("password", "pw"));
        assertThat(text(out.get("c.csv"))).startsWith("\uFEFFh1;h2");
        assertThat(text(out.get("c.txt"))).startsWith("\uFEFFh1\th2");
        // JSON rows are objects keyed by column index as a string, with the header row emitted
        // like any data row.
        assertThat(text(out.get("c.json"))).startsWith("[{\"0\":\"h1\",\"1\":\"h2\"}");
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.get("c.xls")))) {
            assertThat(wb).isInstanceOf(HSSFWorkbook.class);
        }
        // "/Encrypt" in the raw bytes shows the password produced an encrypted PDF.
        assertThat(text(out.get("c.pdf"))).startsWith("%PDF").contains("/Encrypt");
        // Image outputs are named file_sheet, so c.xlsx with sheet S gives c_S.tif; ImageIO
        // identifies the format from the bytes, not the name.
        assertThat(ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(out.get("c_S.tif"))))
                .next().getFormatName()).isEqualToIgnoringCase("tif");

        // Both th and td cells become rows, giving one header row and one data row.
        String html = "<table><tr><th>h1</th></tr><tr><td>v</td></tr></table>";
        out = run(mvc, multipart("/api/v1/format/htmlToExcel")
                .file(file("files", "t.html", html.getBytes(StandardCharsets.UTF_8))));
        assertThat(firstSheet(out.get("t.xlsx"))).containsExactly(List.of("h1"), List.of("v"));

        out = run(mvc, multipart("/api/v1/format/image").file(file("files", "c.xlsx", src)).param("format", "webp"));
        // "RIFF" is the container signature at the start of a WebP file.
        assertThat(text(out.get("c_S.webp"))).startsWith("RIFF");

        out = run(mvc, multipart("/api/v1/format/setHeaderFooter").file(file("files", "c.xlsx", src))
                .param("header", "HEAD"));
        byte[] withHeader = out.get("c_processed.xlsx");
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(withHeader))) {
            assertThat(wb.getSheetAt(0).getHeader().getCenter()).isEqualTo("HEAD");
        }
        // The previous result is uploaded again so that deletion has a header to clear.
        out = run(mvc, multipart("/api/v1/format/deleteHeaderFooter").file(file("files", "c.xlsx", withHeader)));
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.get("c_processed.xlsx")))) {
            assertThat(wb.getSheetAt(0).getHeader().getCenter()).isEmpty();
        }

        // Without files the endpoint answers with code 400 in its JSON body instead of a task id.
        mvc.perform(multipart("/api/v1/format/convert").param("formats", "csv")).andExpect(jsonPath("$.code").value(400));
    }

    // The TempDir parameter supplies real files whose paths are written into cells for the
    // image-conversion step.
    @Test
    void contentProcessingAppliesRulesAndRemovesDuplicatesImagesAndMacros(@TempDir Path dir) throws Exception {
        Map<String, byte[]> out = run(mvc, multipart("/contentProcess/process")
                .file(file("files", "d.xlsx", xlsx("S", ROWS))).param("operation", "deleteDuplicate"));
        assertThat(firstSheet(out.get("d_processed.xlsx"))).containsExactly(List.of("h1", "h2"), List.of("a", "b"));

        // Deleting blank columns leaves blank rows where they are
        out = run(mvc, multipart("/contentProcess/process").file(file("files", "g.xlsx", xlsx("S", new String[][] { { "h1", "", "h3" }, {}, { "a", "", "c" } })))
                .param("operation", "deleteBlank").param("deleteTypes", "blankColumns"));
        // The blank middle column is dropped from every row, and the empty row comes back with two
        // empty cells, one per remaining column.
        assertThat(firstSheet(out.get("g_processed.xlsx"))).containsExactly(List.of("h1", "h3"), List.of("", ""), List.of("a", "c"));

        byte[] csv = "\uFEFFname,city\nAnn,Paris\n".getBytes(StandardCharsets.UTF_8);
        // The text rule replaces Paris wherever it occurs; the regex rule with matchWholeCell
        // replaces a cell only when A.n matches its entire value, turning Ann into Zoe.
        out = run(mvc, multipart("/contentProcess/process").file(file("files", "c.csv", csv))
                .param("operation", "replaceContent")
                .param("rules", "[{\"type\":\"text\",\"target\":\"Paris\",\"replacement\":\"Lyon\"},"
                        + "{\"type\":\"regex\",\"target\":\"A.n\",\"replacement\":\"Zoe\",\"matchWholeCell\":true}]"));
        // The input's LF line ends come back as CRLF, and the CSV output name carries its own
        // suffix instead of _processed.
        assertThat(text(out.get("c_按规则修改.csv"))).isEqualTo("\uFEFFname,city\r\nZoe,Lyon\r\n");

        out = run(mvc, multipart("/contentProcess/process").file(file("files", "p.xlsx", withPicture()))
                .param("operation", "deleteImage").param("deleteTypes", "all"));
        try (XSSFWorkbook wb = (XSSFWorkbook) WorkbookFactory.create(new ByteArrayInputStream(out.get("p_processed.xlsx")))) {
            XSSFDrawing drawing = wb.getSheetAt(0).getDrawingPatriarch();
            // After all pictures are removed the sheet may have no drawing, so a null patriarch
            // counts as empty.
            assertThat(drawing == null ? List.of() : drawing.getShapes()).isEmpty();
        }

        out = run(mvc, multipart("/contentProcess/process").file(file("files", "m.xls", xlsWithMacro()))
                .param("operation", "deleteMacro"));
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(out.get("m_processed.xls")))) {
            // The macro storage added by xlsWithMacro must be gone while the Workbook stream
            // holding the sheet data stays.
            assertThat(fs.getRoot().hasEntry("_VBA_PROJECT_CUR")).isFalse();
            assertThat(fs.getRoot().hasEntry("Workbook")).isTrue();
        }

        // A CSV cannot hold macros, so the task ends as failed and its error field carries exactly
        // this message.
        assertThat(failed(mvc, multipart("/contentProcess/process").file(file("files", "c.csv", csv))
                .param("operation", "deleteMacro")).get("error")).isEqualTo("CSV 不支持删除宏");

        // Only a path to a picture becomes an image; a path to any other file stays text
        Path png = dir.resolve("p.png");
        ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", png.toFile());
        Path note = Files.writeString(dir.resolve("note.txt"), "not a picture");
        // imageColumns is a zero-based index, so 0 selects the one column holding both paths.
        out = run(mvc, multipart("/contentProcess/process").file(file("files", "i.xlsx", xlsx("S", new String[][] { { png.toString() }, { note.toString() } })))
                .param("operation", "convertImage").param("imageColumns", "0"));
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.get("i_processed.xlsx")))) {
            assertThat(wb.getAllPictures()).hasSize(1);
        }
        assertThat(firstSheet(out.get("i_processed.xlsx"))).contains(List.of(note.toString()));
    }

    @Test
    void csvConversionWritesTheChosenEncodingAndDelimiter() throws Exception {
        byte[] src = xlsx("S", new String[][] { { "名称", "a,b" } });
        Map<String, byte[]> out = run(mvc, multipart("/api/v1/format/convert").file(file("files", "g.xlsx", src))
                .param("formats", "csv").param("encoding", "gbk"));
        // With an explicit encoding the GBK output has no byte order mark, quotes the field
        // containing the comma, and ends lines with the platform separator rather than CRLF.
        assertThat(new String(out.get("g.csv"), "GBK")).isEqualTo("名称,\"a,b\"" + System.lineSeparator());

        out = run(mvc, multipart("/api/v1/format/convert").file(file("files", "u.xlsx", src))
                .param("formats", "csv").param("encoding", "utf-16").param("delimiter", "\t"));
        // With a tab delimiter "a,b" needs no quotes; the bytes are decoded as UTF-16 before
        // comparing.
        assertThat(new String(out.get("u.csv"), StandardCharsets.UTF_16)).isEqualTo("名称\ta,b" + System.lineSeparator());
    }

    // Builds a one-sheet xlsx holding a single 4 by 4 PNG anchored from the top-left cell to
    // column 2, row 2, as input for image deletion.
    private static byte[] withPicture() throws Exception {
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet s = wb.createSheet("P");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", png);
            ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
            anchor.setCol2(2);
            anchor.setRow2(2);
            s.createDrawingPatriarch().createPicture(anchor, wb.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG));
            wb.write(out);
            return out.toByteArray();
        }
    }

    // Writes a plain HSSF workbook, reopens its bytes as a POIFS file system and adds a
    // _VBA_PROJECT_CUR storage beside the Workbook stream, giving an .xls whose macro storage
    // deleteMacro must strip.
    private static byte[] xlsWithMacro() throws Exception {
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        try (Workbook wb = new HSSFWorkbook()) {
            wb.createSheet("S").createRow(0).createCell(0).setCellValue("x");
            wb.write(xls);
        }
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(xls.toByteArray()));
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            DirectoryEntry vba = fs.getRoot().createDirectory("_VBA_PROJECT_CUR");
            // The stream contents are minimal; the test only checks that the storage disappears
            // and the Workbook stream remains.
            vba.createDocument("PROJECT", new ByteArrayInputStream("ID=1".getBytes()));
            vba.createDirectory("VBA").createDocument("dir", new ByteArrayInputStream(new byte[] { 1 }));
            fs.writeFilesystem(out);
            return out.toByteArray();
        }
    }
}
