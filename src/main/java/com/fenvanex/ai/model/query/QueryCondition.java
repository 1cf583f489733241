/*
 * Holds one filter of a structured query as a column, an operator and a value, with a type label;
 * the class only stores them and checks nothing.
 */
package com.fenvanex.ai.model.query;

/**
 * One filter condition of a query.
 */
public class QueryCondition {
    private String column;
    private String operator;
    /**
     * Declared as Object so a condition can carry a number, text or other value. Nothing ties it
     * to the type field.
     */
    private Object value;
    private String type;

    public QueryCondition() {
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
