/*
 * Runs the whole Spring context against an external chat process and checks the AI endpoints and
 * AIService end to end. AIStandIn.start launches that process and registers the ai.* settings
 * before the context is built. The three tests share that one process and the service's current
 * provider, so @Order fixes their sequence. The first checks an echoed reply through the default
 * "local" provider. The second switches providers and switches back, and the third kills the
 * process and expects a failure response instead of an exception.
 */
package com.fenvanex.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.service.AIService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * AI core through AIService as Spring creates it, against the LLM stand-in (stubs/LlmStandIn.java)
 * started as a process on a free loopback port. The last test stops the stand-in.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AIServiceTest {

    private static AIStandIn standIn;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AIService aiService;

    /**
     * Spring calls this before creating the application context, so the process is started and its
     * port is known by the time the ai.* properties are resolved.
     */
    @DynamicPropertySource
    static void aiSettings(DynamicPropertyRegistry registry) throws Exception {
        standIn = AIStandIn.start(registry);
    }

    @AfterAll
    static void stopStandIn() {
        // The third test normally destroys the process already; this also stops it when that test
        // fails or never runs.
        standIn.process.destroy();
    }

    @Test
    @Order(1)
    void chatReachesConfiguredProviderAndEchoes() throws Exception {
        // The expected content equals the user message sent, so a pass shows the reply text
        // travelled back from the external process unchanged.
        mockMvc.perform(post("/api/v1/ai/chat/chat").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"messages\":[{\"role\":\"user\",\"content\":\"你好, stand-in\"}]}"))
                .andExpect(jsonPath("$.data.success").value(true))
                .andExpect(jsonPath("$.data.content").value("你好, stand-in"));

        mockMvc.perform(get("/api/v1/ai/status"))
                .andExpect(jsonPath("$.data.enabled").value(true))
                .andExpect(jsonPath("$.data.currentProvider").value("local"))
                .andExpect(jsonPath("$.data.providers.local").value(true));
    }

    @Test
    @Order(2)
    void switchingProviderRoutesNextRequestThroughIt() throws Exception {
        try {
            for (String provider : new String[] {"openai", "qwen"}) {
                // The switch response is not checked; the model assertion below is what proves the
                // next chat went through the chosen provider, because AIStandIn registers a
                // different model name for each one.
                mockMvc.perform(post("/api/v1/ai/provider/switch").param("provider", provider));
                AIResponse response = aiService.chat("system", "through " + provider);
                assertThat(response.isSuccess()).isTrue();
                assertThat(response.getContent()).isEqualTo("through " + provider);
                assertThat(response.getModel()).isEqualTo("stand-in-" + provider);
            }
        } finally {
            // Restoring "local" in finally matters for the third test, whose expected error text
            // names the local provider, even when an assertion in this loop fails.
            aiService.setProvider("local");
        }
    }

    @Test
    @Order(3)
    void serverDownGivesErrorNotThrow() throws Exception {
        standIn.process.destroy();
        // Waiting for exit makes sure the port no longer answers before the chat call, so the
        // request cannot still reach a process that is shutting down.
        standIn.process.waitFor();

        AIResponse response = aiService.chat("system", "anyone there?");

        assertThat(response.isSuccess()).isFalse();
        assertThat(response.getErrorMessage()).isEqualTo("AI provider not available: local");
        // Once the local provider cannot be reached, status reports the feature as disabled as
        // well as that provider as unavailable.
        mockMvc.perform(get("/api/v1/ai/status"))
                .andExpect(jsonPath("$.data.enabled").value(false))
                .andExpect(jsonPath("$.data.providers.local").value(false));
    }
}
