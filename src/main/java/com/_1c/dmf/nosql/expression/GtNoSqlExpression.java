package com._1c.dmf.nosql.expression;

/**
 * Matches documents whose property is greater than the value.
 */
public final class GtNoSqlExpression extends PropertyValueNoSqlExpression {

    public GtNoSqlExpression(String property, Object value) {
        super(property, value);
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        // The Xodus store throws UnsupportedOperationException for this filter, as its test shows.
        return visitor.visitGtNoSqlExpression(this);
    }
}
