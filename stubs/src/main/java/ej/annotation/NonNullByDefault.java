/*
 * Stand-in, on a plain JVM, for the MicroEJ library ej.annotation: only the members this project uses.
 */
package ej.annotation;

/**
 * Marks a package whose fields, parameters and return values are non-null unless marked {@link Nullable}.
 */
public @interface NonNullByDefault {
}
