/*
 * Runs one extract job and follows it through the history and task endpoints: recent, list, by
 * type, by id, statistics, task history, task detail, download and event stream. It then deletes
 * the entry and clears everything. The job submission, JSON mapper and download helpers come from
 * ExtractJobsTest. A second test cancels a sleeping task through the API and checks the answers
 * for an unknown task id.
 */
package com.fenvanex.controller;

import static com.fenvanex.controller.ExtractJobsTest.JSON;
import static com.fenvanex.controller.ExtractJobsTest.download;
import static com.fenvanex.controller.ExtractJobsTest.file;
import static com.fenvanex.controller.ExtractJobsTest.run;
import static com.fenvanex.controller.ExtractJobsTest.text;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fenvanex.util.AsyncTaskManager;

/**
 * Its own directory tree keeps these jobs' files apart from the other job test class.
 */
@SpringBootTest(properties = {
        "excel.file.upload-dir=${java.io.tmpdir}/h7-jobs-test/upload",
        "excel.file.temp-dir=${java.io.tmpdir}/h7-jobs-test/temp",
        "excel.file.output-dir=${java.io.tmpdir}/h7-jobs-test/output" })
@AutoConfigureMockMvc
class HistoryJobsTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    AsyncTaskManager taskManager;

    private Object body(MockHttpServletRequestBuilder req) throws Exception {
        // Returns only the "data" field of the reply, so an entry that no longer exists reads as
        // null.
        return JSON.readValue(mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), Map.class).get("data");
    }

    @Test
    void finishedTaskIsInHistoryAndTasks() throws Exception {
        // The status map gives both the task id and the result's downloadFile, which history must
        // list.
        Map<?, ?> status = run(mvc, multipart("/extract/content").file(file("files", "data.xlsx", ExtractJobsTest.data())));
        String taskId = (String) status.get("taskId");
        String resultFile = (String) ((Map<?, ?>) status.get("result")).get("downloadFile");

        // limit 1 returns the newest entry, which must be this job's.
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) body(get("/api/v1/history/recent").param("limit", "1"))).get(0);
        assertThat(entry.get("operationName")).isEqualTo("提取内容");
        assertThat(entry.get("status")).isEqualTo("completed");
        assertThat(entry.get("resultFiles")).isEqualTo(List.of(resultFile));
        String id = (String) entry.get("id");
        assertThat(body(get("/api/v1/history/list")).toString()).contains(id);
        assertThat(body(get("/api/v1/history/type/extract")).toString()).contains(id);
        assertThat(((Map<?, ?>) body(get("/api/v1/history/" + id))).get("id")).isEqualTo(id);
        assertThat(((Map<?, ?>) body(get("/api/v1/history/statistics"))).get("byType").toString()).contains("extract=");

        assertThat(body(get("/api/v1/tasks/history")).toString()).contains(taskId);
        assertThat(((Map<?, ?>) body(get("/api/v1/tasks/" + taskId))).get("message")).isEqualTo("提取完成");
        assertThat(text(download(mvc, status).get("result.xlsx"))).contains("Ann|30|Paris");
        // The events route must open an asynchronous response instead of answering at once.
        mvc.perform(get("/api/v1/tasks/" + taskId + "/events")).andExpect(request().asyncStarted());

        assertThat(body(delete("/api/v1/history/" + id))).isEqualTo(true);
        assertThat(body(get("/api/v1/history/" + id))).isNull();
        // Clearing history must also empty the task history list checked after it.
        body(delete("/api/v1/history/clear"));
        assertThat((List<?>) body(get("/api/v1/history/list"))).isEmpty();
        assertThat((List<?>) body(get("/api/v1/tasks/history"))).isEmpty();
    }

    @Test
    void runningTaskIsCancelledThroughTheApi() throws Exception {
        // The sleep keeps the task running. On interrupt the flag is set again rather than
        // dropped.
        taskManager.submitTask("h7-sleep", () -> {
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        mvc.perform(post("/api/v1/tasks/h7-sleep/cancel"));
        // The status must read cancelled right after the cancel call, with no polling.
        assertThat(((Map<?, ?>) body(get("/api/v1/tasks/h7-sleep/status"))).get("status")).isEqualTo("cancelled");
        assertThat(mvc.perform(get("/api/v1/tasks/none/download")).andReturn().getResponse().getStatus()).isEqualTo(404);
        // For an unknown id the status route reports 404 inside the JSON body, while download
        // answers with HTTP status 404.
        assertThat(mvc.perform(get("/api/v1/tasks/none/status")).andReturn().getResponse().getContentAsString()).contains("\"code\":404");
    }
}
