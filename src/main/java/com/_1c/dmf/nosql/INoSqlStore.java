package com._1c.dmf.nosql;

import java.util.List;
import java.util.Map;

/**
 * A store of documents, each a map of property name to value.
 */
public interface INoSqlStore {

    /**
     * Saves one document.
     */
    void save(Map<String, Object> documentData);

    /**
     * Saves a batch of documents in one transaction.
     */
    void save(List<Map<String, Object>> documentsData);

    /**
     * Deletes every document of the store.
     */
    void clear();

    /**
     * Closes the store and releases its files.
     */
    void close();

    /**
     * NoSqlStoreType has only XODUS, which the Xodus store returns.
     */
    NoSqlStoreType getType();
}
