package cern.fesa.utils.string;

import java.util.Map;

/**
 * Static helpers on strings.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Replaces each "${KEY}" in the template by the value of KEY in the parameters. Placeholders
	 * without a parameter stay as they are.
	 */
	public static String replaceParameters(String template, Map<String, String> parameters) {
		return replaceParameters(template, parameters, "${", "}");
	}

	/**
	 * Replaces each prefix + KEY + suffix in the template (for example "(FESA_VERSION)" with the
	 * prefix "(" and the suffix ")") by the value of KEY in the parameters.
	 */
	public static String replaceParameters(String template, Map<String, String> parameters, String prefix, String suffix) {
		String result = template;
		// A null value throws NullPointerException from String.replace. Keys are applied in map
		// order, so a value holding another placeholder is replaced only if that key comes later.
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			// String.replace is literal, not a regex, and replaces every occurrence.
			result = result.replace(prefix + parameter.getKey() + suffix, parameter.getValue());
		}
		return result;
	}

	/**
	 * Returns the text with its first letter in upper case, for example "Level" for "level"; an
	 * empty text stays empty.
	 */
	public static String capitalizeFirstLetter(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		// Only the first character changes, so "lEVEL" gives "LEVEL". A null text is returned as
		// null.
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}
}
