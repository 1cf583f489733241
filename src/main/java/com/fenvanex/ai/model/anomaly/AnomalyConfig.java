/*
 * Settings object holding which anomaly checks are switched on, two numeric thresholds and an
 * optional column list. It is plain fields with getters and setters and no validation, so any
 * value a caller supplies, including zero or a negative, is stored as given.
 */
package com.fenvanex.ai.model.anomaly;

import java.util.List;

public class AnomalyConfig {
    /**
     * All four detection switches start true, so a newly built config asks for every check until a
     * caller turns one off.
     */
    private boolean detectOutliers = true;
    private boolean detectTrends = true;
    private boolean detectDuplicates = true;
    private boolean detectMissing = true;
    private double zScoreThreshold = 3.0;
    private double iqrMultiplier = 1.5;
    /**
     * There is no default list; this stays null until setColumns is called.
     */
    private List<String> columns;

    public boolean isDetectOutliers() {
        return detectOutliers;
    }

    public void setDetectOutliers(boolean detectOutliers) {
        this.detectOutliers = detectOutliers;
    }

    public boolean isDetectTrends() {
        return detectTrends;
    }

    public void setDetectTrends(boolean detectTrends) {
        this.detectTrends = detectTrends;
    }

    public boolean isDetectDuplicates() {
        return detectDuplicates;
    }

    public void setDetectDuplicates(boolean detectDuplicates) {
        this.detectDuplicates = detectDuplicates;
    }

    public boolean isDetectMissing() {
        return detectMissing;
    }

    public void setDetectMissing(boolean detectMissing) {
        this.detectMissing = detectMissing;
    }

    /**
     * The lowercase z after get makes the JavaBeans property name zScoreThreshold, which matches
     * the field.
     */
    public double getzScoreThreshold() {
        return zScoreThreshold;
    }

    public void setzScoreThreshold(double zScoreThreshold) {
        this.zScoreThreshold = zScoreThreshold;
    }

    public double getIqrMultiplier() {
        return iqrMultiplier;
    }

    public void setIqrMultiplier(double iqrMultiplier) {
        this.iqrMultiplier = iqrMultiplier;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }
}
