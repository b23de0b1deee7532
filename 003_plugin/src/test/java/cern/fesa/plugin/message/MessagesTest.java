/*
 * Checks the plug-in's message texts. Formatting a Message or ErrorMessage key with n arguments
 * must show each argument, and two error texts must keep a literal {} for use as log patterns.
 * Every key named in a Messages.get or Messages.getError call under src/main/java must have a
 * non-blank text.
 */
package cern.fesa.plugin.message;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MessagesTest {

	@ParameterizedTest
	@CsvSource({ "ADD, 1", "EXPORT_CONFIRMATION_MESSAGE, 4", "EXPORT_PROMOTION_CONFIRMATION, 2", "PROJECT_WITH_VERSION_FOR_RELEASE, 2",
			"SELECT_ENVIRONMENT_DESCRIPTION, 1", "RENAME_DEVICE_DIALOG_TEXT, 1", "TREE_GLOBAL_DEVICE_TAG, 1" })
	void messagesShowEveryArgument(Message key, int count) {
		// Each row's count must equal the number of placeholders in the key's text, or some
		// placeholders go unchecked. JUnit turns the first column into the enum constant of that
		// name.
		String text = Messages.get(key, arguments(count));
		for (String argument : arguments(count)) {
			assertTrue(text.contains(argument), text);
		}
	}

	@ParameterizedTest
	@CsvSource({ "NAME_INCORRECT, 2", "NAME_EMPTY, 1", "PROJECT_NAME_EXISTS_WORKSPACE, 1", "INVALID_FILE, 1" })
	void errorsShowEveryArgument(ErrorMessage key, int count) {
		String text = Messages.getError(key, arguments(count));
		for (String argument : arguments(count)) {
			assertTrue(text.contains(argument), text);
		}
	}

	@Test
	void errorsUsedAsLogPatternsKeepTheirPlaceholder() {
		// Fetched without arguments, the text must still hold the {} that a logger fills in.
		assertTrue(Messages.getError(ErrorMessage.DEPLOY_UNIT_VERSION_TO_READ).contains("{}"));
		assertTrue(Messages.getError(ErrorMessage.UNABLE_TO_CHECK_INSTANTIATION_UNIT_VERSION).contains("{}"));
	}

	@Test
	void everyKeyTheCodeUsesHasAText() throws IOException {
		// Group 1 is "Error" for getError and group 3 is the constant name. A key passed in a
		// variable, or not written right after the parenthesis and any whitespace, is not found.
		Pattern use = Pattern.compile("Messages\\.get(Error)?\\(\\s*(Error)?Message\\.([A-Z0-9_]+)");
		int keys = 0;
		// The path is relative to the working directory; run elsewhere, Files.walk throws
		// NoSuchFileException.
		try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				Matcher m = use.matcher(Files.readString(file));
				while (m.find()) {
					// throws MissingResourceException for a key without text
					String text = m.group(1) == null ? Messages.get(Message.valueOf(m.group(3)))
							: Messages.getError(ErrorMessage.valueOf(m.group(3)));
					assertTrue(!text.isBlank(), m.group(3));
					keys++;
				}
			}
		}
		// Makes the test fail if the scan finds almost no uses instead of passing on nothing.
		assertTrue(keys > 100, "uses found: " + keys);
	}

	private static String[] arguments(int count) {
		// For a count of 2 this gives "arg1x" and "arg2x"; the trailing x keeps "arg1" from being
		// found inside "arg10".
		return Stream.iterate(1, i -> i + 1).limit(count).map(i -> "arg" + i + "x").toArray(String[]::new);
	}
}
