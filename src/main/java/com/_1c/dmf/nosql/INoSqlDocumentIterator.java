package com._1c.dmf.nosql;

/**
 * The documents of a query result. It must be closed when no longer needed.
 */
public interface INoSqlDocumentIterator {

    boolean hasNext();

    /**
     * Once the iterator is closed, the Xodus store throws NoSuchElementException here.
     */
    INoSqlDocument next();

    /**
     * Returns the number of documents in the whole result.
     */
    long size();

    void close();
}
