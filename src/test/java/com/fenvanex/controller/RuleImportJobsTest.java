/*
 * Checks the rule-import endpoints: reading a rule spreadsheet whose layout is chosen by its
 * header row, applying rules to uploaded workbooks through process and processV2, and the stored
 * list of general rules. Job endpoints go through the shared run and download helpers; the
 * general-rules calls use call, which returns the raw response body whatever the status. Modified
 * workbooks are compared through their text form, where the expected text shows each sheet name in
 * brackets followed by its rows, with cells joined by a bar. The general-rules test clears the
 * store at its start and end, because that state persists between requests.
 */
package com.fenvanex.controller;

import static com.fenvanex.controller.ExtractJobsTest.JSON;
import static com.fenvanex.controller.ExtractJobsTest.download;
import static com.fenvanex.controller.ExtractJobsTest.file;
import static com.fenvanex.controller.ExtractJobsTest.only;
import static com.fenvanex.controller.ExtractJobsTest.run;
import static com.fenvanex.controller.ExtractJobsTest.text;
import static com.fenvanex.controller.ExtractJobsTest.xlsx;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest(properties = {
        "excel.file.upload-dir=${java.io.tmpdir}/h7-jobs-test/upload",
        "excel.file.temp-dir=${java.io.tmpdir}/h7-jobs-test/temp",
        "excel.file.output-dir=${java.io.tmpdir}/h7-jobs-test/output" })
@AutoConfigureMockMvc
class RuleImportJobsTest {

    // "apple" appears once in each row, in a row of two cells and a row of one, so a replacement
    // must reach every matching cell.
    static final String[][] TARGET = { { "apple pie", "x" }, { "green apple" } };

    @Autowired
    MockMvc mvc;

