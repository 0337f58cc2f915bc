/*
 * Offers a static equality check that treats two nulls as equal without throwing.
 */
package uk.co.elririx.smartforms.utils;

import java.util.Objects;

public class ObjectsUtils {

    /**
     * Null-safe equality check; wraps Objects.equals.
     */
    public static boolean Equals(Object obj1, Object obj2) {
        return Objects.equals(obj1, obj2);
    }

}
