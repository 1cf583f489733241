/*
 * Declares three enum constants, ROW, SIZE and CONDITION, with no fields or behavior.
 */
package com.fenvanex.util;

public enum CsvSplitMode {
    ROW,
    SIZE,
    CONDITION
}
