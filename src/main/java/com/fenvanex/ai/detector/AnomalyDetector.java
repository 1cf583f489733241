/*
 * Static helpers that scan a list and return the zero-based indices of entries that look
 * anomalous: numeric outliers by interquartile range or z-score, large jumps between neighbours,
 * repeated values, blank entries and strings that fail a regex. Each detector returns a new empty
 * list, not an exception, for null input or input below its minimum size. The z-score and
 * change-point checks share the private mean and sample standard deviation helpers, which skip
 * null elements. getAnomalyTypeName maps the same type keys to display labels. No state is kept
 * between calls.
 */
package com.fenvanex.ai.detector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Anomaly detection utility
 */
public class AnomalyDetector {

    /**
     * Detect outliers using IQR method
     */
    public static List<Integer> detectByIQR(List<Double> values, double multiplier) {
        List<Integer> anomalyIndices = new ArrayList<>();

        // Fewer than four values cannot give distinct quartile positions, so nothing is flagged.
        if (values == null || values.size() < 4) {
            return anomalyIndices;
        }

        // Sort values
        List<Double> sorted = new ArrayList<>(values);
        // Sorting a copy keeps the caller's order, so the reported indices refer to the original
        // positions.
        Collections.sort(sorted);

        // Calculate IQR
        int q1Index = sorted.size() / 4;
        // Quartiles are read directly by index with no interpolation. For [1,2,3,4,5,6,7,100] with
        // multiplier 1.5: q1Index=2 gives 3, q3Index=6 gives 7, and iqr=4. The bounds are -3 and
        // 13, so only index 7 (value 100) is flagged.
        int q3Index = sorted.size() * 3 / 4;
        double q1 = sorted.get(q1Index);
        double q3 = sorted.get(q3Index);
        double iqr = q3 - q1;

        // Calculate bounds
        double lowerBound = q1 - multiplier * iqr;
        double upperBound = q3 + multiplier * iqr;

        // Find outliers
        for (int i = 0; i < values.size(); i++) {
            Double val = values.get(i);
            // The comparisons are strict, so a value exactly on a bound is not an outlier.
            if (val != null && (val < lowerBound || val > upperBound)) {
                anomalyIndices.add(i);
            }
        }

        return anomalyIndices;
    }

    /**
     * Detect using Z-score method
     */
    public static List<Integer> detectByZScore(List<Double> values, double threshold) {
        List<Integer> anomalyIndices = new ArrayList<>();

        if (values == null || values.size() < 2) {
            return anomalyIndices;
        }

        // Calculate mean and std dev
        double mean = calculateMean(values);
        double stdDev = calculateStdDev(values, mean);

        // Identical values give a deviation of zero; returning here avoids dividing by it.
        if (stdDev == 0) {
            return anomalyIndices;
        }

        // Find outliers
        for (int i = 0; i < values.size(); i++) {
            Double val = values.get(i);
            if (val != null) {
                // For [10,10,10,10,50]: mean 18, sample deviation sqrt(1280/4)≈17.89, and 50
                // scores 32/17.89≈1.79. It is flagged with threshold 1.5 but not with 2.
                double zScore = Math.abs((val - mean) / stdDev);
                if (zScore > threshold) {
                    anomalyIndices.add(i);
                }
            }
        }

        return anomalyIndices;
    }

    /**
     * Detect change points (significant changes in trend)
     */
    public static List<Integer> detectChangePoints(List<Double> values, double threshold) {
        List<Integer> changePoints = new ArrayList<>();

        if (values == null || values.size() < 3) {
            return changePoints;
        }

        // Calculate differences
        List<Double> diffs = new ArrayList<>();
        for (int i = 1; i < values.size(); i++) {
            diffs.add(Math.abs(values.get(i) - values.get(i - 1)));
        }

        // Find points with large changes
        double meanDiff = calculateMean(diffs);

        for (int i = 0; i < diffs.size(); i++) {
            // For [1,2,3,10], diffs are 1,1,7 with mean 3, and threshold 2 gives a cutoff of 6, so
            // only diff index 2 passes and index 3 is reported. If all values are equal the mean
            // diff is 0 and nothing is reported.
            if (diffs.get(i) > meanDiff * threshold) {
                changePoints.add(i + 1); // +1 because diffs start from index 1
            }
        }

        return changePoints;
    }