    // The status code is not checked, so errors such as a 404 show up only in the body text.
    private String call(MockHttpServletRequestBuilder req) throws Exception {
        return mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void ruleFileFormatIsToldByItsHeaderRow() throws Exception {
        // The two layouts differ in their header row: this one has path, find, replace and regex
        // columns, while the other has a match-mode column in second place. The parser has to pick
        // the column order from the header.
        byte[] v2 = xlsx("R", new String[][] { { "路径", "查找内容", "替换为", "正则" }, { "target", "apple", "pear", "否" } });
        byte[] v1 = xlsx("R", new String[][] { { "路径", "匹配方式", "查找内容", "替换为" }, { "target", "忽略大小写", "APPLE", "plum" } });
        // The regex column holding "否" ("no") still gives ignoreCase false, while the match mode
        // 忽略大小写 ("ignore case") in the other layout gives true; the find text keeps its original
        // case.
        assertThat(call(multipart("/api/ruleImport/parse").file(file("ruleFile", "r.xlsx", v2))))
                .contains("\"findContent\":\"apple\"").contains("\"replaceWith\":\"pear\"").contains("\"ignoreCase\":false");
        assertThat(call(multipart("/api/ruleImport/parse").file(file("ruleFile", "r1.xlsx", v1))))
                .contains("\"findContent\":\"APPLE\"").contains("\"replaceWith\":\"plum\"").contains("\"ignoreCase\":true");
    }

    @Test
    void processAppliesRuleFileToUploads() throws Exception {
        // an empty path applies the rule to every file
        byte[] rules = xlsx("R", new String[][] { { "路径", "匹配方式", "查找内容", "替换为" }, { "", "忽略大小写", "APPLE", "plum" } });
        // The find text APPLE matches the lowercase apple in the target only because the rule
        // ignores case.
        Map<String, byte[]> out = download(mvc, run(mvc, multipart("/api/ruleImport/process")
                .file(file("ruleFile", "rules.xlsx", rules)).file(file("excelFiles", "target.xlsx", ExtractJobsTest.xlsx("S", TARGET)))));
        // The output name ends with the upload's name plus _modified.
        assertThat(text(out.get(only(out, "_target_modified.xlsx")))).isEqualTo("[S]\nplum pie|x\ngreen plum\n");
    }

    @Test
    void processV2ChangesUploadsAndLeavesPathsOnThisMachineAlone(@TempDir Path dir) throws Exception {
        // Here the rule path is the name of an upload, so the rule applies to that uploaded file.
        Map<String, byte[]> out = download(mvc, run(mvc, multipart("/api/ruleImport/processV2")
                .file(file("excelFiles", "target.xlsx", xlsx("S", TARGET))).param("optionsJson", "{}")
                .param("rulesJson", "[{\"path\":\"target.xlsx\",\"findContent\":\"apple\",\"replaceWith\":\"kiwi\"}]")));
        assertThat(text(out.get(only(out, ".xlsx")))).isEqualTo("[S]\nkiwi pie|x\ngreen kiwi\n");

        // The second call uploads nothing; its rule path names a workbook already on disk.
        Path original = dir.resolve("orig.xlsx");
        Files.write(original, xlsx("S", TARGET));
        String rules = JSON.writeValueAsString(List.of(Map.of("path", original.toString(), "findContent", "apple", "replaceWith", "fig")));
        out = download(mvc, run(mvc, multipart("/api/ruleImport/processV2").param("optionsJson", "{}").param("rulesJson", rules)));
        // The result is returned as a _modified copy named after the disk file.
        assertThat(text(out.get("orig_modified.xlsx"))).isEqualTo("[S]\nfig pie|x\ngreen fig\n");
        // The source file on disk must keep its old text after the job.
        assertThat(text(Files.readAllBytes(original))).isEqualTo("[S]\napple pie|x\ngreen apple\n");
    }

    @Test
    void inlineStringCellsTakeTheNewText() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // SXSSF stores strings as inline strings rather than in a shared strings table, so this
        // checks that replacement handles that cell form as well.
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            wb.createSheet("S").createRow(0).createCell(0).setCellValue("apple pie");
            wb.write(bytes);
        }
        Map<String, byte[]> out = download(mvc, run(mvc, multipart("/api/ruleImport/processV2")
                .file(file("excelFiles", "inline.xlsx", bytes.toByteArray())).param("optionsJson", "{}")
                .param("rulesJson", "[{\"path\":\"inline.xlsx\",\"findContent\":\"apple\",\"replaceWith\":\"kiwi\"}]")));
        assertThat(text(out.get(only(out, ".xlsx")))).isEqualTo("[S]\nkiwi pie\n");
    }

    @Test
    void generalRulesAreKeptInTheirFile() throws Exception {
        // Clears the store first so the counts below do not depend on earlier tests.
        call(delete("/api/general-rules/all"));
        String added = call(post("/api/general-rules").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"r\",\"type\":\"text\",\"find\":\"a\",\"replace\":\"b\"}"));
        // The new rule's id is read from the data object of the response and used for the update
        // and the delete.
        String id = (String) ((Map<?, ?>) JSON.readValue(added, Map.class).get("data")).get("id");
        // The stored rule gains a description that shows its find and replace text.
        assertThat(added).contains("将内容【a】替换为【b】");
        call(put("/api/general-rules").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + id + "\",\"name\":\"r2\",\"type\":\"text\",\"find\":\"a\",\"replace\":\"c\"}"));
        assertThat(call(get("/api/general-rules"))).contains("\"name\":\"r2\"").doesNotContain("\"name\":\"r\"");
        // Updating an id that does not exist gives code 404 inside the response body.
        assertThat(call(put("/api/general-rules").contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"none\"}")))
                .contains("\"code\":404");

        // Running the import twice gives six rules: the edited one plus five from the imports.
        // Five cannot be split into two equal batches, so the second import cannot add the same
        // set again.
        call(post("/api/general-rules/import-defaults"));
        call(post("/api/general-rules/import-defaults"));
        List<?> rules = (List<?>) JSON.readValue(call(get("/api/general-rules")), Map.class).get("data");
        assertThat(rules).hasSize(6);
        call(delete("/api/general-rules/" + id));
        // Deletes the rules at list positions 1 and 2; going from six to three after one single
        // delete and this batch needs the edited rule to be outside those two positions.
        call(post("/api/general-rules/batch-delete").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.writeValueAsString(List.of(((Map<?, ?>) rules.get(1)).get("id"), ((Map<?, ?>) rules.get(2)).get("id")))));
        assertThat((List<?>) JSON.readValue(call(get("/api/general-rules")), Map.class).get("data")).hasSize(3);
        call(delete("/api/general-rules/all"));
        assertThat(call(get("/api/general-rules"))).contains("\"data\":[]");
    }
}
