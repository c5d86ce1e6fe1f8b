/**
 * Applies NonNullByDefault to this package, so references default to non-null.
 */
@NonNullByDefault
package com.bravetor.util.appverifier.util;

import ej.annotation.NonNullByDefault;
