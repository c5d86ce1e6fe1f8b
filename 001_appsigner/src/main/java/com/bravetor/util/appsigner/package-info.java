/**
 * Treats every reference in this package as non-null unless it is marked Nullable.
 */
@NonNullByDefault
package com.bravetor.util.appsigner;

import ej.annotation.NonNullByDefault;
