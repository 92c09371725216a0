/*
 * Wraps a byte array so it can be sorted and used as a key: order is unsigned and lexicographic,
 * and equality and hash follow the contents. The array is held rather than copied, so changing it
 * later changes both.
 */
package com._1c.dmf.common;

import com.google.common.primitives.UnsignedBytes;

import java.util.Arrays;

/**
 * A byte array that compares in unsigned lexicographic order and is equal by content.
 */
public final class ComparableBytes implements Comparable<ComparableBytes> {
    private final byte[] data;

    public ComparableBytes(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int compareTo(ComparableBytes o) {
        return UnsignedBytes.lexicographicalComparator().compare(data, o.data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComparableBytes && Arrays.equals(data, ((ComparableBytes) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
