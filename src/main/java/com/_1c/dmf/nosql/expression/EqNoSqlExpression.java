/*
 * An equality filter on one property; the property and value live in its base, and accept routes
 * to the visitor's equality method.
 */
package com._1c.dmf.nosql.expression;

/**
 * Matches documents whose property equals the value.
 */
public final class EqNoSqlExpression extends PropertyValueNoSqlExpression {

    public EqNoSqlExpression(String property, Object value) {
        super(property, value);
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        return visitor.visitEqNoSqlExpression(this);
    }
}