    /**
     * Detect duplicate values
     */
    public static List<Integer> detectDuplicates(List<Object> values) {
        List<Integer> duplicateIndices = new ArrayList<>();

        if (values == null || values.size() < 2) {
            return duplicateIndices;
        }

        // Only later repeats are reported, never the first occurrence. Matching uses
        // equals/hashCode, so Integer 1 and Long 1 do not count as duplicates.
        Map<Object, Integer> firstOccurrence = new HashMap<>();

        for (int i = 0; i < values.size(); i++) {
            Object val = values.get(i);
            if (val != null) {
                if (firstOccurrence.containsKey(val)) {
                    // This is a duplicate
                    duplicateIndices.add(i);
                } else {
                    firstOccurrence.put(val, i);
                }
            }
        }

        return duplicateIndices;
    }

    /**
     * Detect missing data patterns
     */
    public static List<Integer> detectMissingPatterns(List<Object> values) {
        List<Integer> missingIndices = new ArrayList<>();

        if (values == null) {
            return missingIndices;
        }

        for (int i = 0; i < values.size(); i++) {
            Object val = values.get(i);
            // Whitespace-only text counts as missing, judged through toString.
            if (val == null || val.toString().trim().isEmpty()) {
                missingIndices.add(i);
            }
        }

        return missingIndices;
    }

    /**
     * Detect format anomalies for strings
     */
    public static List<Integer> detectFormatAnomalies(List<Object> values, String expectedFormat) {
        List<Integer> anomalyIndices = new ArrayList<>();

        if (values == null || expectedFormat == null) {
            return anomalyIndices;
        }

        // Compile regex pattern
        Pattern pattern = Pattern.compile(expectedFormat);

        for (int i = 0; i < values.size(); i++) {
            Object val = values.get(i);
            // Blank entries are left to detectMissingPatterns. The test uses the untrimmed text,
            // so a value with surrounding spaces must match them too.
            if (val != null && !val.toString().trim().isEmpty()) {
                if (!pattern.matcher(val.toString()).matches()) {
                    anomalyIndices.add(i);
                }
            }
        }

        return anomalyIndices;
    }

    /**
     * Calculate mean
     */
    private static double calculateMean(List<Double> values) {
        if (values == null || values.isEmpty()) {
            return 0;
        }

        double sum = 0;
        int count = 0;
        for (Double val : values) {
            if (val != null) {
                sum += val;
                count++;
            }
        }

        // A list of only nulls gives a mean of 0 instead of NaN.
        return count > 0 ? sum / count : 0;
    }

    /**
     * Calculate standard deviation
     */
    private static double calculateStdDev(List<Double> values, double mean) {
        if (values == null || values.size() < 2) {
            return 0;
        }

        double sumSquaredDiff = 0;
        int count = 0;
        for (Double val : values) {
            if (val != null) {
                sumSquaredDiff += Math.pow(val - mean, 2);
                count++;
            }
        }

        // The sample divisor is count-1. Fewer than two non-null values give 0, which makes
        // detectByZScore return an empty list.
        return count > 1 ? Math.sqrt(sumSquaredDiff / (count - 1)) : 0;
    }

    /**
     * Get localized anomaly type name (English for "en", Chinese otherwise)
     */
    public static String getAnomalyTypeName(String type, String language) {
        // Both maps are rebuilt on every call, and an unknown type key is returned unchanged as
        // its own label.
        Map<String, String> zhNames = new HashMap<>();
        zhNames.put("outlier", "数值异常");
        zhNames.put("trend", "趋势异常");
        zhNames.put("duplicate", "重复数据");
        zhNames.put("missing", "缺失值");
        zhNames.put("format", "格式异常");

        Map<String, String> enNames = new HashMap<>();
        enNames.put("outlier", "Outlier");
        enNames.put("trend", "Trend Anomaly");
        enNames.put("duplicate", "Duplicate");
        enNames.put("missing", "Missing Value");
        enNames.put("format", "Format Anomaly");

        if ("en".equalsIgnoreCase(language)) {
            return enNames.getOrDefault(type, type);
        }
        return zhNames.getOrDefault(type, type);
    }
}
