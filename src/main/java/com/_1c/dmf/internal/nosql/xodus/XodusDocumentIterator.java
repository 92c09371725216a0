/*
 * Exposes a Xodus query result as a sequence of NoSql documents and owns the transaction that
 * produced it. The constructor opens the entity iterator, next wraps each Entity in XodusDocument,
 * and close aborts the transaction and drops the iterator, after which hasNext returns false and
 * next throws NoSuchElementException. XodusDocument reads and converts properties from the entity
 * on every call instead of copying them.
 */
package com._1c.dmf.internal.nosql.xodus;

import com._1c.dmf.nosql.ConvertHelper;
import com._1c.dmf.nosql.INoSqlDocument;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.xodus.ComparableWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.StoreTransaction;

/**
 * Xodus-реализация {@link INoSqlDocumentIterator}.
 * 
 */
public final class XodusDocumentIterator
    implements INoSqlDocumentIterator
{
    /**
     * This class only ever aborts the transaction, never commits it.
     */
    private final StoreTransaction txn;
    private final EntityIterable entitiesResult;

    private EntityIterator iteratorImpl;
    /**
     * Makes close idempotent so the transaction is aborted at most once.
     */
    private boolean active = true;

    /**
     * Создает экземпляр класса
     * 
     * @param txn транзакция
     * @param entitiesResult итератор для получения {@link Entity}
     */
    public XodusDocumentIterator(StoreTransaction txn, EntityIterable entitiesResult)
    {
        Preconditions.checkNotNull(txn, "txn must not be null");
        Preconditions.checkNotNull(entitiesResult, "entitiesResult must not be null");

        this.txn = txn;
        this.entitiesResult = entitiesResult;
        // Opened eagerly in the constructor; size queries entitiesResult directly and does not use
        // this iterator.
        this.iteratorImpl = entitiesResult.iterator();
    }

    @Override
    public boolean hasNext()
    {
        // A null iterator means close has run.
        if (iteratorImpl == null)
            return false;
        else
            return iteratorImpl.hasNext();
    }

    @Override
    public INoSqlDocument next()
    {
        if (iteratorImpl == null)
            throw new NoSuchElementException();

        return new XodusDocument(iteratorImpl.next());
    }

    @Override
    public long size()
    {
        // Counts the whole result regardless of how far iteration has advanced.
        return entitiesResult.size();
    }

    @Override
    public void close()
    {
        if (!active)
            return;

        // Clearing iteratorImpl makes later hasNext and next behave as exhausted.
        txn.abort();
        iteratorImpl = null;
        active = false;
    }

    private static final class XodusDocument
        implements INoSqlDocument
    {
        private final Entity entity;

        private XodusDocument(Entity entity)
        {
            this.entity = entity;
        }

        @Override
        public Object getProperty(String name)
        {
            // Stored values are ComparableWrapper instances, so each is unwrapped and converted
            // back with ConvertHelper; a missing property gives null.
            Comparable<?> property = entity.getProperty(name);
            if (property == null)
            {
                return null;
            }

            return ConvertHelper.convertFromNoSql(((ComparableWrapper)property).get());
        }

        @Override
        public List<String> getAllPropertyNames()
        {
            return entity.getPropertyNames();
        }

        @Override
        public Map<String, Object> getAllProperties()
        {
            // Map entries follow the getPropertyNames order, and each value is unwrapped and
            // converted as in getProperty.
            List<String> propertyNames = entity.getPropertyNames();

            ImmutableMap.Builder<String, Object> objectBuilder =
                ImmutableMap.builderWithExpectedSize(propertyNames.size());

            for (String property : propertyNames)
            {
                objectBuilder.put(property,
                    ConvertHelper.convertFromNoSql(((ComparableWrapper)entity.getProperty(property)).get()));
            }

            return objectBuilder.build();
        }
    }
}
