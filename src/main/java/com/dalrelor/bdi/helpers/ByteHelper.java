/*
 * Small byte-array utilities: copying a list of bytes into an array, joining arrays with null
 * treated as empty, and decoding bytes as UTF-8 text.
 */
package com.dalrelor.bdi.helpers;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ByteHelper
{
    public static byte[] listToArray(List<Byte> buffer)
    {
        byte array[] = new byte[buffer.size()];
        for (int i = 0; i < buffer.size(); i++)
            array[i] = buffer.get(i);
        return array;
    }


    public static byte[] concatenate(byte[] array1, byte singleValue)
    {
        byte[] singleValueArray = new byte[] { singleValue };
        // A null first array yields just the single byte.
        if (array1 == null)
            return singleValueArray;

        return concatenate(array1, singleValueArray);
    }


    public static byte[] concatenate(byte[] array1, byte[] array2)
    {
        // If either side is null the other array itself is returned, not a copy; if both are null
        // the result is null.
        if (array2 == null)
            return array1;

        if (array1 == null)
            return array2;

        byte[] result = new byte[array1.length + array2.length];

        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);

        return result;
    }

    public static String toString(byte[] bytes)
    {
        // This overload reads bytes.length before delegating, so a null array throws here instead
        // of returning null.
        return toString(bytes, bytes.length);
    }

    public static String toString(byte[] bytes, int len)
    {
        if (bytes == null)
            return null;

        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }
}
