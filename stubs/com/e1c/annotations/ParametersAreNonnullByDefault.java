/*
 * Stand-in for an outside library that no registry serves: only the annotation that the
 * project's code uses.
 */
package com.e1c.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Parameters in the annotated package are non-null unless marked {@link Nullable}.
 */
@Documented
@Target(ElementType.PACKAGE)
public @interface ParametersAreNonnullByDefault {
}
