/*
 * Integration tests that drive each AI endpoint through MockMvc against a full Spring context,
 * with replies coming from the process that AIStandIn.start launches and registers in the
 * context's properties. Each test uploads a small workbook built by xlsx or posts JSON, parses the
 * body with call, and then checks JSON fields or a returned workbook read back with open and text.
 * Because the replies are echoes, most assertions pin down locally computed values or the fixed
 * fallbacks used when a reply cannot be parsed. The OCR test changes the provider, which is shared
 * state, and restores it in a finally block.
 */
package com.fenvanex.ai;

import static com.fenvanex.ai.AIStandIn.xlsx;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * One test per AI job, through the controllers, with the LLM stand-in echoing the last user message:
 * each reply is the job's own prompt, so the code's handling of a non-JSON reply and its locally
 * computed results are what the tests see.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AIJobsTest {

    private static final String BASE = "/api/v1/ai";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static AIStandIn standIn;

    @Autowired
    private MockMvc mockMvc;

    @DynamicPropertySource
    static void aiSettings(DynamicPropertyRegistry registry) throws Exception {
        standIn = AIStandIn.start(registry);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.process.destroy();
    }

    /**
     * Six data rows under a header. Sales are 120, 80, 150, 95, 110 and 9999, summing to 10554,
     * with Jon's 9999 far above the rest, and three rows are in Paris. AIRulesTest reuses this
     * sheet, so changing a row changes expectations there too.
     */
    static MockMultipartFile sales() throws Exception {
        return xlsx("file", new Object[] {"name", "city", "sales"}, new Object[] {"Ann", "Paris", 120},
                new Object[] {"Bob", "Rome", 80}, new Object[] {"Cid", "Paris", 150}, new Object[] {"Dan", "Oslo", 95},
                new Object[] {"Eve", "Rome", 110}, new Object[] {"Jon", "Paris", 9999});
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        // The status is not checked here; callers read /code or /data from the body, decoded as
        // UTF-8 so Chinese text survives.
        return MAPPER.readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private static Workbook open(byte[] bytes) throws Exception {
        return WorkbookFactory.create(new ByteArrayInputStream(bytes));
    }

    private static String text(Sheet sheet, int row, int col) {
        // A missing row reads as "", and DataFormatter shows a cell as the sheet displays it, or
        // "" for a missing cell, so assertions compare displayed text.
        return sheet.getRow(row) == null ? "" : new DataFormatter().formatCellValue(sheet.getRow(row).getCell(col));
    }

    @Test
    void formulaRepliesThatAreNotJsonComeBackAsRawTextAtConfidence50() throws Exception {
        JsonNode generated = call(post(BASE + "/formula/generate").contentType(MediaType.APPLICATION_JSON)
                .content("{\"description\":\"sum of column A\",\"language\":\"en\"}"));
        // The reply repeats the prompt, which embeds the description, and since it is not JSON it
        // becomes the formula with confidence 50.
        assertThat(generated.at("/data/formula").asText()).contains("Description: sum of column A");
        assertThat(generated.at("/data/confidence").asInt()).isEqualTo(50);
        for (String job : new String[] {"explain", "optimize"}) {
            JsonNode result = call(post(BASE + "/formula/" + job).param("formula", "SUM(A1:A3)"));
            // The formula ends both prompts, so the raw reply used as explanation ends with it.
            assertThat(result.at("/data/explanation").asText()).endsWith("SUM(A1:A3)");
        }
        // An empty body has no description, and the envelope code is 400.
        assertThat(call(post(BASE + "/formula/generate").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .at("/code").asInt()).isEqualTo(400);
    }

    @Test
    void smartFillFallsBackToCustomPatternWithTheReplyAsSuggestion() throws Exception {
        for (String job : new String[] {"analyze", "preview"}) {
            JsonNode result = call(post(BASE + "/fill/" + job).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"samples\":[\"1\",\"3\",\"5\"],\"patternType\":\"arithmetic\",\"targetCount\":3}"));
            // analyze and preview share the fallback: custom_pattern at confidence 50, with the
            // reply, which lists the samples, as the first suggestion.
            assertThat(result.at("/data/patternType").asText()).isEqualTo("custom_pattern");
            assertThat(result.at("/data/confidence").asInt()).isEqualTo(50);
            assertThat(result.at("/data/suggestions/0").asText()).contains("1, 3, 5");
        }
    }

    @Test
    void queryParseAddsLimitAndSortFromKeywordRules() throws Exception {
        // The query asks for the first 2 rows sorted by sales descending. Limit and sort come from
        // keyword rules, since the echoed reply carries no JSON, and 88 is the confidence reported
        // for that path.
        JsonNode result = call(multipart(BASE + "/query/parse").file(sales()).param("query", "显示前2条，按sales降序"));
        assertThat(result.at("/data/limit").asInt()).isEqualTo(2);
        assertThat(result.at("/data/sortBy/column").asText()).isEqualTo("sales");
        assertThat(result.at("/data/sortBy/order").asText()).isEqualTo("desc");
        assertThat(result.at("/data/confidence").asInt()).isEqualTo(88);
    }

    @Test
    void queryExecuteFiltersSortsLimitsAndAggregatesLocally() throws Exception {
        // sales > 100 and city = Paris keep Ann 120, Cid 150 and Jon 9999; the descending sort
        // gives Jon, Cid, Ann, limit 2 cuts Ann, and cells come back as strings.
        JsonNode rows = call(multipart(BASE + "/query/execute").file(sales())
                .param("conditions", "[{\"column\":\"sales\",\"operator\":\">\",\"value\":\"100\"},"
                        + "{\"column\":\"city\",\"operator\":\"=\",\"value\":\"Paris\"}]")
                .param("sortBy", "{\"column\":\"sales\",\"order\":\"desc\"}").param("limit", "2"));
        assertThat(rows.at("/data/data").toString()).isEqualTo("[[\"Jon\",\"Paris\",\"9999\"],[\"Cid\",\"Paris\",\"150\"]]");
        // totalRows counts the sheet's six data rows, not the two returned.
        assertThat(rows.at("/data/totalRows").asInt()).isEqualTo(6);

        JsonNode sum = call(multipart(BASE + "/query/execute").file(sales()).param("conditions", "[]")
                .param("aggregate", "{\"function\":\"sum\",\"column\":\"sales\"}"));
        // With no conditions the sum covers all rows: 120 + 80 + 150 + 95 + 110 + 9999 = 10554,
        // found in the second cell of the first result row.
        assertThat(sum.at("/data/data/0/1").asText()).isEqualTo("10554");
    }

    @Test
    void chartAnalysisSummarisesColumnsAndFallsBackToDefaultRecommendations() throws Exception {
        JsonNode result = call(multipart(BASE + "/chart/analyze").file(sales()));
        assertThat(result.at("/data/dataSummary/totalRows").asInt()).isEqualTo(6);
        assertThat(result.at("/data/dataSummary/columns/2/type").asText()).isEqualTo("number");
        assertThat(result.at("/data/dataSummary/statistics/sales/sum").asDouble()).isEqualTo(10554.0);
        // The echoed reply gives no usable recommendations, so the defaults apply; the first is a
        // bar chart of name against sales.
        assertThat(result.at("/data/recommendations/0/chartType").asText()).isEqualTo("bar");
        assertThat(result.at("/data/recommendations/0/columns").toString()).isEqualTo("[\"name\",\"sales\"]");

        JsonNode chart = call(multipart(BASE + "/chart/generate").file(sales()).param("chartType", "bar")
                .param("columns", "[\"city\",\"sales\"]"));
        // The echoed reply is not a chart configuration, so the insights hold this fixed failure
        // message.
        assertThat(chart.at("/data/insights/0").asText()).isEqualTo("Failed to generate chart configuration");
    }

    @Test
    void chartDataRunsPastABlankRow() throws Exception {
        // The null entry leaves an empty sheet row between Feb and Apr.
        MockMultipartFile file = xlsx("file", new Object[] {"month", "income"}, new Object[] {"Jan", 100},
                new Object[] {"Feb", 150}, null, new Object[] {"Apr", 130});
        JsonNode result = call(multipart(BASE + "/chart/analyze").file(file));
        // 100 + 150 + 130 = 380 over 3 values shows the Apr row after the gap is still read.
        assertThat(result.at("/data/dataSummary/statistics/income/sum").asDouble()).isEqualTo(380.0);
        assertThat(result.at("/data/dataSummary/statistics/income/count").asInt()).isEqualTo(3);
    }

    @Test
    void chatRepliesStreamsAndKeepsSessionHistory() throws Exception {
        String body = "{\"sessionId\":\"jobs\",\"messages\":[{\"role\":\"user\",\"content\":\"hello there\"}]}";
        // The chat reply repeats the message, so content equals it.
        mockMvc.perform(post(BASE + "/chat/chat").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.data.content").value("hello there"));

        MvcResult stream = mockMvc.perform(post(BASE + "/chat/chat/stream").contentType(MediaType.APPLICATION_JSON)
                .content(body.replace("hello there", "stream me"))).andReturn();
        // The stream completes asynchronously; this polls up to 50 times at 100 ms, about 5 s, for
        // the done event before asserting.
        for (int i = 0; i < 50 && !stream.getResponse().getContentAsString().contains("event:done"); i++) {
            Thread.sleep(100);
        }
        assertThat(stream.getResponse().getContentAsString()).contains("\"delta\":\"stream me\"").contains("event:done");

        // The plain exchange and the streamed exchange both land in the jobs session, in the order
        // sent.
        mockMvc.perform(get(BASE + "/chat/history").param("sessionId", "jobs"))
                .andExpect(jsonPath("$.data[0].content").value("hello there"))
                .andExpect(jsonPath("$.data[1].content").value("stream me"));
        mockMvc.perform(post(BASE + "/chat/clear").param("sessionId", "jobs"));
        // After clear, the session's history is an empty array.
        mockMvc.perform(get(BASE + "/chat/history").param("sessionId", "jobs")).andExpect(jsonPath("$.data.length()").value(0));

        // The stream path keeps to the same cap of 1000 sessions
        for (int i = 0; i <= 1000; i++) {
            // Sends 1001 distinct sessions, cap0 to cap1000, one more than the cap; getAsyncResult
            // waits up to 10 s, so each stream has finished before the next request.
            mockMvc.perform(post(BASE + "/chat/chat/stream").contentType(MediaType.APPLICATION_JSON)
                    .content(body.replace("jobs", "cap" + i))).andReturn().getAsyncResult(10_000);
        }
        int kept = 0;
        for (int i = 0; i <= 1000; i++) {
            // A session counts as kept when its history is not empty; kept ≤ 1000 means at least
            // one of the 1001 was dropped.
            kept += call(get(BASE + "/chat/history").param("sessionId", "cap" + i)).at("/data").size() > 0 ? 1 : 0;
        }
        assertThat(kept).isLessThanOrEqualTo(1000);
    }

    @Test
    void dataCleanAppliesTheSuggestedFixesToTheWorkbook() throws Exception {
        // Six data rows: " Ann " has padding, the two Bob rows are identical, and age is empty in
        // three rows (50%).
        MockMultipartFile file = xlsx("file", new Object[] {"name", "age", "city"}, new Object[] {" Ann ", 30, "Paris"},
                new Object[] {"Bob", null, "Rome"}, new Object[] {"Bob", null, "Rome"}, new Object[] {"Cid", 20, "Oslo"},
                new Object[] {"Dan", 40, "Oslo"}, new Object[] {"Eve", null, "Rome"});
        JsonNode analysis = call(multipart(BASE + "/clean/analyze").file(file));
        // With 3 of 6 ages empty, missing_values on age comes first.
        assertThat(analysis.at("/data/issues/0/type").asText()).isEqualTo("missing_values");
        assertThat(analysis.at("/data/issues/0/column").asText()).isEqualTo("age");

        // The analysis JSON is passed back unchanged as the request body.
        JsonNode suggestions = call(post(BASE + "/clean/suggestions").contentType(MediaType.APPLICATION_JSON)
                .content(analysis.get("data").toString()));
        assertThat(suggestions.at("/data/0/action").asText()).isEqualTo("fill_nulls");

        // Two fixes are appended by replacing the list's closing bracket. One is a format fix on
        // name (统一格式, unify format), and the other is a duplicate fix (重复值, duplicate values) on
        // column "-".
        String fixes = suggestions.get("data").toString().replaceFirst("]$",
                ",{\"column\":\"name\",\"action\":\"统一格式\"},{\"column\":\"-\",\"issue\":\"重复值\"}]");
        // The response body is the fixed workbook, and the number of fixes comes in the
        // X-Fixed-Count header.
        MvcResult fixed = mockMvc.perform(multipart(BASE + "/clean/fix").file(file).param("fixes", fixes))
                .andExpect(header().string("X-Fixed-Count", "5")).andReturn();
        try (Workbook workbook = open(fixed.getResponse().getContentAsByteArray())) {
            Sheet sheet = workbook.getSheetAt(0);
            // lastRowNum 5 means the header plus five rows, so the second Bob row was removed.
            assertThat(sheet.getLastRowNum()).isEqualTo(5);
            assertThat(text(sheet, 1, 0)).isEqualTo("Ann");
            // Ann is trimmed, Bob's empty age became 30, and Cid moved up into the removed row's
            // place; 30 is both the mean and the median of the known ages 30, 20 and 40.
            assertThat(text(sheet, 2, 0) + text(sheet, 2, 1) + text(sheet, 3, 0)).isEqualTo("Bob30Cid");
            // Eve's missing age is filled with the same 30.
            assertThat(text(sheet, 5, 1)).isEqualTo("30");
        }
    }

    @Test
    void missingValueRatiosAreTakenOverTheColumnsRows() throws Exception {
        Object[][] rows = new Object[11][];
        rows[0] = new Object[] {"name", "age", "city"};
        for (int i = 1; i <= 10; i++) {
            // Over 10 rows, age is missing in rows 1 to 3 (30%) and city in rows 1 to 4 (40%).
            rows[i] = new Object[] {"p" + i, i <= 3 ? null : 30, i <= 4 ? null : "Rome"};
        }
        MockMultipartFile file = xlsx("file", rows);
        List<String> missing = new ArrayList<>();
        call(multipart(BASE + "/clean/analyze").file(file)).at("/data/issues").forEach(issue -> {
            if ("missing_values".equals(issue.get("type").asText())) {
                missing.add(issue.get("description").asText());
            }
        });
        // Only city is reported, so the threshold lies above 30% and at or below 40%. 40.0% is 4
        // of the ten data rows; with the header included it would be 4/11, about 36.4%.
        assertThat(missing).containsExactly("列 city 缺失值比例过高: 40.0%");
        List<String> highNull = new ArrayList<>();
        call(multipart(BASE + "/insight/generate").file(file)).at("/data/anomalies").forEach(anomaly -> {
            if ("high_null".equals(anomaly.get("type").asText())) {
                highNull.add(anomaly.get("location").asText());
            }
        });
        // The insight report's high_null anomaly picks out city alone, by the same ratio.
        assertThat(highNull).containsExactly("city");
    }

    @Test
    void insightReportIsComputedLocallyWithTheReplyAsSummary() throws Exception {
        JsonNode report = call(multipart(BASE + "/insight/generate").file(sales()).param("language", "en"));
        assertThat(report.at("/data/trends/0/direction").asText()).isEqualTo("up");
        assertThat(report.at("/data/anomalies/0/type").asText()).isEqualTo("high_outlier");
        assertThat(report.at("/data/anomalies/0/value").asDouble()).isEqualTo(9999.0);
        // The summary is the reply text, here the echoed prompt.
        assertThat(report.at("/data/summary").asText()).startsWith("Please analyze the following data");
        // The ai-analysis data is plain text that mentions the sales column.
        assertThat(call(multipart(BASE + "/insight/ai-analysis").file(sales())).at("/data").asText()).contains("sales");
    }

    @Test
    void anomaliesDetectedBelowBlankRowsAreProcessedIncludingWholeRowDuplicates() throws Exception {
        // Two empty rows come first, so the header is sheet row 3 and A to H fill rows 4 to 12
        // (1-based); the last two rows are identical, H with 500.
        MockMultipartFile file = xlsx("file", new Object[] {}, new Object[] {}, new Object[] {"name", "score"},
                new Object[] {"A", 10}, new Object[] {"B", 11}, new Object[] {"C", 12}, new Object[] {"D", 10},
                new Object[] {"E", 11}, new Object[] {"F", 12}, new Object[] {"G", 10}, new Object[] {"H", 500},
                new Object[] {"H", 500});
        JsonNode detected = call(multipart(BASE + "/anomaly/detect").file(file).param("language", "en"));
        // Both 500 scores count as outliers against scores of 10 to 12.
        assertThat(detected.at("/data/summary/outlier").asInt()).isEqualTo(2);
        assertThat(detected.at("/data/anomalies/0/column").asText()).isEqualTo("Entire row");
        // The whole-row duplicate is the second H row, reported as 1-based row 12, and it comes
        // first in the list.
        assertThat(detected.at("/data/anomalies/0/row").asInt()).isEqualTo(12);

        // Row 11 is the first H row, whose 500 score is picked as the outlier to process.
        String chosen = "[" + detected.at("/data/anomalies/0") + ","
                + "{\"row\":11,\"column\":\"score\",\"type\":\"outlier\"}]";
        MvcResult processed = mockMvc.perform(multipart(BASE + "/anomaly/process").file(file)
                .param("anomaliesJson", chosen).param("processMode", "remove"))
                .andExpect(header().string("X-Processed-Count", "2")).andReturn();
        try (Workbook workbook = open(processed.getResponse().getContentAsByteArray())) {
            Sheet sheet = workbook.getSheetAt(0);
            // At 0-based indices 10 and 11, remove mode blanks the outlier's score cell but keeps
            // its name, and leaves the duplicate row empty.
            assertThat(text(sheet, 10, 0) + "|" + text(sheet, 10, 1)).isEqualTo("H|");
            assertThat(text(sheet, 11, 0) + text(sheet, 11, 1)).isEmpty();
        }

        MvcResult withAi = mockMvc.perform(multipart(BASE + "/anomaly/process-with-ai").file(file)
                .param("anomaliesJson", "[{\"row\":11,\"column\":\"score\",\"type\":\"outlier\"}]")
                .param("aiSuggestion", "用中位数替换异常值")).andReturn();
        try (Workbook workbook = open(withAi.getResponse().getContentAsByteArray())) {
            // The suggestion asks for median replacement. The scores sorted are 10, 10, 10, 11,
            // 11, 12, 12, 500, 500, so the median, with or without the 500s, is 11.
            assertThat(text(workbook.getSheetAt(0), 10, 1)).isEqualTo("11");
        }

        String outlier = "{\"row\":11,\"column\":\"score\",\"originalValue\":500,\"type\":\"outlier\"}";
        // The explanation gives the location as row and column.
        assertThat(call(post(BASE + "/anomaly/explain").param("language", "en").contentType(MediaType.APPLICATION_JSON)
                .content(outlier)).at("/data/explanation").asText()).contains("Row 11, Column score");
        // The echoed prompt carries the original value 500.
        assertThat(call(post(BASE + "/anomaly/ai-suggest").contentType(MediaType.APPLICATION_JSON)
                .content("[" + outlier + "]")).at("/data/suggestion").asText()).contains("500");
        // visualize and export run on the same file and must agree with the count from detect.
        assertThat(call(multipart(BASE + "/anomaly/visualize").file(file)).at("/data/totalAnomalies").asInt())
                .isEqualTo(detected.at("/data/anomalyCount").asInt());
        assertThat(call(multipart(BASE + "/anomaly/export").file(file)).at("/data/anomalies").size())
                .isEqualTo(detected.at("/data/anomalyCount").asInt());
        assertThat(call(get(BASE + "/anomaly/types")).at("/data").size()).isEqualTo(5);
    }

    @Test
    void sensitiveCellsAreDetectedMaskedAndReported() throws Exception {
        // Row 2 has a phone in B and an email in C; the name is not flagged.
        MockMultipartFile file = xlsx("file", new Object[] {"name", "phone", "email"},
                new Object[] {"张三", "13812345678", "zhang@example.com"});
        JsonNode detected = call(multipart(BASE + "/sensitive/detect").file(file));
        assertThat(detected.at("/data/sensitiveCells").asInt()).isEqualTo(2);
        // Addresses are A1-style, so the first finding is the phone at B2.
        assertThat(detected.at("/data/details/0/cellAddress").asText()).isEqualTo("B2");
        assertThat(detected.at("/data/details/0/type").asText()).isEqualTo("phone");

        MvcResult masked = mockMvc.perform(multipart(BASE + "/sensitive/mask").file(file))
                .andExpect(header().string("X-Masked-Count", "2")).andReturn();
        try (Workbook workbook = open(masked.getResponse().getContentAsByteArray())) {
            Sheet sheet = workbook.getSheetAt(0);
            // The phone keeps its first three and last four digits, the email keeps the first
            // letter of the local part and the whole domain, and the name is untouched.
            assertThat(text(sheet, 1, 0) + "|" + text(sheet, 1, 1) + "|" + text(sheet, 1, 2))
                    .isEqualTo("张三|138****5678|z***@example.com");
        }
        // The report on the unmasked file is Non-compliant.
        assertThat(call(multipart(BASE + "/sensitive/report").file(file).param("language", "en"))
                .at("/data/complianceStatus").asText()).isEqualTo("Non-compliant");
        assertThat(call(get(BASE + "/sensitive/types")).at("/data").size()).isEqualTo(9);
    }

    @Test
    void ocrReadsWorkbooksLocallyAndSendsImagesThroughOpenAiProvider() throws Exception {
        JsonNode table = call(multipart(BASE + "/ocr/recognize").file(sales()));
        // A workbook upload is read as a table; tableData holds every row including the header, so
        // Jon is row index 6 of 7.
        assertThat(table.at("/data/tableData/6/0").asText()).isEqualTo("Jon");
        assertThat(table.at("/data/rows").asInt()).isEqualTo(7);

        // A .png name, image type and PNG signature bytes send the upload down the image route.
        MockMultipartFile image = new MockMultipartFile("file", "table.png", "image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // The local provider refuses image recognition outright.
        assertThat(call(multipart(BASE + "/ocr/recognize").file(image)).at("/data/message").asText())
                .isEqualTo("OCR failed: Image recognition not supported for provider: local");
        try {
            mockMvc.perform(post(BASE + "/provider/switch").param("provider", "openai"));
            // With openai the image is sent, and the echoed reply is not the expected result, so
            // the message is the parse error.
            assertThat(call(multipart(BASE + "/ocr/recognize").file(image).param("language", "en")).at("/data/message").asText())
                    .startsWith("Error parsing OCR result");
        } finally {
            // The provider choice outlives this test in the shared context, so it is set back to
            // local even when an assertion fails.
            mockMvc.perform(post(BASE + "/provider/switch").param("provider", "local"));
        }

        String data = "{\"tableData\":[[\"a\",\"b\"],[\"1\",\"x\"]],\"message\":\"m\"}";
        byte[] exported = mockMvc.perform(post(BASE + "/ocr/export").contentType(MediaType.APPLICATION_JSON).content(data))
                .andReturn().getResponse().getContentAsByteArray();
        try (Workbook workbook = open(exported)) {
            // The text "1" is written as a numeric cell.
            assertThat(workbook.getSheetAt(0).getRow(1).getCell(0).getNumericCellValue()).isEqualTo(1.0);
        }
        // ai-enhance keeps the original message, adds a blank line, and lists rows by 1-based
        // number, so tableData[1] is Row 2.
        assertThat(call(post(BASE + "/ocr/ai-enhance").param("language", "en").contentType(MediaType.APPLICATION_JSON)
                .content(data)).at("/data/message").asText()).startsWith("m\n\n").contains("Row 2: [1, x]");
    }

    @Test
    void templatesAreGeneratedFilledRecommendedSavedAndDownloaded() throws Exception {
        JsonNode generated = call(post(BASE + "/template/generate").contentType(MediaType.APPLICATION_JSON)
                .content("{\"description\":\"club members\",\"language\":\"en\"}"));
        assertThat(generated.at("/data/aiGenerated").asBoolean()).isTrue();
        // The returned id downloads a workbook whose first row is the generated column list.
        byte[] file = mockMvc.perform(get(BASE + "/template/download/" + generated.at("/data/template/id").asText()))
                .andReturn().getResponse().getContentAsByteArray();
        try (Workbook workbook = open(file)) {
            assertThat(text(workbook.getSheetAt(0), 0, 0) + "|" + text(workbook.getSheetAt(0), 0, 1))
                    .isEqualTo(generated.at("/data/template/columns/0").asText() + "|" + generated.at("/data/template/columns/1").asText());
        }

        // quotation is a built-in template, and the Chinese key is its 产品名称 (product name) column.
        JsonNode filled = call(post(BASE + "/template/fill").contentType(MediaType.APPLICATION_JSON)
                .content("{\"templateId\":\"quotation\",\"data\":[{\"产品名称\":\"Pen\",\"数量\":2,\"单价\":3}]}"));
        try (Workbook workbook = open(Base64.getDecoder().decode(filled.at("/data/fileContent").asText()))) {
            // The quotation puts that header in column B of row 1, with the filled value directly
            // below it.
            assertThat(text(workbook.getSheetAt(0), 0, 1) + "|" + text(workbook.getSheetAt(0), 1, 1)).isEqualTo("产品名称|Pen");
        }

        // The invoice context puts the invoice template first.
        assertThat(call(get(BASE + "/template/recommend").param("context", "invoice")).at("/data/0/id").asText()).isEqualTo("invoice");
        assertThat(call(get(BASE + "/template/types")).at("/data").size()).isEqualTo(5);
        // A saved template can be downloaded by its new id, with its columns as the header row.
        JsonNode saved = call(post(BASE + "/template/save").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Mine\",\"type\":\"custom\",\"columns\":[\"Item\",\"Qty\"]}"));
        try (Workbook workbook = open(mockMvc.perform(get(BASE + "/template/download/" + saved.at("/data/id").asText()))
                .andReturn().getResponse().getContentAsByteArray())) {
            assertThat(text(workbook.getSheetAt(0), 0, 0) + "|" + text(workbook.getSheetAt(0), 0, 1)).isEqualTo("Item|Qty");
        }
    }
}
