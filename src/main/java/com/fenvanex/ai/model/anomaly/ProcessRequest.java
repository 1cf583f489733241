/*
 * Input for acting on reported anomalies: the items to handle, a mode given as free text, and
 * whether to use AI, with the suggestion text carried alongside.
 */
package com.fenvanex.ai.model.anomaly;

import java.util.List;

public class ProcessRequest {
    private List<AnomalyItem> anomalies;
    private String processMode;
    /**
     * This defaults to false, and the other fields stay null until set; no setter checks its
     * argument.
     */
    private boolean useAI;
    private String aiSuggestion;

    public List<AnomalyItem> getAnomalies() {
        return anomalies;
    }

    public void setAnomalies(List<AnomalyItem> anomalies) {
        this.anomalies = anomalies;
    }

    public String getProcessMode() {
        return processMode;
    }

    public void setProcessMode(String processMode) {
        this.processMode = processMode;
    }

    public boolean isUseAI() {
        return useAI;
    }

    public void setUseAI(boolean useAI) {
        this.useAI = useAI;
    }

    public String getAiSuggestion() {
        return aiSuggestion;
    }

    public void setAiSuggestion(String aiSuggestion) {
        this.aiSuggestion = aiSuggestion;
    }
}
