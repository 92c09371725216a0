/**
 * Parameters in this package are non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.nosql.xodus;

import com.e1c.annotations.ParametersAreNonnullByDefault;
