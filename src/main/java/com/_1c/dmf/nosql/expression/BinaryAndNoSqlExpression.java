/*
 * Joins two filters so that a document must satisfy both; beyond its base it only routes accept to
 * the visitor's binary-and method.
 */
package com._1c.dmf.nosql.expression;

/**
 * Matches documents where both operands match.
 */
public final class BinaryAndNoSqlExpression extends BinaryNoSqlExpression {

    public BinaryAndNoSqlExpression(INoSqlExpression leftExpression, INoSqlExpression rightExpression) {
        super(leftExpression, rightExpression);
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        return visitor.visitBinaryAndNoSqlExpression(this);
    }
}
