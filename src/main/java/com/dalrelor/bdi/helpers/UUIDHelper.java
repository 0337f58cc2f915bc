package com.dalrelor.bdi.helpers;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UUIDHelper
{
    /**
     * 32 hex digits, either all run together (as the unit sends them) or dashed 8-4-4-4-12.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "(\\p{XDigit}{8})(-?)(\\p{XDigit}{4})\\2(\\p{XDigit}{4})\\2(\\p{XDigit}{4})\\2(\\p{XDigit}{12})");

    /**
     * Accepts both forms; anything else throws IllegalArgumentException.
     */
    public static UUID fromString(String uuid)
    {
        Matcher matcher = UUID_PATTERN.matcher(uuid);
        if (!matcher.matches())
        {
            throw new IllegalArgumentException("Invalid UUID: " + uuid);
        }
        return UUID.fromString(matcher.group(1) + "-" + matcher.group(3) + "-" + matcher.group(4) + "-" + matcher.group(5) + "-" + matcher.group(6));
    }

    public static boolean isValidUUID(String uuid)
    {
        try
        {
            fromString(uuid);
            return true;
        }
        catch (IllegalArgumentException ignored)
        {
            return false;
        }
    }

    /**
     * The 32 lower-case hex digits the unit expects.
     */
    public static String removeDashes(UUID uuid)
    {
        return uuid.toString().replace("-", "");
    }
}
