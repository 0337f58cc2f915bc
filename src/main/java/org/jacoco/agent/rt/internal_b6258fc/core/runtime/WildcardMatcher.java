package org.jacoco.agent.rt.internal_b6258fc.core.runtime;

import java.util.regex.Pattern;

/**
 * Matcher for names with wildcards. The pattern may contain <code>*</code> or
 * <code>?</code> characters which match zero or more or exactly one arbitrary
 * character respectively. Additionally multiple alternative patterns can be
 * separated by colon character <code>:</code>.
 */
public class WildcardMatcher {

    private final Pattern pattern;

    /**
     * Create a new wildcard matcher.
     *
     * @param wildcards
     *            patterns to match against
     */
    public WildcardMatcher(final String wildcards) {
        // Each colon-separated alternative becomes its own parenthesised group joined by '|', so
        // "a*:b?" compiles to "(\Qa\E.*)|(\Qb\E.)". An empty input splits to one empty
        // alternative, giving "()", which matches only the empty string.
        final String[] pats = wildcards.split("\\:");
        final StringBuilder buffer = new StringBuilder(wildcards.length() * 2);
        // The flag is false only before the first alternative, so '|' goes between alternatives
        // and never in front of the first.
        boolean afterFirst = false;
        for (final String pat : pats) {
            if (afterFirst) {
                buffer.append('|');
            }
            afterFirst = true;
            buffer.append('(').append(toRegex(pat)).append(')');
        }
        this.pattern = Pattern.compile(buffer.toString());
    }

    private static CharSequence toRegex(final String wildcard) {
        final StringBuilder buffer = new StringBuilder(wildcard.length() * 2);
        for (final char c : wildcard.toCharArray()) {
            switch (c) {
            case '?':
                buffer.append(".");
                break;
            case '*':
                buffer.append(".*");
                break;
            default:
                // Every other character is quoted, so regex metacharacters such as '.' or '$' in a
                // name match literally.
                buffer.append(Pattern.quote(String.valueOf(c)));
                break;
            }
        }
        return buffer;
    }

    /**
     * Tests whether this matcher matches the given text. The whole text must
     * match the pattern, not only a part.
     *
     * @param text
     *            text to match
     * @return <code>true</code> if the pattern matches
     */
    public boolean matches(final String text) {
        return pattern.matcher(text).matches();
    }

}
