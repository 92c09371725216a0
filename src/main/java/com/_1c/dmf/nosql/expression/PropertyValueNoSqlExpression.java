package com._1c.dmf.nosql.expression;

/**
 * Base of the expressions that compare a property with a value.
 */
public abstract class PropertyValueNoSqlExpression implements INoSqlExpression {
    private final String property;
    private final Object value;

    /**
     * Shared by Eq, Gt, Gte, Lt and Lte, but the Xodus store supports only Eq.
     */
    protected PropertyValueNoSqlExpression(String property, Object value) {
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
