/*
 * String helpers: joins strings with a separator only between items, and treats null and
 * zero-length text alike.
 */
package uk.co.elririx.cphelpers;

public class StringHelper {

	public static String concatStringsWSep(final Iterable<String> strings, final String sep) {
		final StringBuilder sb = new StringBuilder();
		// Empty for the first item, then sep, so ["a","b"] with "," gives "a,b"; no items give "".
		String sepCurr = "";
		for (final String string : strings) {
			sb.append(sepCurr).append(string);
			sepCurr = sep;
		}
		return sb.toString();
	}

	public static boolean isNullOrEmpty(final String s) {
		return s == null || s.length() == 0;
	}
}
