package com._1c.dmf.nosql;

/**
 * The kinds of {@link INoSqlStore}.
 */
public enum NoSqlStoreType {
    /**
     * The only kind; its test checks that XodusNoSqlStore.getType returns it.
     */
    XODUS
}
