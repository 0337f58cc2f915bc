/*
 * Integer parsing that returns 0 on failure, and joining that places the separator only between
 * elements.
 */
package com.dalrelor.bdi.helpers;

public class StringHelpers
{
	public static int tryParseInt(final String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException ignored) {}
		// Null and non-numeric text both end here, because parseInt throws NumberFormatException
		// for null as well; "0" and "x" are therefore indistinguishable.
		return 0;
	}
	
	public static String concatStringsWSep(final Iterable<String> strings, final String sep)
	{
		final StringBuilder sb = new StringBuilder();
		String sepCurr = "";
		for(final String string : strings)
		{
			sb.append(sepCurr).append(string);
			sepCurr = sep;
		}
		return sb.toString();
	}
}
