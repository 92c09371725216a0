/*
 * An and over a list of operands rather than two; the list is kept as passed, and accept routes to
 * the visitor's multi-and method.
 */
package com._1c.dmf.nosql.expression;

import java.util.List;

/**
 * Matches documents where every operand matches.
 */
public final class MultiAndNoSqlExpression implements INoSqlExpression {
    private final List<INoSqlExpression> operands;

    public MultiAndNoSqlExpression(List<INoSqlExpression> operands) {
        this.operands = operands;
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        return visitor.visitMultiAndNoSqlExpression(this);
    }
}
