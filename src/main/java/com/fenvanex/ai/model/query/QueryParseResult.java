/*
 * Holds the structured form of a parsed query: the columns to select, filter conditions, an
 * optional aggregate, a sort and a row limit, plus a restatement of the query, a confidence score
 * and an explanation. The two nested static beans hold the sort and the aggregate, so a result can
 * leave either null when the query needs none. All members are plain fields with getters and
 * setters. No field is checked or derived from another.
 */
package com.fenvanex.ai.model.query;

import java.util.List;

/**
 * A natural-language query parsed into a structured query, as the query prompts ask for.
 */
public class QueryParseResult {
    private String understoodQuery;
    private List<String> selectColumns;
    /**
     * Conditions are kept as a list; how they combine is not decided in this class.
     */
    private List<QueryCondition> conditions;
    private QueryAggregate aggregate;
    private QuerySort sortBy;
    /**
     * Integer rather than int, so a missing limit can stay null and stay distinct from a limit of
     * 0.
     */
    private Integer limit;
    /**
     * Plain int, so an unset confidence reads as 0. Its range is not checked.
     */
    private int confidence;
    private String explanation;

    public QueryParseResult() {
    }

    public String getUnderstoodQuery() {
        return understoodQuery;
    }

    public void setUnderstoodQuery(String understoodQuery) {
        this.understoodQuery = understoodQuery;
    }

    public List<String> getSelectColumns() {
        return selectColumns;
    }

    public void setSelectColumns(List<String> selectColumns) {
        this.selectColumns = selectColumns;
    }

    public List<QueryCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<QueryCondition> conditions) {
        this.conditions = conditions;
    }

    public QueryAggregate getAggregate() {
        return aggregate;
    }

    public void setAggregate(QueryAggregate aggregate) {
        this.aggregate = aggregate;
    }

    public QuerySort getSortBy() {
        return sortBy;
    }

    public void setSortBy(QuerySort sortBy) {
        this.sortBy = sortBy;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    /**
     * Sort column and order ("asc" or "desc").
     */
    public static class QuerySort {
        private String column;
        /**
         * Stored as given; the values "asc" and "desc" are not enforced here.
         */
        private String order;

        public QuerySort() {
        }

        public String getColumn() {
            return column;
        }

        public void setColumn(String column) {
            this.column = column;
        }

        public String getOrder() {
            return order;
        }

        public void setOrder(String order) {
            this.order = order;
        }
    }
    /**
     * Aggregate function over a column or over the first or last row.
     */
    public static class QueryAggregate {
        private String function;
        private String column;
        /**
         * Text naming the first or last row when the aggregate targets a row position rather than
         * a column. It is stored beside column, and nothing here decides which one wins when both
         * are set.
         */
        private String rowPosition;

        public QueryAggregate() {
        }

        public String getFunction() {
            return function;
        }

        public void setFunction(String function) {
            this.function = function;
        }

        public String getColumn() {
            return column;
        }

        public void setColumn(String column) {
            this.column = column;
        }

        public String getRowPosition() {
            return rowPosition;
        }

        public void setRowPosition(String rowPosition) {
            this.rowPosition = rowPosition;
        }
    }
}
