/*
 * Drives the spreadsheet and image job endpoints end to end through MockMvc. Each test builds a
 * workbook or image in memory, posts it as a multipart upload, reads the task id from the reply
 * and polls the shared task status endpoint until the task ends. It then opens the written files
 * to check what the job did. Most jobs write under the outputPath the test sends, which is
 * collected by file name. Some jobs write to output-dir/taskId (or a relative outputPath under
 * output-dir) instead, so those tests rebuild the path from java.io.tmpdir. All tests share one
 * context and one AsyncTaskManager.
 */
package com.fenvanex.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvanex.util.AsyncTaskManager;
import com.fenvanex.util.ExcelFileAttrUtil;
import com.sun.net.httpserver.HttpServer;

/**
 * Sends upload, temp and output dirs to a tree under the system temp dir that only this class
 * uses. Tests that read output-dir by hand rebuild exactly this path, so the two must change
 * together.
 */
@SpringBootTest(properties = {
        "excel.file.upload-dir=${java.io.tmpdir}/h5-jobs-test/upload",
        "excel.file.temp-dir=${java.io.tmpdir}/h5-jobs-test/temp",
        "excel.file.output-dir=${java.io.tmpdir}/h5-jobs-test/output" })
@AutoConfigureMockMvc
class FileToolsJobsTest {

    @Autowired
    MockMvc mvc;
    @Autowired
    AsyncTaskManager taskManager;
    // JUnit gives each test a fresh directory, so file names only have to be unique within one
    // test.
    @TempDir
    Path out;

    // ---- helpers ----

