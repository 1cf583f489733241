/*
 * Tests the rules under the AI endpoints. Anomaly detectors and sensitive-data patterns are called
 * directly as static methods, while masking configuration, query conditions and reply parsing go
 * through MockMvc against the same setup as AIJobsTest. names runs a condition list through
 * query/execute on the AIJobsTest sales sheet and returns the name column of the matching rows.
 * suggestions wraps a description in a one-issue analysis so that the description ends the prompt,
 * which lets a test choose between a valid and a broken reply.
 */
package com.fenvanex.ai;

import static com.fenvanex.ai.AIStandIn.xlsx;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fenvanex.ai.detector.AnomalyDetector;
import com.fenvanex.ai.detector.SensitiveDataPatterns;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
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
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Rules the AI jobs rest on: detectors, masking strategies, query conditions and the parsing of
 * well-formed and malformed replies (the stand-in echoes the last user message, so a prompt that
 * ends with JSON gets that JSON back).
 */
@SpringBootTest
@AutoConfigureMockMvc
class AIRulesTest {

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

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return MAPPER.readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private List<String> names(String conditions) throws Exception {
        List<String> names = new ArrayList<>();
        // The first cell of each returned row is the name, in sheet order unless a sort is given.
        call(multipart(BASE + "/query/execute").file(AIJobsTest.sales()).param("conditions", conditions))
                .at("/data/data").forEach(row -> names.add(row.get(0).asText()));
        return names;
    }

    /** Suggestions for one issue whose description (echoed back in the prompt) is the given text. */
    private JsonNode suggestions(String description) throws Exception {
        // totalRows and totalColumns are small fixed values; only the issue's description varies
        // between calls.
        String analysis = MAPPER.writeValueAsString(Map.of("totalRows", 3, "totalColumns", 1,
                "issues", List.of(Map.of("column", "age", "severity", "high", "description", description))));
        return call(post(BASE + "/clean/suggestions").contentType(MediaType.APPLICATION_JSON).content(analysis));
    }

    @Test
    void anomalyDetectorsFlagOutliersRepeatsAndBlanks() throws Exception {
        // Three values give no outlier, even with 300 among them.
        assertThat(AnomalyDetector.detectByIQR(Arrays.asList(1.0, 2.0, 300.0), 1.5)).isEmpty();
        // Only index 4, the 500, lies outside the fences; 10 to 12 are within them.
        assertThat(AnomalyDetector.detectByIQR(Arrays.asList(10.0, 11.0, 12.0, 10.0, 500.0), 1.5)).containsExactly(4);
        // The mean is 2.8, and the 10 sits 7.2 above it. That is 2.0 population or about 1.79
        // sample deviations, past 1.5 either way, while each 1 stays within.
        assertThat(AnomalyDetector.detectByZScore(Arrays.asList(1.0, 1.0, 1.0, 1.0, 10.0), 1.5)).containsExactly(4);
        // Only the second "a", at index 2, is reported; the first occurrence is kept, and the two
        // nulls are not treated as duplicates.
        assertThat(AnomalyDetector.detectDuplicates(Arrays.asList("a", "b", "a", null, null))).containsExactly(2);
        // Whitespace-only text counts as missing, like null and "".
        assertThat(AnomalyDetector.detectMissingPatterns(Arrays.asList(null, "", " ", "x"))).containsExactly(0, 1, 2);

        MockMultipartFile blanks = xlsx("file", new Object[] {"name", "note"}, new Object[] {"A", null},
                new Object[] {"B", null}, new Object[] {"C", "x"});
        JsonNode detected = call(multipart(BASE + "/anomaly/detect").file(blanks));
        // The two empty note cells count as missing.
        assertThat(detected.at("/data/summary/missing").asInt()).isEqualTo(2);
        // A type with nothing found has no key in the summary at all.
        assertThat(detected.at("/data/summary/duplicate").isMissingNode()).isTrue();
    }

