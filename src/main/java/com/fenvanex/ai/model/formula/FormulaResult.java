/*
 * Holds a generated formula with an explanation, usage examples, an optional warning and an
 * integer confidence.
 */
package com.fenvanex.ai.model.formula;

import java.util.List;

/**
 * A formula with its explanation, as the formula prompts ask for.
 */
public class FormulaResult {
    /**
     * Is a plain string, and nothing here checks the formula's syntax.
     */
    private String formula;
    private String explanation;
    private List<String> examples;
    /**
     * Is null unless set.
     */
    private String warning;
    /**
     * Is an int with no range check.
     */
    private int confidence;

    public FormulaResult() {
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public List<String> getExamples() {
        return examples;
    }

    public void setExamples(List<String> examples) {
        this.examples = examples;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }
}
