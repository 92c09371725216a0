/*
 * Stores documents, which are maps of property name to value, as Xodus entities of one entity
 * type, and queries them. create opens an environment and a persistent entity store with a
 * low-caching config. The constructor registers ComparableWrapper as a custom property type, so
 * each value converted by ConvertHelper can be wrapped and sorted across types. executeQuery
 * builds an EntityIterable from an optional filter and OrderOptions and hands it, with an open
 * read-only transaction, to a XodusDocumentIterator. close shuts the entity store first and then
 * its environment.
 */
package com._1c.dmf.nosql.xodus;

import com._1c.dmf.internal.nosql.xodus.EvaluateXodusNoSqlExpressionVisitor;
import com._1c.dmf.internal.nosql.xodus.TypesBindings;
import com._1c.dmf.internal.nosql.xodus.XodusDocumentIterator;
import com._1c.dmf.nosql.ConvertHelper;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.nosql.NoSqlStoreType;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.List;
import java.util.Map;

import java8.lang.Iterables;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreConfig;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentEntityStores;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;

/**
 * Реализация {@link INoSqlStore}, построенная на базе Xodus.
 * Использует постоянное хранилище сущностей {@link PersistentEntityStore}.
 */
public final class XodusNoSqlStore implements INoSqlStore {
    /**
     * Fallback sizes that getStrictConfig uses when the matching system property is unset.
     */
    private static final Integer ITERABLE_CACHE_SIZE_STRICT = 1;
    private static final Integer ITERABLE_COUNTS_CACHE_SIZE_STRICT = 1;
    private static final Integer ITERABLE_MAX_SIZE_STRICT = 32;

    private final PersistentEntityStore entityStore;
    private final String entityType;

    /**
     * The returned store holds the environment through its entity store, and close releases both.
     */
    public static XodusNoSqlStore create(File dbFile, EnvironmentConfig environmentConfig, String instanceName, String entityType) {
        Environment env = Environments.newInstance(dbFile, environmentConfig);
        PersistentEntityStoreImpl store = PersistentEntityStores.newInstance(getStrictConfig(), env, instanceName);
        return new XodusNoSqlStore(store, entityType);
    }

    // strict caching config
    private static PersistentEntityStoreConfig getStrictConfig() {
        PersistentEntityStoreConfig config = new PersistentEntityStoreConfig();
        try {
            String cachingDisabled = System.getProperty("exodus.entityStore.cachingDisabled");
            // Caching is disabled when the property is unset or equals "true" ignoring case; any
            // other text, such as "false", leaves the config's default in place.
            boolean nonCache = cachingDisabled == null || Boolean.parseBoolean(cachingDisabled);
            if (nonCache) {
                config.setCachingDisabled(true);
            }

            // Integer.getInteger returns null when the property is unset or not a valid integer,
            // so the strict default applies; for example, an unset property gives a cache size of
            // 1.
            Integer iterCacheSize = Integer.getInteger("exodus.entityStore.entityIterableCache.size");
            config.setEntityIterableCacheSize(iterCacheSize != null ? iterCacheSize : ITERABLE_CACHE_SIZE_STRICT);

            Integer countsCacheSize = Integer.getInteger("exodus.entityStore.entityIterableCache.countsCacheSize");
            config.setEntityIterableCacheCountsCacheSize(countsCacheSize != null ? countsCacheSize : ITERABLE_COUNTS_CACHE_SIZE_STRICT);

            Integer maxSizeOfDirectValue = Integer.getInteger("exodus.entityStore.entityIterableCache.maxSizeOfDirectValue");
            config.setEntityIterableCacheMaxSizeOfDirectValue(maxSizeOfDirectValue != null ? maxSizeOfDirectValue : ITERABLE_MAX_SIZE_STRICT);
        } catch (SecurityException ex) {
            config.setCachingDisabled(true);
        }
        return config;
    }


    private XodusNoSqlStore(PersistentEntityStore entityStore, String entityType) {
        Preconditions.checkNotNull(entityStore, "entityStore must not be null");
        Preconditions.checkNotNull(entityType, "entityType must not be null");
        this.entityStore = entityStore;
        this.entityType = entityType;
        // Runs in the constructor, so the wrapper type is registered before any save or query
        // stores or reads ComparableWrapper properties.
        initTypes();
    }

    /**
     * Регистрация пользовательского типа свойств {@link ComparableWrapper} в {@link PersistentEntityStore}.
     */
    private void initTypes() {
        entityStore.executeInExclusiveTransaction(txn -> {
            entityStore.registerCustomPropertyType(txn, ComparableWrapper.class, TypesBindings.BASE_COMPARABLE_BINDING);
        });
    }

