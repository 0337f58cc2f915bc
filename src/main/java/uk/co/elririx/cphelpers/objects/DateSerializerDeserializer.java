/*
 * Gson adapters that turn java.util.Date into JSON strings and back using Joda-Time. Serialization
 * always writes the full ISO 8601 form with milliseconds and a time zone offset. Deserialization
 * tries four parsers in turn, moving to the next on any exception, and logs and returns null if
 * none accepts the text.
 */
package uk.co.elririx.cphelpers.objects;

import android.util.Log;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateSerializerDeserializer {

    public static class DateSerializer implements JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            // The DateTime uses the default time zone, so the written offset is the device's.
            DateTime dt = new DateTime(date);
            String dtStr = dt.toString(ISODateTimeFormat.dateTime());
            return new JsonPrimitive(dtStr);
        }

    }

    public static class DateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            String text = json.getAsString();

            try {
                // Accepts ISO 8601 text, including the form DateSerializer writes.
                DateTime dt = DateTime.parse(text);
                return dt.toDate();
            } catch (Exception e) {

                try {
                    // Medium date and medium time style in the device locale, so which texts parse
                    // here depends on that locale.
                    DateTimeFormatter format = DateTimeFormat.forPattern(DateTimeFormat.patternForStyle("MM", Locale.getDefault()));
                    DateTime dt = format.parseDateTime(text);
                    return dt.toDate();
                } catch (Exception e2) {

                    try {
                        // Plain date and time with a space, no zone; the result is read in the
                        // default time zone.
                        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                        DateTime dt = format.parseDateTime(text);
                        return dt.toDate();
                    } catch (Exception e3) {

                        try {
                            // US medium style as a last try, so text written in that format still
                            // parses on devices set to other locales.
                            DateTimeFormatter format = DateTimeFormat.forPattern(DateTimeFormat.patternForStyle("MM", Locale.US));
                            DateTime dt = format.parseDateTime(text);
                            return dt.toDate();
                        } catch (Exception e4) {
                            Log.e("DateDeserializer", String.format("Unable to deserialise date %s: %s)", text, e4.getMessage()), e4);
                            // Returns null instead of throwing, so an unparseable value leaves the
                            // Date null.
                            return null;
                        }

                    }
                }

            }

        }

    }
}
