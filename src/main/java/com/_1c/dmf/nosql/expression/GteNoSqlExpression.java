package com._1c.dmf.nosql.expression;

/**
 * Matches documents whose property is greater than or equal to the value.
 */
public final class GteNoSqlExpression extends PropertyValueNoSqlExpression {

    public GteNoSqlExpression(String property, Object value) {
        super(property, value);
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        // The Xodus store rejects this filter with UnsupportedOperationException, as its test
        // shows.
        return visitor.visitGteNoSqlExpression(this);
    }
}
