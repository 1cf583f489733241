/*
 * Describes a sheet for chart recommendation. It holds the sheet size, an ordered list of columns
 * with their detected types, a name-to-type map and a loose statistics map. The list and the map
 * overlap but are set separately, so nothing here keeps them in step.
 */
package com.fenvanex.ai.model.chart;

import java.util.List;
import java.util.Map;

/**
 * Summary of a sheet used for chart recommendation.
 */
public class DataSummary {
    private int totalRows;
    private int totalColumns;
    /**
     * Keeps the column order, which the columnTypes map need not keep.
     */
    private List<ColumnInfo> columns;
    /**
     * Maps column name to type. Duplicate column names collapse to one entry here, while the list
     * keeps both.
     */
    private Map<String, String> columnTypes;
    /**
     * Has Object values, so numbers, strings or nested maps can be stored under each key.
     */
    private Map<String, Object> statistics;

    public DataSummary() {
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public int getTotalColumns() {
        return totalColumns;
    }

    public void setTotalColumns(int totalColumns) {
        this.totalColumns = totalColumns;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnInfo> columns) {
        this.columns = columns;
    }

    public Map<String, String> getColumnTypes() {
        return columnTypes;
    }

    public void setColumnTypes(Map<String, String> columnTypes) {
        this.columnTypes = columnTypes;
    }

    public Map<String, Object> getStatistics() {
        return statistics;
    }

    public void setStatistics(Map<String, Object> statistics) {
        this.statistics = statistics;
    }

    /**
     * Name and detected type ("number", "date" or "string") of one column.
     */
    public static class ColumnInfo {
        /**
         * Accepts any string through the setter, because the three types listed above are not
         * enforced.
         */
        private String name;
        private String type;

        public ColumnInfo() {
        }

        public ColumnInfo(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
