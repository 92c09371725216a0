/*
 * Declares one method per concrete filter, so any evaluator, such as one that builds a store
 * query, must handle every node kind. Each node calls back its matching method from accept.
 */
package com._1c.dmf.nosql.expression;

/**
 * Evaluates each kind of {@link INoSqlExpression} to a result of type T.
 */
public interface INoSqlExpressionVisitor<T> {

    /**
     * Double dispatch: the node's accept picks the method, so a caller holding only the interface
     * type still reaches the right one.
     */
    default T visit(INoSqlExpression expression) {
        return expression.accept(this);
    }

    T visitNotNoSqlExpression(NotNoSqlExpression expression);

    T visitBinaryAndNoSqlExpression(BinaryAndNoSqlExpression expression);

    T visitBinaryOrNoSqlExpression(BinaryOrNoSqlExpression expression);

    T visitMultiAndNoSqlExpression(MultiAndNoSqlExpression expression);

    T visitMultiOrNoSqlExpression(MultiOrNoSqlExpression expression);

    T visitBetweenNoSqlExpression(BetweenNoSqlExpression expression);

    T visitHasPropertyNoSqlExpression(HasPropertyNoSqlExpression expression);

    T visitEqNoSqlExpression(EqNoSqlExpression expression);

    T visitGteNoSqlExpression(GteNoSqlExpression expression);

    T visitGtNoSqlExpression(GtNoSqlExpression expression);

    T visitLteNoSqlExpression(LteNoSqlExpression expression);

    T visitLtNoSqlExpression(LtNoSqlExpression expression);

    T visitInNoSqlExpression(InNoSqlExpression expression);
}
