/*
 * Pattern with * (any characters) and ? (one character) that must match a whole text.
 */
package nl.ixvodex.util;

import java.util.regex.Pattern;

public final class WildcardPattern
{
	private final Pattern pattern;

	/**
	 * Literal runs between wildcards are quoted, so characters such as . or ( match only
	 * themselves; "a.b*" becomes the quoted "a.b" followed by ".*".
	 */
	public WildcardPattern(final String wildcardPattern) {
		final StringBuilder regex = new StringBuilder();
		final StringBuilder literal = new StringBuilder();
		for(final char c : wildcardPattern.toCharArray()) {
			if(c == '*' || c == '?') {
				if(literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
				literal.setLength(0);
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if(literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
		// DOTALL lets * and ? also match line breaks; matches() in matches requires the whole text
		// to fit, not just a part of it.
		pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	/**
	 * False for null.
	 */
	public boolean matches(final String s) {
		return s != null && pattern.matcher(s).matches();
	}
}
