package com._1c.dmf.nosql;

/**
 * How a query result is ordered and cut: sort property and direction, reversal, skip and limit
 * (a negative limit means no limit).
 */
public final class OrderOptions {
    /**
     * May be null for no sorting, and the result then keeps save order.
     */
    private final String sortProperty;
    private final boolean ascending;
    /**
     * Applied after sorting and before skip and limit. Ascending over 1..5, reversed, skip 1,
     * limit 2 gives 4, 3.
     */
    private final boolean reverse;
    private final int skip;
    private final int limit;

    public OrderOptions(String sortProperty, boolean ascending, boolean reverse, int skip, int limit) {
        this.sortProperty = sortProperty;
        this.ascending = ascending;
        this.reverse = reverse;
        this.skip = skip;
        this.limit = limit;
    }

    public String getSortProperty() {
        return sortProperty;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isReverse() {
        return reverse;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }
}
