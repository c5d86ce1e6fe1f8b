/*
 * Stand-in, on a plain JVM, for the MicroEJ library ej.annotation: only the members this project uses.
 */
package ej.annotation;

/**
 * Marks a field, parameter or return value that may be {@code null}.
 */
public @interface Nullable {
}
