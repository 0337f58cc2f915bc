package uk.co.elririx.smartforms.utils;

import org.joda.time.DateTime;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Converts an answer value to the type of the field it is mapped onto, like .NET's
 * Convert.ChangeType.
 */
public class Convert {

    /**
     * The date pattern SmartFormManager stores date answers in.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final Map<Class<?>, Class<?>> BOXED = new HashMap<>();

    static {
        BOXED.put(boolean.class, Boolean.class);
        BOXED.put(int.class, Integer.class);
        BOXED.put(long.class, Long.class);
        BOXED.put(double.class, Double.class);
        BOXED.put(float.class, Float.class);
        BOXED.put(short.class, Short.class);
    }

    /**
     * null and JSONObject.NULL give null, or false / 0 for a primitive type. A value of the type
     * already is returned as it is. Text, numbers and booleans convert to each other, dates to and
     * from text (yyyy-MM-dd), milliseconds and DateTime, text to UUID and to an enum by name.
     * A value that cannot be converted throws.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object changeType(final Object value, final Class<?> type) throws ParseException {
        if (value == null || JSONObject.NULL.equals(value)) {
            if (type == boolean.class) {
                return false;
            }
            return type.isPrimitive() ? changeType(0, type) : null;
        }

        final Class<?> target = type.isPrimitive() ? BOXED.get(type) : type;
        if (target != null && target.isInstance(value)) {
            return value;
        }

        if (value instanceof Date) {
            final Date date = (Date) value;
            if (target == String.class) {
                return new SimpleDateFormat(DATE_FORMAT, Locale.UK).format(date);
            } else if (target == Long.class) {
                return date.getTime();
            } else if (target == DateTime.class) {
                return new DateTime(date);
            }
        } else if (target == String.class) {
            return String.valueOf(value);
        }

        final String text = String.valueOf(value).trim();
        final Number number = value instanceof Number ? (Number) value
                : value instanceof Boolean ? (Integer) (((Boolean) value) ? 1 : 0)
                : null;

        if (target == Boolean.class) {
            if (number != null) {
                return number.doubleValue() != 0;
            } else if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.valueOf(text);
            }
        } else if (target == Integer.class) {
            return number != null ? number.intValue() : Integer.valueOf(text);
        } else if (target == Long.class) {
            return number != null ? number.longValue() : Long.valueOf(text);
        } else if (target == Double.class) {
            return number != null ? number.doubleValue() : Double.valueOf(text);
        } else if (target == Float.class) {
            return number != null ? number.floatValue() : Float.valueOf(text);
        } else if (target == Short.class) {
            return number != null ? number.shortValue() : Short.valueOf(text);
        } else if (target == Date.class) {
            return number != null ? new Date(number.longValue()) : new SimpleDateFormat(DATE_FORMAT, Locale.UK).parse(text);
        } else if (target == DateTime.class) {
            return new DateTime(changeType(value, Date.class));
        } else if (target == UUID.class) {
            return UUID.fromString(text);
        } else if (target != null && target.isEnum()) {
            return Enum.valueOf((Class<Enum>) target, text);
        }

        throw new ClassCastException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
