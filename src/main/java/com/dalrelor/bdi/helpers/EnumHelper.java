/*
 * Checks whether any constant of an enum type has the given name, ignoring case; a null value
 * never matches.
 */
package com.dalrelor.bdi.helpers;

public final class EnumHelper
{
    public static boolean containsIgnoreCase(Class<? extends Enum> enumType, String valueToCheck)
    {
        for (Enum value : enumType.getEnumConstants())
            if (value.name().equalsIgnoreCase(valueToCheck))
                return true;

        return false;
    }
}
