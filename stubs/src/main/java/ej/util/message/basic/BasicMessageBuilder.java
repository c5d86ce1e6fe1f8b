/*
 * Stand-in, on a plain JVM, for the MicroEJ library ej.util.message: only the members this project uses.
 */
package ej.util.message.basic;

import ej.util.message.MessageBuilder;

/**
 * Builds a message as its level, category and identifier followed by every argument, e.g.
 * {@code "S SIGNATURE_VERIFIER -6: 65532, 65531"}.
 */
public class BasicMessageBuilder implements MessageBuilder {

	/**
	 * The shared instance.
	 */
	public static final BasicMessageBuilder INSTANCE = new BasicMessageBuilder();

	private BasicMessageBuilder() {
	}

	@Override
	public String buildMessage(char level, String category, int id, Object... arguments) {
		StringBuilder message = new StringBuilder().append(level).append(' ').append(category).append(' ').append(id);
		for (int i = 0; i < arguments.length; i++) {
			message.append(i == 0 ? ": " : ", ").append(arguments[i]);
		}
		return message.toString();
	}
}
