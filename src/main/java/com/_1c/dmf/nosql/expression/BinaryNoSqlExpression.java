/*
 * Holds the left and right operands shared by the two-operand filters; subclasses supply only
 * accept, and a visitor reads the operands through the getters to evaluate them in whatever order
 * it chooses.
 */
package com._1c.dmf.nosql.expression;

/**
 * Base of the expressions that join two operands.
 */
public abstract class BinaryNoSqlExpression implements INoSqlExpression {
    private final INoSqlExpression leftExpression;
    private final INoSqlExpression rightExpression;

    protected BinaryNoSqlExpression(INoSqlExpression leftExpression, INoSqlExpression rightExpression) {
        this.leftExpression = leftExpression;
        this.rightExpression = rightExpression;
    }

    public INoSqlExpression getLeftExpression() {
        return leftExpression;
    }

    public INoSqlExpression getRightExpression() {
        return rightExpression;
    }
}
