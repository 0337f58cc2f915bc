/*
 * Produces random upper-case alphanumeric strings of a fixed length, picking each character
 * uniformly from the digits and lower-case letters and upper-casing the result.
 */
package uk.co.elririx.cphelpers.objects;

import java.util.Locale;
import java.util.Random;

public class RandomString {

    private static final char[] symbols;

    static {
        StringBuilder alphabet = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch)
            alphabet.append(ch);
        for (char ch = 'a'; ch <= 'z'; ++ch)
            alphabet.append(ch);
        // Ten digits plus 26 letters gives 36 symbols.
        symbols = alphabet.toString().toCharArray();
    }

    private final Random random = new Random();

    /**
     * One buffer per instance, refilled on each nextString call.
     */
    private final char[] buf;

    public RandomString(int length) {
        if (length < 1)
            throw new IllegalArgumentException("length < 1: " + length);
        buf = new char[length];
    }

    public String nextString() {
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        // Locale.ENGLISH keeps upper-casing the same on every device, avoiding locale case rules
        // such as the Turkish dotted i.
        return new String(buf).toUpperCase(Locale.ENGLISH);
    }

}
