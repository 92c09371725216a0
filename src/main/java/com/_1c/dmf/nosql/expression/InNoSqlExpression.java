/*
 * A membership filter holding one property and a list of candidate values; the list is kept as
 * passed, and accept routes to the visitor's in method.
 */
package com._1c.dmf.nosql.expression;

import java.util.List;

/**
 * Matches documents whose property equals one of the values.
 */
public final class InNoSqlExpression implements INoSqlExpression {
    private final String property;
    private final List<Object> values;

    public InNoSqlExpression(String property, List<Object> values) {
        this.property = property;
        this.values = values;
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        return visitor.visitInNoSqlExpression(this);
    }
}
