/*
 * Joins two filters so that a document matching either one is selected; beyond its base it only
 * routes accept to the visitor's binary-or method.
 */
package com._1c.dmf.nosql.expression;

/**
 * Matches documents where either operand matches.
 */
public final class BinaryOrNoSqlExpression extends BinaryNoSqlExpression {

    public BinaryOrNoSqlExpression(INoSqlExpression leftExpression, INoSqlExpression rightExpression) {
        super(leftExpression, rightExpression);
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        return visitor.visitBinaryOrNoSqlExpression(this);
    }
}
