/*
 * Negates one operand and routes accept to the visitor's not method; in the store test, not(tag =
 * a) also selects a document with no tag at all.
 */
package com._1c.dmf.nosql.expression;

/**
 * Matches documents that the operand does not match.
 */
public final class NotNoSqlExpression implements INoSqlExpression {
    private final INoSqlExpression operand;

    public NotNoSqlExpression(INoSqlExpression operand) {
        this.operand = operand;
    }

    public INoSqlExpression getOperand() {
        return operand;
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        return visitor.visitNotNoSqlExpression(this);
    }
}
