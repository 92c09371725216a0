/*
 * Stand-in for an outside library that no registry serves: only the method that the project's
 * code calls.
 */
package com.e1c.g5rt.utils.common;

import java.math.BigDecimal;

/**
 * BigDecimal helpers.
 */
public final class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * Returns the canonical form of the value: no trailing zeros and never a negative scale, so
     * 12.50 becomes 12.5, 0.000 becomes 0 and 100 stays 100.
     */
    public static BigDecimal normalize(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }
}
