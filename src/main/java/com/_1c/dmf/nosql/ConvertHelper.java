package com._1c.dmf.nosql;

import com._1c.dmf.common.ComparableBytes;

/**
 * Converts values between the API's types and the types that a store keeps.
 */
public final class ConvertHelper {

    private ConvertHelper() {
    }

    /**
     * A byte array, which is not comparable, becomes {@link ComparableBytes}; any other value is
     * returned as it is.
     */
    public static Object convertToNoSql(Object value) {
        // Null is not a byte[] and passes through unchanged.
        return value instanceof byte[] ? new ComparableBytes((byte[]) value) : value;
    }

    /**
     * The reverse of {@link #convertToNoSql(Object)}.
     */
    public static Object convertFromNoSql(Object value) {
        // The wrapped array itself is returned, not a copy.
        return value instanceof ComparableBytes ? ((ComparableBytes) value).getData() : value;
    }
}
