package com._1c.dmf.nosql.expression;

/**
 * Matches documents whose property is less than the value.
 */
public final class LtNoSqlExpression extends PropertyValueNoSqlExpression {

    public LtNoSqlExpression(String property, Object value) {
        super(property, value);
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        // The Xodus store throws UnsupportedOperationException for this filter.
        return visitor.visitLtNoSqlExpression(this);
    }
}
