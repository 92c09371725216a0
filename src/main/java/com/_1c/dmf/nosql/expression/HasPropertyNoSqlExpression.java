/*
 * Selects documents by the presence of a named property, whatever its value; accept hands it to
 * the visitor's has-property method.
 */
package com._1c.dmf.nosql.expression;

/**
 * Matches documents that have the property.
 */
public final class HasPropertyNoSqlExpression implements INoSqlExpression {
    private final String property;

    public HasPropertyNoSqlExpression(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }

    @Override
    public <T> T accept(INoSqlExpressionVisitor<T> visitor) {
        return visitor.visitHasPropertyNoSqlExpression(this);
    }
}