    static byte[] image(String format, Color color) throws Exception {
        // One flat colour over 200x150 means any pixel, such as the centre (100,75) or (10,10),
        // shows the colour. The tests read those pixels, and the thresholds above 200 leave room
        // for JPEG loss.
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 200, 150);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, format, bos);
        return bos.toByteArray();
    }

    static byte[] bytes(Workbook wb) throws Exception {
        // The workbook is a resource of this try, so it is closed after writing and callers must
        // not use it again.
        try (wb; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            wb.write(bos);
            return bos.toByteArray();
        }
    }

    /** Sheet "Data": header, Ann, Bob, Bob (duplicate), blank row, Cy, 2 and =A7*3; plus an empty sheet. */
    static Workbook data(Workbook wb) {
        Sheet s = wb.createSheet("Data");
        String[][] rows = { { "name", "age" }, { "Ann", "30" }, { "Bob", "41" }, { "Bob", "41" } };
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < 2; j++) {
                cell(s, i, j).setCellValue(rows[i][j]);
            }
        }
        // Row index 4 is never created, which leaves the blank row between the duplicate and Cy.
        cell(s, 5, 0).setCellValue("Cy");
        cell(s, 6, 0).setCellValue(2);
        // B7 holds A7*3, so with A7 = 2 its value is 6.
        cell(s, 6, 1).setCellFormula("A7*3");
        // Stores the result 6 in the formula cell, which gives a job that replaces formulas with
        // values a stored number to keep.
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        // Sheet with no rows, for the test that deletes empty sheets.
        wb.createSheet("Empty");
        return wb;
    }

    static Cell cell(Sheet s, int r, int c) {
        // Reuses an existing row because creating the same row index again would replace it and
        // drop the cells already written to it.
        Row row = s.getRow(r) != null ? s.getRow(r) : s.createRow(r);
        return row.createCell(c);
    }

    // Workbook with one sheet "P" that has no cells and only a red JPEG picture anchored from
    // column 1, row 1 to column 4, row 8. Compress, watermark, replace and delete tests all use
    // it.
    static byte[] pictures() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet s = wb.createSheet("P");
        int jpeg = wb.addPicture(image("jpg", Color.RED), Workbook.PICTURE_TYPE_JPEG);
        ClientAnchor a = wb.getCreationHelper().createClientAnchor();
        a.setCol1(1);
        a.setRow1(1);
        a.setCol2(4);
        a.setRow2(8);
        s.createDrawingPatriarch().createPicture(a, jpeg);
        return bytes(wb);
    }

    // param is the form field the endpoint binds ("files", "excelFiles", "watermarkImage" and so
    // on). The job derives the output name from name, e.g. d.xlsx becomes d_clean.xlsx.
    static MockMultipartFile f(String param, String name, byte[] content) {
        return new MockMultipartFile(param, name, "application/octet-stream", content);
    }

    // Builds a multipart POST with the given files. Callers chain .param calls onto the builder it
    // returns.
    MockMultipartHttpServletRequestBuilder req(String url, MockMultipartFile... files) {
        MockMultipartHttpServletRequestBuilder b = multipart(url);
        for (MockMultipartFile file : files) {
            b.file(file);
        }
        return b;
    }

    // The regex finds "taskId":"..." anywhere in the reply, nested or not. Using the body as the
    // assertion description prints the server's answer when a submission fails.
    String taskId(MockHttpServletRequestBuilder req) throws Exception {
        String body = mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"taskId\":\"([^\"]+)\"").matcher(body);
        assertThat(m.find()).as(body).isTrue();
        return m.group(1);
    }

    /** Polls the shared task status until the task ends; returns its data. */
    @SuppressWarnings("unchecked")
    Map<String, Object> await(String taskId) throws Exception {
        // 200 polls 50 ms apart give a task about 10 seconds to reach an end state before the
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            String body = mvc.perform(get("/api/v1/tasks/" + taskId + "/status")).andReturn().getResponse()
                    .getContentAsString(StandardCharsets.UTF_8);
            // The envelope may carry no data yet, so a null data only means polling again.
            Map<String, Object> data = (Map<String, Object>) new ObjectMapper().readValue(body, Map.class).get("data");
            if (data != null && List.of("completed", "failed", "cancelled").contains(data.get("status"))) {
                return data;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("task did not end: " + taskId);
    }

    /** Runs the job, asserts it completed and returns the output files (under dir) by name. */
    Map<String, File> run(MockHttpServletRequestBuilder req, Path dir) throws Exception {
        // Fails with the whole status map as its message when the task ends failed or cancelled.
        Map<String, Object> data = await(taskId(req));
        assertThat(data.get("status")).as(String.valueOf(data)).isEqualTo("completed");
        // The walk goes into subdirectories, and toMap throws on two files with the same name. A
        // second job whose output name repeats one already under out therefore goes through runIn
        // with its own subfolder.
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).collect(Collectors.toMap(p -> p.getFileName().toString(), Path::toFile));
        }
    }

    Map<String, File> run(MockHttpServletRequestBuilder req) throws Exception {
        return run(req.param("outputPath", out.toString()), out);
    }

    Map<String, File> runIn(String sub, MockHttpServletRequestBuilder req) throws Exception {
        return run(req.param("outputPath", out.resolve(sub).toString()), out.resolve(sub));
    }

    static Workbook open(File file) throws Exception {
        // Opens read-only with no password, so an encrypted file throws. The protection tests rely
        // on that throw.
        return WorkbookFactory.create(file, null, true);
    }

    // ---- clean ----

    @Test
    void cleanDuplicateRemovesTheRepeatedRow() throws Exception {
        // d.xlsx comes back as d_clean.xlsx.
        File result = run(req("/clean/duplicate", f("files", "d.xlsx", bytes(data(new XSSFWorkbook()))))).get("d_clean.xlsx");
        try (Workbook wb = open(result)) {
            Sheet s = wb.getSheet("Data");
            // Rows were 0 header, 1 Ann, 2 Bob, 3 Bob, 4 blank, 5 Cy, 6 numbers. Deleting row 3
            // and shifting up puts the blank row at 3, which is why it is null, and Cy at 4.
            assertThat(s.getRow(3)).isNull();
            assertThat(s.getRow(2).getCell(0).getStringCellValue()).isEqualTo("Bob");
            assertThat(s.getRow(4).getCell(0).getStringCellValue()).isEqualTo("Cy");
        }
    }

    @Test
    void cleanFormulaKeepsValuesInXlsxAndXls() throws Exception {
        // Both formats go through one task, and each output keeps its own extension with a
        // _no_formula suffix.
        Map<String, File> files = run(req("/clean/formula", f("files", "d.xlsx", bytes(data(new XSSFWorkbook()))),
                f("files", "e.xls", bytes(data(new HSSFWorkbook())))));
        for (String name : List.of("d_no_formula.xlsx", "e_no_formula.xls")) {
            try (Workbook wb = open(files.get(name))) {
                Sheet s = wb.getSheet("Data");
                // B7 must now be the plain number 6.0 that A7*3 evaluated to, not a formula.
                assertThat(s.getRow(6).getCell(1).getCellType().name()).as(name).isEqualTo("NUMERIC");
                assertThat(s.getRow(6).getCell(1).getNumericCellValue()).isEqualTo(6.0);
                // the .xls value once landed in A1 in place of the header
                assertThat(s.getRow(0).getCell(0).getStringCellValue()).as(name).isEqualTo("name");
            }
        }
    }

    @Test
    void cleanBlankRemovesBlankRowsAndEmptySheets() throws Exception {
        // With deleteEmptySheets the "Empty" sheet goes. The blank row 4 is removed, so Cy moves
        // from index 5 to 4 and the formula row from 6 to 5.
        Map<String, File> files = run(req("/clean/blank", f("files", "d.xlsx", bytes(data(new XSSFWorkbook()))))
                .param("deleteEmptySheets", "true"));
        // Only one file comes out, so the test takes it without depending on its name.
        try (Workbook wb = open(files.values().iterator().next())) {
            assertThat(wb.getNumberOfSheets()).isEqualTo(1);
            assertThat(wb.getSheetAt(0).getRow(4).getCell(0).getStringCellValue()).isEqualTo("Cy");
            // the formula follows its row up past the removed blank row
            assertThat(wb.getSheetAt(0).getRow(5).getCell(1).getCellFormula()).isEqualTo("A6*3");
        }
        // The preview route takes a single "file" field and answers in the same request with
        // per-row flags, with no task involved.
        String preview = mvc.perform(req("/clean/blank/preview", f("file", "d.xlsx", bytes(data(new XSSFWorkbook())))))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(preview).contains("\"isBlank\":true");
    }

    // ---- attributes ----

    @Test
    void attrMetadataIsClearedAndModified() throws Exception {
        XSSFWorkbook src = (XSSFWorkbook) data(new XSSFWorkbook());
        src.getProperties().getCoreProperties().setCreator("Alice");
        // The same bytes, with the creator set, feed both the clear and the modify job.
        byte[] book = bytes(src);
        File cleared = run(req("/attr/metadata/clear", f("files", "m.xlsx", book))).get("m_clean.xlsx");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(cleared)) {
            assertThat(wb.getProperties().getCoreProperties().getCreator()).isNullOrEmpty();
        }
        // This route carries the /api/v1 prefix and names its output m_meta.xlsx. That name
        // differs from m_clean.xlsx, so collecting both from out does not collide.
        File modified = run(req("/api/v1/attr/metadata/modify", f("files", "m.xlsx", book)).param("author", "Zed")).get("m_meta.xlsx");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(modified)) {
            assertThat(wb.getProperties().getCoreProperties().getCreator()).isEqualTo("Zed");
        }
    }

    @Test
    void attrOpenPasswordIsAskedForThenRemoved() throws Exception {
        File locked = run(req("/attr/protection/add", f("files", "p.xlsx", bytes(data(new XSSFWorkbook()))))
                .param("openPwd", "abc").param("editPwd", "ed")).get("p_protected.xlsx");
        // Any exception counts, because opening without a password is expected to fail in
        // whichever way POI reports it.
        assertThatThrownBy(() -> open(locked).close()).isInstanceOf(Exception.class);
        // An .xls gets only an open password here and must be just as unreadable without it.
        File lockedXls = run(req("/attr/protection/add", f("files", "q.xls", bytes(data(new HSSFWorkbook()))))
                .param("openPwd", "abc")).get("q_protected.xls");
        assertThatThrownBy(() -> open(lockedXls).close()).isInstanceOf(Exception.class);
        // The locked file goes back in with its open password. The result must have neither the
        // structure lock nor the sheet protection that the add job wrote.
        File unlocked = run(req("/attr/protection/remove", f("files", "p.xlsx", Files.readAllBytes(locked.toPath())))
                .param("openPwd", "abc")).get("p_unprotected.xlsx");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(unlocked)) {
            assertThat(wb.isStructureLocked()).isFalse();
            assertThat(wb.getSheetAt(0).getProtect()).isFalse();
        }
    }

    @Test
    void attrCompressWritesAWorkbook() throws Exception {
        // Here only the sheet holding the picture has to survive compression.
        File result = run(req("/attr/compress", f("files", "c.xlsx", pictures()))).get("c_compressed.xlsx");
        try (Workbook wb = open(result)) {
            assertThat(wb.getSheet("P")).isNotNull();
        }
        // level 3 removes empty sheets, not one that holds only a picture
        String id = taskId(req("/fileProperty/process", f("files", "c.xlsx", pictures()))
                .param("operation", "compress").param("compressLevel", "3"));
        assertThat(await(id).get("status")).isEqualTo("completed");
        try (Workbook wb = open(Path.of(System.getProperty("java.io.tmpdir"), "h5-jobs-test", "output", id, "c.xlsx").toFile())) {
            assertThat(wb.getSheet("P")).isNotNull();
        }
    }

    // ---- watermarks ----

    @Test
    void textWatermarkBecomesTheSheetBackground() throws Exception {
        // isSetPicture checks that the sheet's background picture element exists, and the package
        // must hold exactly one picture, the rendered text.
        File result = run(req("/watermark/addText", f("files", "w.xlsx", bytes(data(new XSSFWorkbook()))))
                .param("content", "SECRET")).get("w_processed.xlsx");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(result)) {
            assertThat(wb.getSheetAt(0).getCTWorksheet().isSetPicture()).isTrue();
            assertThat(wb.getAllPictures()).hasSize(1);
        }
        // The result is fed back in. The output name repeats w_processed.xlsx, hence the separate
        // "bg" folder.
        File deleted = runIn("bg", req("/watermark/deleteBackground", f("files", "w.xlsx", Files.readAllBytes(result.toPath()))))
                .get("w_processed.xlsx");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(deleted)) {
            assertThat(wb.getSheetAt(0).getCTWorksheet().isSetPicture()).isFalse();
        }
        // An .xls is written as an .xlsx package, under an .xlsx name
        Map<String, File> xls = runIn("xls", req("/watermark/addText", f("files", "w.xls", bytes(data(new HSSFWorkbook())))).param("content", "S"));
        // containsOnlyKeys also proves no .xls file was written next to it.
        assertThat(xls).containsOnlyKeys("w_processed.xlsx");
        try (Workbook wb = open(xls.get("w_processed.xlsx"))) {
            assertThat(wb).isInstanceOf(XSSFWorkbook.class);
        }
    }

    @Test
    void imageWatermarkMarksJpegPicturesAndJpegFiles() throws Exception {
        byte[] mark = image("png", Color.BLUE);
        // Opacity 1 with no tiling or rotation puts the blue mark over the centre of the red
        // picture, so the centre pixel must turn blue.
        File book = run(req("/watermark/addImageWatermark", f("files", "i.xlsx", pictures()), f("watermarkImage", "m.png", mark))
                .param("target", "excel_images").param("opacity", "1").param("tile", "false").param("rotation", "0")).get("i_processed.xlsx");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(book)) {
            BufferedImage pic = ImageIO.read(new ByteArrayInputStream(wb.getAllPictures().get(0).getData()));
            assertThat(pic).isNotNull();
            assertThat(new Color(pic.getRGB(100, 75)).getBlue()).isGreaterThan(200);
        }
        // With target image_files a plain JPEG upload is marked directly and keeps its .jpg
        // extension.
        File jpg = run(req("/watermark/addImageWatermark", f("files", "photo.jpg", image("jpg", Color.RED)), f("watermarkImage", "m.png", mark))
                .param("target", "image_files").param("opacity", "1").param("tile", "false").param("rotation", "0")).get("photo_processed.jpg");
        BufferedImage img = ImageIO.read(jpg);
        assertThat(img).isNotNull();
        assertThat(new Color(img.getRGB(100, 75)).getBlue()).isGreaterThan(200);
    }

    @Test
    void addWatermarkPutsATextBoxOnEverySheetAndCancelStopsAQueuedTask() throws Exception {
        // This route binds "excelFiles" and keeps the upload's name. Every sheet, the empty one
        // included, must carry exactly one drawing shape.
        File result = run(req("/addWatermark/process", f("excelFiles", "a.xlsx", bytes(data(new XSSFWorkbook()))))
                .param("watermarkType", "text").param("watermarkText", "CONF")).get("a.xlsx");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(result)) {
            for (Sheet s : wb) {
                assertThat(((XSSFSheet) s).getDrawingPatriarch().getShapes()).hasSize(1);
            }
        }
        CountDownLatch gate = new CountDownLatch(1);
        try {
            // Eight tasks with distinct ids wait on the gate and are submitted first, so the
            // watermark job is cancelled while it waits behind them.
            for (int i = 0; i < 8; i++) {
                taskManager.submitTask("h5-blocker-" + i, () -> {
                    try {
                        // An interrupt simply ends the blocker.
                        gate.await();
                    } catch (InterruptedException ignored) {
                    }
                });
            }
            Path dir = out.resolve("cancelled");
            String id = taskId(req("/addWatermark/process", f("excelFiles", "b.xlsx", bytes(data(new XSSFWorkbook()))))
                    .param("watermarkType", "text").param("watermarkText", "X").param("outputPath", dir.toString()));
            mvc.perform(post("/addWatermark/cancel/" + id));
            // The blockers are released only after the cancel, so the job cannot have started
            // before it.
            gate.countDown();
            assertThat(await(id).get("status")).isEqualTo("cancelled");
            // The pause gives the job time to write if it ran anyway, so a missing file means the
            // work was skipped and not merely late.
            Thread.sleep(300);
            assertThat(dir.resolve("b.xlsx")).doesNotExist();
        } finally {
            // Opens the gate again if an assertion failed first, so the blockers never hang.
            // Counting down a latch already at zero changes nothing.
            gate.countDown();
        }
    }

    // ---- header and footer, file properties, protection ----

    @Test
    void headerFooterIsSetThenDeleted() throws Exception {
        // Unlike the other routes, the output path travels inside the JSON config, so run is given
        // the directory explicitly. The output keeps the upload name h.xls.
        String config = "{\"headerCenter\":\"Top\",\"footerLeft\":\"Foot\",\"outputPath\":\"" + out.resolve("set") + "\"}";
        File set = run(req("/headerFooter/process", f("excelFiles", "h.xls", bytes(data(new HSSFWorkbook())))).param("config", config),
                out.resolve("set")).get("h.xls");
        try (Workbook wb = open(set)) {
            assertThat(wb.getSheetAt(0).getHeader().getCenter()).isEqualTo("Top");
            assertThat(wb.getSheetAt(0).getFooter().getLeft()).isEqualTo("Foot");
        }
        // The file written above goes back in with isDelete, and the header centre must come back
        // empty, not keep "Top".
        String del = "{\"isDelete\":true,\"outputPath\":\"" + out.resolve("del") + "\"}";
        File cleared = run(req("/headerFooter/process", f("excelFiles", "h.xls", Files.readAllBytes(set.toPath()))).param("config", del),
                out.resolve("del")).get("h.xls");
        try (Workbook wb = open(cleared)) {
            assertThat(wb.getSheetAt(0).getHeader().getCenter()).isEmpty();
        }
    }

    /** File property results land in output-dir/taskId under the upload's own name. */
    @Test
    void filePropertyProtectsXlsAndXlsxAndSetsMetadata() throws Exception {
        Path base = Path.of(System.getProperty("java.io.tmpdir"), "h5-jobs-test", "output");
        // Two formats in one task, both given an open and an edit password.
        String id = taskId(req("/fileProperty/process", f("files", "my_x.xls", bytes(data(new HSSFWorkbook()))),
                f("files", "my_y.xlsx", bytes(data(new XSSFWorkbook()))))
                .param("operation", "protect").param("protectionType", "add").param("openPwd", "op").param("editPwd", "ed"));
        assertThat(await(id).get("status")).isEqualTo("completed");
        File xls = base.resolve(id).resolve("my_x.xls").toFile();
        assertThatThrownBy(() -> open(xls).close()).isInstanceOf(Exception.class);
        // With the open password the .xls opens, and the edit password shows as write protection.
        try (HSSFWorkbook wb = (HSSFWorkbook) WorkbookFactory.create(xls, "op", true)) {
            assertThat(wb.isWriteProtected()).isTrue();
        }
        try (XSSFWorkbook wb = (XSSFWorkbook) WorkbookFactory.create(base.resolve(id).resolve("my_y.xlsx").toFile(), "op", true)) {
            // the edit password is the password to modify
            assertThat(wb.getCTWorkbook().getFileSharing().getReservationPassword()).hasSize(2);
            assertThat(wb.isStructureLocked()).isTrue();
        }
        // Creator is checked in the core properties and company in the extended ones.
        String meta = taskId(req("/fileProperty/process", f("files", "my_y.xlsx", bytes(data(new XSSFWorkbook()))))
                .param("operation", "metadata").param("author", "Bob").param("company", "C3"));
        assertThat(await(meta).get("status")).isEqualTo("completed");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(base.resolve(meta).resolve("my_y.xlsx").toFile())) {
            assertThat(wb.getProperties().getCoreProperties().getCreator()).isEqualTo("Bob");
            assertThat(wb.getProperties().getExtendedProperties().getCompany()).isEqualTo("C3");
        }
    }

    @Test
    void protectionIsAddedAndRemoved() throws Exception {
        Path base = Path.of(System.getProperty("java.io.tmpdir"), "h5-jobs-test", "output");
        // nanoTime keeps the folder unique because the relative outputPath resolves under the
        // shared output-dir, as the path read at the next steps shows.
        String sub = "prot-" + System.nanoTime();
        String id = taskId(req("/protection/process", f("files", "s.xlsx", bytes(data(new XSSFWorkbook()))))
                .param("operationType", "add").param("editPassword", "ed").param("restrictionType", "sheets").param("outputPath", sub));
        assertThat(await(id).get("status")).isEqualTo("completed");
        File locked = base.resolve(sub).resolve("s.xlsx").toFile();
        try (Workbook wb = open(locked)) {
            assertThat(wb.getSheetAt(0).getProtect()).isTrue();
        }
        // Removing sheet protection set with only an edit password needs no password here. The
        // output goes to a nested folder so it does not overwrite the locked file.
        String un = taskId(req("/protection/process", f("files", "s.xlsx", Files.readAllBytes(locked.toPath())))
                .param("operationType", "remove").param("outputPath", sub + "/un"));
        assertThat(await(un).get("status")).isEqualTo("completed");
        try (Workbook wb = open(base.resolve(sub).resolve("un").resolve("s.xlsx").toFile())) {
            assertThat(wb.getSheetAt(0).getProtect()).isFalse();
        }
        // no password at all is the code's own error
        String none = taskId(req("/protection/process", f("files", "s.xlsx", bytes(data(new XSSFWorkbook()))))
                .param("operationType", "add"));
        assertThat(await(none).get("error")).asString().contains("请至少填写一种保护密码");
    }

    // ---- macros ----

    @Test
    void deleteMacroDropsTheVbaPartOfXlsmAndXls() throws Exception {
        // A minimal macro workbook: a three-byte part at /xl/vbaProject.bin with the VBA content
        // type and a relationship from the workbook part, enough to appear as a zip entry.
        XSSFWorkbook xlsm = new XSSFWorkbook(XSSFWorkbookType.XLSM);
        xlsm.createSheet("M");
        PackagePartName vba = PackagingURIHelper.createPartName("/xl/vbaProject.bin");
        try (var os = xlsm.getPackage().createPart(vba, "application/vnd.ms-office.vbaProject").getOutputStream()) {
            os.write(new byte[] { 1, 2, 3 });
        }
        xlsm.getPackagePart().addRelationship(vba, TargetMode.INTERNAL, "http://schemas.microsoft.com/office/2006/relationships/vbaProject");
        byte[] xlsBytes;
        // The .xls is rewritten through POIFS with a _VBA_PROJECT_CUR storage holding a PROJECT
        // stream, which is what the job must remove.
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(bytes(data(new HSSFWorkbook()))));
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            DirectoryEntry dir = fs.getRoot().createDirectory("_VBA_PROJECT_CUR");
            dir.createDocument("PROJECT", new ByteArrayInputStream("ID=x".getBytes()));
            fs.writeFilesystem(bos);
            xlsBytes = bos.toByteArray();
        }
        Map<String, File> files = run(req("/api/deleteMacro/process", f("excelFiles", "m.xlsm", bytes(xlsm)), f("excelFiles", "m.xls", xlsBytes)));
        // Read as a plain zip so the check looks at the package entries themselves.
        try (ZipFile zip = new ZipFile(files.get("m_no_macros.xlsm"))) {
            assertThat(zip.getEntry("xl/vbaProject.bin")).isNull();
        }
        try (POIFSFileSystem fs = new POIFSFileSystem(files.get("m_no_macros.xls"), true)) {
            assertThat(fs.getRoot().hasEntry("_VBA_PROJECT_CUR")).isFalse();
            // The Workbook stream must remain, so removing the macro storage did not destroy the
            // spreadsheet.
            assertThat(fs.getRoot().hasEntry("Workbook")).isTrue();
        }
    }

    // ---- images ----

    @Test
    void imageIsReplacedAndDeleted() throws Exception {
        // The targetImage is the same red JPEG that pictures() embeds. The one picture must come
        // back green.
        File replaced = run(req("/image/replace", f("files", "r.xlsx", pictures()), f("replacementImage", "n.png", image("png", Color.GREEN)),
                f("targetImage", "t.jpg", image("jpg", Color.RED)))).get("r_processed.xlsx");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(replaced)) {
            BufferedImage pic = ImageIO.read(new ByteArrayInputStream(wb.getAllPictures().get(0).getData()));
            assertThat(new Color(pic.getRGB(10, 10)).getGreen()).isGreaterThan(200);
        }
        // On an .xls too, index 0 is the first picture
        HSSFWorkbook xls = new HSSFWorkbook();
        HSSFPatriarch drawing = xls.createSheet("P").createDrawingPatriarch();
        drawing.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 1, (short) 3, 4), xls.addPicture(image("png", Color.RED), Workbook.PICTURE_TYPE_PNG));
        drawing.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 9, (short) 3, 12), xls.addPicture(image("png", Color.BLUE), Workbook.PICTURE_TYPE_PNG));
        File xlsOut = runIn("xls", req("/image/replace", f("files", "x.xls", bytes(xls)), f("replacementImage", "n.png", image("png", Color.GREEN)))
                .param("replaceMode", "index").param("targetIndex", "0")).values().iterator().next();
        try (HSSFWorkbook wb = (HSSFWorkbook) open(xlsOut)) {
            for (HSSFShape shape : wb.getSheetAt(0).getDrawingPatriarch().getChildren()) {
                BufferedImage pic = ImageIO.read(new ByteArrayInputStream(((HSSFPicture) shape).getPictureData().getData()));
                // Only the picture anchored at row 1 may be green, so index 0 replaced exactly
                // that one.
                assertThat(new Color(pic.getRGB(10, 10)).getGreen() > 200).isEqualTo(((HSSFPicture) shape).getClientAnchor().getRow1() == 1);
            }
        }
        // deleteAll must leave no picture in the package. Its own folder avoids a clash with
        // r_processed.xlsx in out.
        File deleted = runIn("del", req("/image/delete", f("files", "r.xlsx", pictures())).param("deleteAll", "true"))
                .get("r_processed.xlsx");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(deleted)) {
            assertThat(wb.getAllPictures()).isEmpty();
        }
    }

    @Test
    void urlToImageEmbedsALocalPathAndSkipsTheLoopbackUrl() throws Exception {
        byte[] png = image("png", Color.BLUE);
        // Port 0 lets the system choose a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        try {
            Path local = Files.write(out.resolve("local.png"), png);
            XSSFWorkbook src = new XSSFWorkbook();
            Sheet s = src.createSheet("U");
            // A1 holds the loopback URL and A2 a real file path. colIndices "0" selects column A.
            cell(s, 0, 0).setCellValue("http://127.0.0.1:" + server.getAddress().getPort() + "/p.png");
            cell(s, 1, 0).setCellValue(local.toString());
            Path dir = out.resolve("conv");
            String id = taskId(req("/image/url-to-image", f("files", "u.xlsx", bytes(src))).param("colIndices", "0")
                    .param("outputPath", dir.toString()));
            Map<String, Object> data = await(id);
            // ImageUtil blocks loopback hosts (SSRF guard), so only the local path becomes a picture
            assertThat(data.get("message")).asString().contains("跳过 1");
            try (XSSFWorkbook wb = (XSSFWorkbook) open(dir.resolve("u_processed.xlsx").toFile())) {
                assertThat(wb.getAllPictures()).hasSize(1);
            }
        } finally {
            server.stop(0);
        }
        // Without colIndices the immediate reply names the missing parameter and no task is
        // started.
        String missing = mvc.perform(req("/image/url-to-image", f("files", "u.xlsx", pictures())))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(missing).contains("colIndices");
    }

    // ---- rules the jobs rest on ----

    @Test
    void openDirAnswersWithoutADesktop() throws Exception {
        // The task only has to end here. The openDir calls below just need a known task id.
        String id = taskId(req("/clean/duplicate", f("files", "o.xlsx", bytes(data(new XSSFWorkbook())))).param("outputPath", out.toString()));
        await(id);
        for (String url : List.of("/clean/openDir", "/image/openDir", "/attr/openDir", "/watermark/openDir")) {
            // Each openDir route must answer 200 inside the test JVM.
            assertThat(mvc.perform(get(url).param("taskId", id)).andReturn().getResponse().getStatus()).as(url).isEqualTo(200);
        }
    }

    @Test
    void removeProtectionWithTheOpenPasswordAlsoDropsEditProtection() throws Exception {
        File src = Files.write(out.resolve("s.xlsx"), bytes(data(new XSSFWorkbook()))).toFile();
        File locked = out.resolve("locked.xlsx").toFile();
        // Calls the utility directly, without a task, with an open and an edit password.
        ExcelFileAttrUtil.setProtection(src, locked, "op", "ed");
        File plain = out.resolve("plain.xlsx").toFile();
        ExcelFileAttrUtil.removeProtection(locked, plain, "op");
        try (XSSFWorkbook wb = (XSSFWorkbook) open(plain)) {
            assertThat(wb.isStructureLocked()).isFalse();
            assertThat(wb.getSheetAt(0).getProtect()).isFalse();
            // Removing with the open password must also drop the file-sharing element that holds
            // the edit password.
            assertThat(wb.getCTWorkbook().isSetFileSharing()).isFalse();
        }
        // A wrong password must fail with the utility's own message rather than write a file.
        assertThatThrownBy(() -> ExcelFileAttrUtil.removeProtection(locked, plain, "wrong")).hasMessageContaining("移除保护失败");
    }
}
