/**
 * Makes every parameter in this package non-null by default.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.nosql.xodus;

import com.e1c.annotations.ParametersAreNonnullByDefault;
