/*
 * Translates a NoSql filter expression tree into a Xodus EntityIterable query for one entity type
 * inside one store transaction. Each visit method builds its result from its operands' results, so
 * a whole tree becomes nested find, findWithProp, getAll, minus, intersect and union calls.
 * Literals go through ConvertHelper.convertToNoSql and are wrapped in ComparableWrapper, the form
 * TypesBindings.BaseBinding stores, so queried and stored values compare alike. Only Not, binary
 * And and Or, Between, HasProperty and Eq are translated; every other node type throws
 * UnsupportedOperationException.
 */
package com._1c.dmf.internal.nosql.xodus;

import com._1c.dmf.nosql.ConvertHelper;
import com._1c.dmf.nosql.expression.BetweenNoSqlExpression;
import com._1c.dmf.nosql.expression.BinaryAndNoSqlExpression;
import com._1c.dmf.nosql.expression.BinaryOrNoSqlExpression;
import com._1c.dmf.nosql.expression.EqNoSqlExpression;
import com._1c.dmf.nosql.expression.GtNoSqlExpression;
import com._1c.dmf.nosql.expression.GteNoSqlExpression;
import com._1c.dmf.nosql.expression.HasPropertyNoSqlExpression;
import com._1c.dmf.nosql.expression.INoSqlExpressionVisitor;
import com._1c.dmf.nosql.expression.InNoSqlExpression;
import com._1c.dmf.nosql.expression.LtNoSqlExpression;
import com._1c.dmf.nosql.expression.LteNoSqlExpression;
import com._1c.dmf.nosql.expression.MultiAndNoSqlExpression;
import com._1c.dmf.nosql.expression.MultiOrNoSqlExpression;
import com._1c.dmf.nosql.expression.NotNoSqlExpression;
import com._1c.dmf.nosql.xodus.ComparableWrapper;
import com.google.common.base.Preconditions;

import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;

/**
 * Реализация {@link INoSqlExpressionVisitor} для Xodus.
 * 
 */
public final class EvaluateXodusNoSqlExpressionVisitor
    implements INoSqlExpressionVisitor<EntityIterable>
{
    /**
     * Entity type every query is scoped to, so Not is complemented only within this type.
     */
    private final String entityType;
    /**
     * Transaction every query is created in; the visitor never commits or aborts it, so its
     * lifetime stays with the caller.
     */
    private final StoreTransaction txn;

    /**
     * Создает экземпляр класса
     * 
     * @param entityType имя типа-сущности в Xodus (другими словами названия таблицы)
     * @param txn транзакция
     */
    public EvaluateXodusNoSqlExpressionVisitor(String entityType, StoreTransaction txn)
    {
        Preconditions.checkNotNull(entityType, "entityType must not be null");
        Preconditions.checkNotNull(txn, "txn must not be null");

        this.entityType = entityType;
        this.txn = txn;
    }

    @Override
    public EntityIterable visitNotNoSqlExpression(NotNoSqlExpression expression)
    {
        // Not is the complement within the type: all entities of the type minus those matching the
        // operand, so entities that lack the property at all are included.
        return txn.getAll(entityType).minus(visit(expression.getOperand()));
    }

    @Override
    public EntityIterable visitBinaryAndNoSqlExpression(BinaryAndNoSqlExpression expression)
    {
        // When one side of an And is a Not, the result is the other side minus the Not's operand,
        // the same set as intersecting with the complement but without a getAll over the whole
        // type. If both sides are Not, the left check wins and the right Not goes through
        // visitNotNoSqlExpression.
        if (expression.getLeftExpression() instanceof NotNoSqlExpression)
        {
            return visit(expression.getRightExpression()).minus(visit(((NotNoSqlExpression)expression
                .getLeftExpression()).getOperand()));
        }
        else if (expression.getRightExpression() instanceof NotNoSqlExpression)
        {
            return visit(expression.getLeftExpression()).minus(visit(((NotNoSqlExpression)expression
                .getRightExpression()).getOperand()));
        }

        // Neither side is a Not, so the result is the plain set intersection.
        return visit(expression.getLeftExpression()).intersect(visit(expression.getRightExpression()));
    }

    @Override
    public EntityIterable visitBinaryOrNoSqlExpression(BinaryOrNoSqlExpression expression)
    {
        return visit(expression.getLeftExpression()).union(visit(expression.getRightExpression()));
    }

    @Override
    public EntityIterable visitMultiAndNoSqlExpression(MultiAndNoSqlExpression expression)
    {
        // Only binary And is translated, so an n-ary And has to arrive as nested binary ones.
        throw new UnsupportedOperationException(String.format("Xodus does not support %s", expression.getClass()));
    }

    @Override
    public EntityIterable visitMultiOrNoSqlExpression(MultiOrNoSqlExpression expression)
    {
        throw new UnsupportedOperationException(String.format("Xodus does not support %s", expression.getClass()));
    }

    @Override
    public EntityIterable visitBetweenNoSqlExpression(BetweenNoSqlExpression expression)
    {
        // Range query on one property, with both bounds converted and wrapped exactly like stored
        // values.
        return txn.find(entityType, expression.getProperty(), wrap(expression.getLowerBound()),
            wrap(expression.getUpperBound()));
    }

    @Override
    public EntityIterable visitHasPropertyNoSqlExpression(HasPropertyNoSqlExpression expression)
    {
        // Entities of the type that have any value for the property.
        return txn.findWithProp(entityType, expression.getProperty());
    }

    @Override
    public EntityIterable visitEqNoSqlExpression(EqNoSqlExpression expression)
    {
        // Exact match on one property; the value is converted and wrapped so it compares against
        // the stored ComparableWrapper.
        return txn.find(entityType, expression.getProperty(), wrap(expression.getValue()));
    }

    @Override
    public EntityIterable visitGteNoSqlExpression(GteNoSqlExpression expression)
    {
        // Ordering comparisons are not translated here; Between is the only range form this
        // visitor handles.
        throw new UnsupportedOperationException(String.format("Xodus does not support %s", expression.getClass()));
    }

    @Override
    public EntityIterable visitGtNoSqlExpression(GtNoSqlExpression expression)
    {
        throw new UnsupportedOperationException(String.format("Xodus does not support %s", expression.getClass()));
    }

    @Override
    public EntityIterable visitLteNoSqlExpression(LteNoSqlExpression expression)
    {
        throw new UnsupportedOperationException(String.format("Xodus does not support %s", expression.getClass()));
    }

    @Override
    public EntityIterable visitLtNoSqlExpression(LtNoSqlExpression expression)
    {
        throw new UnsupportedOperationException(String.format("Xodus does not support %s", expression.getClass()));
    }

    @Override
    public EntityIterable visitInNoSqlExpression(InNoSqlExpression expression)
    {
        throw new UnsupportedOperationException(String.format("Xodus does not support %s", expression.getClass()));
    }

    /**
     * The cast fails with ClassCastException when the converted value is not Comparable.
     */
    private static ComparableWrapper wrap(Object object)
    {
        return new ComparableWrapper((Comparable<?>)ConvertHelper.convertToNoSql(object));
    }
}
