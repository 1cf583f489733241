/*
 * Boots the full application and calls GET /api/general-rules through MockMvc. It checks for HTTP
 * 200 and for code 200 in the response envelope. It also checks that the rule named 文字替换 is listed
 * with find value 我们, so that rule must already exist when the application starts.
 */
package com.fenvanex;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ApplicationTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void generalRulesAreSeededAndListed() throws Exception {
        mockMvc.perform(get("/api/general-rules"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data[?(@.name == '文字替换')].find").value("我们"));
    }
}
