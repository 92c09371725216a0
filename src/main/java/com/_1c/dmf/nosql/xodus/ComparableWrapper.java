/*
 * Wraps any non-null Comparable so values of different classes share one total order: values of
 * the same class compare by their own order, and values of different classes compare by class
 * name. Equality and hashing delegate to the wrapped value.
 */
package com._1c.dmf.nosql.xodus;

import com.google.common.base.Preconditions;

/**
 * Класс-обёртка, который позволяет сравнивать значения разных типов.
 */
public final class ComparableWrapper implements Comparable<ComparableWrapper> {

    private final Comparable impl;

    public ComparableWrapper(Comparable impl) {
        Preconditions.checkNotNull(impl, "impl must not be null");
        this.impl = impl;
    }

    @Override
    public int compareTo(ComparableWrapper o) {
        if (impl.getClass().equals(o.impl.getClass())) {
            return impl.compareTo(o.impl);
        } else {
            // Example: an Integer compared with a String compares "java.lang.Integer" with
            // "java.lang.String", so the Integer sorts first whatever the two values are.
            return impl.getClass().getName().compareTo(o.impl.getClass().getName());
        }
    }

    public Object get() {
        return impl;
    }

    @Override
    public String toString() {
        return impl.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ComparableWrapper that = (ComparableWrapper) o;
        return impl.equals(that.impl);

    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }
}
