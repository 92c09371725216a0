package com._1c.dmf.nosql;

import java.util.List;
import java.util.Map;

/**
 * A document read from an {@link INoSqlStore}.
 */
public interface INoSqlDocument {

    /**
     * Returns the value of the property, or null if the document has no such property.
     */
    Object getProperty(String name);

    List<String> getAllPropertyNames();

    /**
     * In the Xodus store, byte-array values come back here as byte[].
     */
    Map<String, Object> getAllProperties();
}
