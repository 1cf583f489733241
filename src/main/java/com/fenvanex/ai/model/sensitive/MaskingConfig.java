/*
 * Maps each sensitive data type key to the MaskingStrategy used for it; the map stays null until
 * setStrategies is called.
 */
package com.fenvanex.ai.model.sensitive;

import java.util.Map;

/**
 * Masking strategy per sensitive data type.
 */
public class MaskingConfig {
    private Map<String, MaskingStrategy> strategies;

    public MaskingConfig() {
    }

    public Map<String, MaskingStrategy> getStrategies() {
        return strategies;
    }

    public void setStrategies(Map<String, MaskingStrategy> strategies) {
        this.strategies = strategies;
    }
}
