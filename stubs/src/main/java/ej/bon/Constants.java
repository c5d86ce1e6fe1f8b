/*
 * Stand-in, on a plain JVM, for the MicroEJ library ej.bon: only the members this project uses. The constants are
 * read from the JVM's system properties, so -Dname=value sets one.
 */
package ej.bon;

/**
 * Gives the value of a named constant.
 */
public class Constants {

	private Constants() {
	}

	/**
	 * Gets a boolean constant.
	 *
	 * @param name
	 *            the constant name.
	 * @return {@code true} if the constant is set to "true" (ignoring case), {@code false} otherwise or when unset.
	 */
	public static boolean getBoolean(String name) {
		return Boolean.getBoolean(name);
	}

	/**
	 * Gets a string constant.
	 *
	 * @param name
	 *            the constant name.
	 * @return the value of the constant.
	 * @throws IllegalStateException
	 *             if the constant is not set.
	 */
	public static String getString(String name) {
		String value = System.getProperty(name);
		if (value == null) {
			throw new IllegalStateException("Constant not set: " + name);
		}
		return value;
	}
}
