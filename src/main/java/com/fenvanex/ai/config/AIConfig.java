/*
 * Holds the AI settings that Spring Boot binds from properties under the ai prefix, as one
 * injectable component. The top level says whether AI is on and which provider to use. Each
 * provider has its own nested block whose constructor supplies a base URL and model, so a block
 * that the properties never mention still has usable values. Spring creates the object first and
 * then calls the setters, so any value given in properties replaces the constructor default one
 * field at a time.
 */
package com.fenvanex.ai.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * AI settings bound from application.yml under ai.*. The nested provider settings are never null,
 * so a provider can always be built from them. Timeouts are in milliseconds.
 */
@Component
@ConfigurationProperties(prefix = "ai")
public class AIConfig {
    /**
     * Defaults to true when the property is absent.
     */
    private boolean enabled = true;
    /**
     * One of "openai", "qwen" or "local".
     */
    private String provider = "local";
    /**
     * Each block starts as a fresh instance so that its constructor defaults apply even when the
     * properties name no such block.
     */
    private OpenAIConfig openai = new OpenAIConfig();
    private QwenConfig qwen = new QwenConfig();
    private LocalConfig local = new LocalConfig();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public OpenAIConfig getOpenai() {
        return openai;
    }

    public void setOpenai(OpenAIConfig openai) {
        // Putting a new default block in place of null means callers can chain calls such as
        // getOpenai().getModel() without a null check.
        this.openai = openai != null ? openai : new OpenAIConfig();
    }

    public QwenConfig getQwen() {
        return qwen;
    }

    public void setQwen(QwenConfig qwen) {
        // Same null rule as setOpenai, with a default qwen block.
        this.qwen = qwen != null ? qwen : new QwenConfig();
    }

    public LocalConfig getLocal() {
        return local;
    }

    public void setLocal(LocalConfig local) {
        // Same null rule as setOpenai, with a default local block.
        this.local = local != null ? local : new LocalConfig();
    }

    /**
     * Settings shared by every provider.
     */
    public static class ProviderConfig {
        /**
         * Has no default at this level, because each subclass constructor sets the base URL and
         * model. A bare ProviderConfig therefore has both null.
         */
        private String baseUrl;
        private String model;
        /**
         * Is 2000 unless the properties set it. Per AIRequest, this is the value a request falls
         * back to when its own max tokens is zero or below.
         */
        private int maxTokens = 2000;
        /**
         * Is 60000 ms, which is one minute.
         */
        private long timeout = 60000;

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public int getMaxTokens() {
            return maxTokens;
        }

        public void setMaxTokens(int maxTokens) {
            this.maxTokens = maxTokens;
        }

        public long getTimeout() {
            return timeout;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }
    }

    /**
     * OpenAI-compatible chat-completions API.
     */
    public static class OpenAIConfig extends ProviderConfig {
        /**
         * Stays null unless it is set in the properties, and nothing here checks it.
         */
        private String apiKey;

        public OpenAIConfig() {
            // These defaults are set in the constructor, which runs before binding, so configured
            // values overwrite them.
            setBaseUrl("https://api.openai.com/v1");
            setModel("gpt-4o-mini");
        }

        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    /**
     * DashScope (Qwen) text-generation API.
     */
    public static class QwenConfig extends ProviderConfig {
        /**
         * Stays null unless it is set in the properties, and nothing here checks it.
         */
        private String apiKey;

        public QwenConfig() {
            setBaseUrl("https://dashscope.aliyuncs.com/api/v1");
            setModel("qwen-turbo");
        }

        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    /**
     * Ollama-style local server. It needs no key.
     */
    public static class LocalConfig extends ProviderConfig {
        /**
         * Sets only a base URL and model, because this block has no key field.
         */
        public LocalConfig() {
            setBaseUrl("http://127.0.0.1:11434");
            setModel("llama3");
        }
    }
}
