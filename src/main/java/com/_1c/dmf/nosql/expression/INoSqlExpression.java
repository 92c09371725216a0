package com._1c.dmf.nosql.expression;

/**
 * A node of a query filter.
 */
public interface INoSqlExpression {

    <T> T accept(INoSqlExpressionVisitor<T> visitor);
}
