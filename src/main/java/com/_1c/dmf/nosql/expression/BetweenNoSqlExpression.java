/*
 * Carries a property name and an inclusive lower and upper bound for a range filter, and on accept
 * calls the visitor's between method, which decides how it is matched.
 */
package com._1c.dmf.nosql.expression;

/**
 * Matches documents whose property lies between the bounds, both included.
 */
public final class BetweenNoSqlExpression implements INoSqlExpression {
    private final String property;
    private final Object lowerBound;
    private final Object upperBound;

    /**
     * Bounds are untyped: the store test passes Integer pairs and the example passes BigDecimal
     * pairs.
     */
    public BetweenNoSqlExpression(String property, Object lowerBound, Object upperBound) {
        this.property = property;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public String getProperty() {
        return property;
    }

    public Object getLowerBound() {
        return lowerBound;
    }

    public Object getUpperBound() {
        return upperBound;
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        return visitor.visitBetweenNoSqlExpression(this);
    }
}
