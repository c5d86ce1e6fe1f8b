/*
 * Stand-in, on a plain JVM, for the MicroEJ library ej.util.message: only the members this project uses.
 */
package ej.util.message;

/**
 * Builds the text of a message from its level, category, identifier and arguments.
 */
public interface MessageBuilder {

	/**
	 * Builds a message.
	 *
	 * @param level
	 *            the message level.
	 * @param category
	 *            the message category.
	 * @param id
	 *            the message identifier.
	 * @param arguments
	 *            the message arguments.
	 * @return the message text.
	 */
	String buildMessage(char level, String category, int id, Object... arguments);
}