    @Test
    void sensitivePatternsAndPartialMasks() {
        assertThat(SensitiveDataPatterns.detectType("110101199003074514", null)).isEqualTo("id_card");
        // Without a column name this number is classed credit_code; the column name 身份证号 (ID
        // number) makes it id_card again.
        assertThat(SensitiveDataPatterns.detectType("110101199002304514", null)).isEqualTo("credit_code");
        assertThat(SensitiveDataPatterns.detectType("110101199002304514", "身份证号")).isEqualTo("id_card");
        assertThat(SensitiveDataPatterns.detectType("13812345678", null)).isEqualTo("phone");
        // Text matching no pattern gives null.
        assertThat(SensitiveDataPatterns.detectType("hello", null)).isNull();

        // The passport keeps its first character followed by seven stars, so nine characters
        // become eight.
        assertThat(SensitiveDataPatterns.applyPartialMask("E12345678", "passport")).isEqualTo("E*******");
        // The IP address keeps its first two octets.
        assertThat(SensitiveDataPatterns.applyPartialMask("192.168.1.10", "ip")).isEqualTo("192.168.*.*");
        // The plate keeps its first two characters and its last, with four stars between.
        assertThat(SensitiveDataPatterns.applyPartialMask("京A12345", "plate")).isEqualTo("京A****5");
        // Bank cards keep four digits at each end with exactly four stars between, whatever the
        // length, so 19 digits become 12 characters.
        assertThat(SensitiveDataPatterns.applyPartialMask("6222021234567890123", "bank_card")).isEqualTo("6222****0123");
    }

