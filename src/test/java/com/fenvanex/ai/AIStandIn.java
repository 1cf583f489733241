/*
 * Launches an external Java program as a child process, waits until it answers HTTP and points the
 * ai.* settings at it. All three providers (local, openai, qwen) share one loopback base URL but
 * get different path prefixes and model names, so a test can tell which one served a reply. The
 * caller owns the returned Process and has to destroy it. The xlsx helper builds a one-sheet
 * workbook upload in memory.
 */
package com.fenvanex.ai;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Starts the LLM stand-in (stubs/LlmStandIn.java) as a process on a free loopback port and points
 * the ai.* settings at it; one stand-in per test class. Also builds small test workbooks.
 */
final class AIStandIn {

    /**
     * The loopback port the child was told to listen on; up() polls it.
     */
    final int port;
    final Process process;

    private AIStandIn(int port, Process process) {
        this.port = port;
        this.process = process;
    }

    static AIStandIn start(DynamicPropertyRegistry registry) throws Exception {
        int port;
        // Port 0 lets the operating system choose a free port; the socket is closed at once so the
        // child process can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the current JDK's java launcher on a source file, so no separate compile step is
        // needed; all output is discarded so a full pipe never blocks the child.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/LlmStandIn.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        AIStandIn standIn = new AIStandIn(port, process);
        // Polls at most 100 times with 200 ms between tries, about 20 seconds. If the child never
        // answers, the loop just ends and setup continues, so the failure shows up later in the
        // tests.
        for (int i = 0; i < 100 && !standIn.up(); i++) {
            Thread.sleep(200);
        }
        String base = "http://127.0.0.1:" + port;
        // Spring reads these suppliers lazily; each lambda captures the already fixed base URL.
        registry.add("ai.enabled", () -> "true");
        registry.add("ai.provider", () -> "local");
        registry.add("ai.local.base-url", () -> base);
        registry.add("ai.local.model", () -> "stand-in-local");
        registry.add("ai.openai.base-url", () -> base + "/v1");
        registry.add("ai.openai.api-key", () -> "test-key");
        registry.add("ai.openai.model", () -> "stand-in-openai");
        registry.add("ai.qwen.base-url", () -> base + "/api/v1");
        registry.add("ai.qwen.api-key", () -> "test-key");
        registry.add("ai.qwen.model", () -> "stand-in-qwen");
        return standIn;
    }

    /**
     * Reports ready only on HTTP 200 from /api/tags; a refused connection or any other exception
     * counts as not up.
     */
    boolean up() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/tags").openConnection();
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** A one-sheet .xlsx upload; null leaves the row or cell out, numbers become numeric cells. */
    static MockMultipartFile xlsx(String name, Object[]... rows) throws Exception {
        // Row i of the sheet is rows[i], so a null entry leaves a gap: rows {a}, null, {b} fill
        // sheet rows 0 and 2 only. A Number is written as a numeric double (30 becomes 30.0), and
        // any other non-null value is written as its toString text.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Data");
            for (int i = 0; i < rows.length; i++) {
                Row row = rows[i] == null ? null : sheet.createRow(i);
                for (int j = 0; row != null && j < rows[i].length; j++) {
                    if (rows[i][j] instanceof Number) {
                        row.createCell(j).setCellValue(((Number) rows[i][j]).doubleValue());
                    } else if (rows[i][j] != null) {
                        row.createCell(j).setCellValue(rows[i][j].toString());
                    }
                }
            }
            workbook.write(out);
            // The part takes name as its form field name and name plus ".xlsx" as its file name.
            return new MockMultipartFile(name, name + ".xlsx", "application/octet-stream", out.toByteArray());
        }
    }
}
