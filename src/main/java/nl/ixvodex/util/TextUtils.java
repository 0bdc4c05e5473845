/*
 * Helpers for strings.
 */
package nl.ixvodex.util;

import java.text.ParseException;
import java.util.Objects;

public final class TextUtils
{
	private TextUtils() { }

	/**
	 * Translates a variable, given with its delimiters, to its replacement text.
	 */
	@FunctionalInterface
	public interface VariableTranslator
	{
		String translate(String variable) throws ParseException;
	}

	public static boolean equals(final String a, final String b) {
		return Objects.equals(a, b);
	}

	public static String left(final String s, final int length) {
		return s.substring(0, length);
	}

	public static String right(final String s, final int length) {
		return s.substring(s.length() - length);
	}

	/**
	 * Replaces every occurrence of find literally (no regular expression).
	 */
	public static String replaceAll(final String s, final String find, final String replacement) {
		return s.replace(find, replacement);
	}

	public static int parseInt(final String s) {
		return Integer.parseInt(s);
	}

	/**
	 * Replaces each variable from an open char up to the next close char, both included, by what the
	 * translator returns for it.
	 */
	public static String replaceVariables(final String s, final char open, final char close, final VariableTranslator translator) throws ParseException {
		final StringBuilder result = new StringBuilder(s.length());
		int pos = 0;
		while(true) {
			final int start = s.indexOf(open, pos);
			if(start == -1) break;
			final int end = s.indexOf(close, start + 1);
			if(end == -1) throw new ParseException("Missing closing " + close + " for variable in " + s, start);
			result.append(s, pos, start);
			result.append(translator.translate(s.substring(start, end + 1)));
			pos = end + 1;
		}
		result.append(s, pos, s.length());
		return result.toString();
	}
}
