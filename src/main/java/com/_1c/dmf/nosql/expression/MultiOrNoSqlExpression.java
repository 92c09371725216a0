/*
 * An or over a list of operands; the list is kept as passed, and accept routes to the visitor's
 * multi-or method.
 */
package com._1c.dmf.nosql.expression;

import java.util.List;

/**
 * Matches documents where any operand matches.
 */
public final class MultiOrNoSqlExpression implements INoSqlExpression {
    private final List<INoSqlExpression> operands;

    public MultiOrNoSqlExpression(List<INoSqlExpression> operands) {
        this.operands = operands;
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        return visitor.visitMultiOrNoSqlExpression(this);
    }
}
