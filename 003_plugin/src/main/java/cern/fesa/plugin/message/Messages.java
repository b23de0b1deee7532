package cern.fesa.plugin.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives the texts of the plug-in's messages and error messages. They are read from the resource files
 * messages.properties and errors.properties next to this class, one text per key; the arguments given
 * replace the placeholders {0}, {1}, ... of the text.
 */
public final class Messages {

	/**
	 * The bundles are loaded when the class is initialised. A missing bundle throws
	 * MissingResourceException and fails that initialisation.
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("cern.fesa.plugin.message.messages");

	private static final ResourceBundle ERRORS = ResourceBundle.getBundle("cern.fesa.plugin.message.errors");

	private Messages() {
	}

	/**
	 * Returns the text of the given message with its placeholders replaced by the arguments.
	 */
	public static String get(Message key, String... args) {
		// The key is the enum constant's name. A missing key throws MissingResourceException.
		return format(MESSAGES.getString(key.name()), args);
	}

	/**
	 * Returns the text of the given error message with its placeholders replaced by the arguments.
	 */
	public static String getError(ErrorMessage key, String... args) {
		return format(ERRORS.getString(key.name()), args);
	}

	/**
	 * A text without arguments is returned as written, so texts that are log patterns keep their "{}".
	 */
	private static String format(String text, String[] args) {
		// With arguments, MessageFormat rules apply: a single quote must be doubled, and "{}" is
		// rejected. Example: "File {0}" with "a" gives "File a"; "Done {}" with no arguments is
		// returned unchanged.
		return args.length == 0 ? text : MessageFormat.format(text, (Object[]) args);
	}
}