    @Override
    public void save(Map<String, Object> documentData) {
        entityStore.executeInTransaction(txn -> {
            // Each value is converted by ConvertHelper, cast to Comparable and wrapped. A
            // converted value that is not Comparable throws ClassCastException, a null one fails
            // the wrapper's null check, and the exception propagates out of the transaction.
            Entity entity = txn.newEntity(entityType);
            for (Map.Entry<String, Object> entry : documentData.entrySet()) {
                entity.setProperty(entry.getKey(), new ComparableWrapper((Comparable) ConvertHelper.convertToNoSql(entry.getValue())));
            }
        });
    }

    @Override
    public void save(List<Map<String, Object>> documentsData) {
        try {
            // Log garbage collection is suspended for the whole batch, which is written in a
            // single transaction, and is resumed in finally even if the transaction throws.
            entityStore.getEnvironment().suspendGC();
            entityStore.executeInTransaction(txn -> {
                for (Map<String, Object> documentData : documentsData) {
                    Entity entity = txn.newEntity(entityType);
                    for (Map.Entry<String, Object> entry : documentData.entrySet()) {
                        entity.setProperty(entry.getKey(), new ComparableWrapper((Comparable) ConvertHelper.convertToNoSql(entry.getValue())));
                    }
                }
            });
        } finally {
            entityStore.getEnvironment().resumeGC();
        }
    }

    @Override
    public void clear() {
        try {
            entityStore.getEnvironment().suspendGC();
            // Deletes every entity of this store's entity type in one transaction, with GC
            // suspended as in the batch save.
            entityStore.executeInTransaction(txn -> Iterables.forEach(txn.getAll(entityType), Entity::delete));
        } finally {
            entityStore.getEnvironment().resumeGC();
        }

    }

    @Override
    public void close() {
        // The environment is fetched before the store is closed and closed in finally, so it is
        // released even if closing the store throws.
        Environment environment = entityStore.getEnvironment();
        try {
            entityStore.close();
        } finally {
            environment.close();
        }
    }

    @Override
    public NoSqlStoreType getType() {
        return NoSqlStoreType.XODUS;
    }

    /**
     * Substituted for null orderOptions, so the option checks in executeQuery need no null
     * handling.
     */
    private static final OrderOptions NULL_ORDER_OPTIONS = new OrderOptions(null, false, false, 0, -1);

    /**
     * Steps run in a fixed order: filter, sort, reverse, skip, limit. Skip and limit therefore
     * count positions in the already sorted and possibly reversed sequence.
     */
    public INoSqlDocumentIterator executeQuery(@Nullable INoSqlExpression filter, @Nullable OrderOptions orderOptions) {

        if (orderOptions == null) {
            orderOptions = NULL_ORDER_OPTIONS;
        }

        // On the normal path this read-only transaction is not finished here; it passes to the
        // iterator along with the results. If building the results throws, it is aborted.
        StoreTransaction txn = entityStore.beginReadonlyTransaction();
        try {
            EntityIterable entities = filter == null ?
                    null :
                    filter.accept(new EvaluateXodusNoSqlExpressionVisitor(entityType, txn));
            if (orderOptions.getSortProperty() != null) {
                if (entities == null) {
                    // Without a filter the sort covers all entities of the type; with one, the
                    // sort is restricted to the filtered set.
                    entities = txn.sort(entityType, orderOptions.getSortProperty(), orderOptions.isAscending());
                } else {
                    entities = txn.sort(entityType, orderOptions.getSortProperty(), entities, orderOptions.isAscending());
                }
            } else if (entities == null) {
                // With no filter and no sort property, the result is every entity of the type.
                entities = txn.getAll(entityType);
            }
            if (orderOptions.isReverse()) {
                entities = entities.reverse();
            }
            // Example: skip 10 with limit 5 yields the 11th to 15th entities of the ordered
            // sequence.
            if (orderOptions.getSkip() > 0) {
                entities = entities.skip(orderOptions.getSkip());
            }
            // A limit of 0 still applies take(0) and gives an empty result; only a negative limit
            // means unlimited.
            if (orderOptions.getLimit() >= 0) {
                entities = entities.take(orderOptions.getLimit());
            }

            return new XodusDocumentIterator(txn, entities);
        } catch (RuntimeException e) {
            txn.abort();
            throw e;
        }
    }
}
