/*
 * Joins strings by appending the separator after every element and then cutting off the last one.
 */
package com.dalrelor.bdi.helpers;

import java.util.List;

public class StringHelper
{
    public static String join(final String separator, final List<String> elements)
    {
        final StringBuilder b = new StringBuilder();
        final int length = separator.length();

        for (final String element : elements)
        {
            b.append(element).append(separator);
        }

        // For ["a","b"] with "," the builder holds "a,b," and the trailing comma is cut; an empty
        // list leaves "" as is.
        return b.length() >= length
            ? b.substring(0, b.length() - length)
            : b.toString();
    }
}
