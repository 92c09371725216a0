package com._1c.dmf.nosql.expression;

/**
 * Matches documents whose property is less than or equal to the value.
 */
public final class LteNoSqlExpression extends PropertyValueNoSqlExpression {

    public LteNoSqlExpression(String property, Object value) {
        super(property, value);
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        // The Xodus store throws UnsupportedOperationException for this filter, per its test.
        return visitor.visitLteNoSqlExpression(this);
    }
}