    @Test
    void maskingStrategiesFromConfigReplaceTheDefaults() throws Exception {
        // The same phone in both rows lets the test check that hashing gives equal output for
        // equal input.
        MockMultipartFile file = xlsx("file", new Object[] {"phone", "id_card", "email", "bank"},
                new Object[] {"13812345678", "110101199003074514", "a@example.com", "6222021234567890123"},
                new Object[] {"13812345678", "11010119900307803X", "b@example.com", "6217001234567890"});
        // Strategies per type: a salted hash for phone, random replacement for id_card, ENCRYPT
        // for email and an unknown type XYZ for bank_card.
        String config = "{\"strategies\":{\"phone\":{\"type\":\"HASH_REPLACE\",\"salt\":\"s\"},"
                + "\"id_card\":{\"type\":\"RANDOM_REPLACE\"},\"email\":{\"type\":\"ENCRYPT\"},\"bank_card\":{\"type\":\"XYZ\"}}}";
        byte[] masked = mockMvc.perform(multipart(BASE + "/sensitive/mask").file(file).param("configJson", config))
                .andReturn().getResponse().getContentAsByteArray();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(masked))) {
            DataFormatter formatter = new DataFormatter();
            Row first = workbook.getSheetAt(0).getRow(1);
            Row second = workbook.getSheetAt(0).getRow(2);
            // HASH_ plus 16 hex digits, equal in both rows because the input and the salt are
            // equal.
            assertThat(formatter.formatCellValue(first.getCell(0))).matches("HASH_[0-9a-f]{16}")
                    .isEqualTo(formatter.formatCellValue(second.getCell(0)));
            // Random replacement keeps the 18-digit shape but changes the value.
            assertThat(formatter.formatCellValue(first.getCell(1))).matches("\\d{18}").isNotEqualTo("110101199003074514");
            assertThat(formatter.formatCellValue(first.getCell(2))).isEqualTo("***ENCRYPTED***");
            // The unknown strategy leaves the bank card on the default partial mask.
            assertThat(formatter.formatCellValue(first.getCell(3))).isEqualTo("6222****0123");
        }
    }

    @Test
    void queryConditionsCompareNumbersTextListsAndRanges() throws Exception {
        // contains ignores case, so AR matches Paris.
        assertThat(names("[{\"column\":\"city\",\"operator\":\"contains\",\"value\":\"AR\"}]")).containsExactly("Ann", "Cid", "Jon");
        // in also splits on the full-width comma.
        assertThat(names("[{\"column\":\"city\",\"operator\":\"in\",\"value\":\"Rome，Oslo\"}]")).containsExactly("Bob", "Dan", "Eve");
        // between takes low~high inclusively: 95 (Dan), 110 (Eve) and 120 (Ann) match, while 80
        // and 150 do not, and results keep sheet order.
        assertThat(names("[{\"column\":\"sales\",\"operator\":\"between\",\"value\":\"95~120\"}]")).containsExactly("Ann", "Dan", "Eve");
        // The Chinese operator 大于等于 (greater than or equal) acts as >=, keeping 150 and 9999.
        assertThat(names("[{\"column\":\"sales\",\"operator\":\"大于等于\",\"value\":\"150\"}]")).containsExactly("Cid", "Jon");
        // != also ignores case, so paris excludes every Paris row.
        assertThat(names("[{\"column\":\"city\",\"operator\":\"!=\",\"value\":\"paris\"}]")).containsExactly("Bob", "Dan", "Eve");
        // A column the sheet lacks matches nothing.
        assertThat(names("[{\"column\":\"price\",\"operator\":\"=\",\"value\":\"1\"}]")).isEmpty();

        // Dates without zero padding compare as dates, not as text
        MockMultipartFile dates = xlsx("file", new Object[] {"name", "date"}, new Object[] {"Sep", "2024/9/15"},
                new Object[] {"Oct", "2024/10/1"}, new Object[] {"Feb", "2024/2/3"});
        JsonNode later = call(multipart(BASE + "/query/execute").file(dates)
                .param("conditions", "[{\"column\":\"date\",\"operator\":\">\",\"value\":\"2024-09-01\"}]")
                .param("sortBy", "{\"column\":\"date\",\"order\":\"asc\"}"));
        // Compared as text, "2024/2/3" would pass because '/' sorts after '-', and "2024/10/1"
        // would sort before "2024/9/15". Parsed as dates, Feb fails and Sep comes first.
        assertThat(later.at("/data/data").toString()).isEqualTo("[[\"Sep\",\"2024/9/15\"],[\"Oct\",\"2024/10/1\"]]");
        JsonNode same = call(multipart(BASE + "/query/execute").file(dates)
                .param("conditions", "[{\"column\":\"date\",\"operator\":\"=\",\"value\":\"2024-10-01\"}]"));
        // Equality also compares as dates, across different separators and zero padding.
        assertThat(same.at("/data/data").toString()).isEqualTo("[[\"Oct\",\"2024/10/1\"]]");
    }

    @Test
    void wellFormedRepliesAreParsedAndMalformedOnesFallBack() throws Exception {
        // The formula parameter ends the prompt, so the echoed reply is this JSON and its fields
        // are used.
        JsonNode formula = call(post(BASE + "/formula/explain")
                .param("formula", "{\"formula\":\"=SUM(A1:A3)\",\"explanation\":\"adds\",\"confidence\":95}"));
        assertThat(formula.at("/data/formula").asText()).isEqualTo("=SUM(A1:A3)");
        assertThat(formula.at("/data/confidence").asInt()).isEqualTo(95);
        JsonNode broken = call(post(BASE + "/formula/explain").param("formula", "{\"formula\": oops}"));
        assertThat(broken.at("/data/confidence").asInt()).isEqualTo(50);
        // Malformed JSON falls back to the raw reply at confidence 50.
        assertThat(broken.at("/data/formula").asText()).endsWith("{\"formula\": oops}");

        JsonNode parsed = call(multipart(BASE + "/query/parse").file(AIJobsTest.sales()).param("query",
                "{\"conditions\":[{\"column\":\"City\",\"operator\":\"等于\",\"value\":\"Paris\"}],\"confidence\":70}"));
        // The reply's City is matched to the sheet's city header regardless of case.
        assertThat(parsed.at("/data/conditions/0/column").asText()).isEqualTo("city");
        assertThat(parsed.at("/data/confidence").asInt()).isEqualTo(70);
        // The parsed conditions, with 等于 (equals), run unchanged and select the Paris rows.
        assertThat(names(parsed.at("/data/conditions").toString())).containsExactly("Ann", "Cid", "Jon");

        // The description is a JSON array, so the reply parses as the suggestion list.
        JsonNode suggestions = suggestions("[{\"issue\":\"gap\",\"column\":\"age\",\"action\":\"fill\",\"value\":\"0\"}]");
        assertThat(suggestions.at("/data/0/action").asText()).isEqualTo("fill");
        assertThat(suggestions.at("/data/0/value").asText()).isEqualTo("0");
        JsonNode fallback = suggestions("[{oops}]");
        // An unparseable reply gives a fallback suggestion with action 人工核验并修复 (check and fix by
        // hand).
        assertThat(fallback.at("/data/0/action").asText()).isEqualTo("人工核验并修复");
    }
}
