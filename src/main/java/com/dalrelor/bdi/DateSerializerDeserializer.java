/*
 * Gson type adapters for java.util.Date built on Joda-Time. The serializer writes ISO 8601 text.
 * The deserializer accepts that and several other layouts, trying them in a fixed order and
 * returning the first date that parses.
 */
package com.dalrelor.bdi;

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
import org.joda.time.format.ISODateTimeFormat;

public class DateSerializerDeserializer {

    public static class DateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // The four attempts below run in order, and each failure is swallowed so that the next
            // layout is tried.
            String dateString = json.getAsString();


            // ISO Date time.
            try {

                return DateTime.parse(dateString).toDate();

            } catch (Exception e) {

                // Just carry on.
            }


            // Localised medium date and time format of the default locale.
            try {
                // Style "MM" means medium date plus medium time as laid out for the given locale.
                String localisedDatePattern = DateTimeFormat.patternForStyle("MM", Locale.getDefault());
                return DateTimeFormat.forPattern(localisedDatePattern).parseDateTime(dateString).toDate();
            } catch (Exception e) {
                // Just carry on.
            }


            // Alternative.
            try {

                // Numeric layout with a 24-hour clock and no zone, so the text is read in the
                // default time zone.
                return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(dateString).toDate();

            } catch (Exception e) {

                // Just carry on.

            }

            // Medium date and time format of the US locale.
            try {

                String usDatePattern = DateTimeFormat.patternForStyle("MM", Locale.US);
                return DateTimeFormat.forPattern(usDatePattern).parseDateTime(dateString).toDate();

            } catch (Exception e) {

                // Only the last attempt's error is logged, and the caller gets null rather than an
                // exception.
                Log.e("DateDeserializer", String.format("Unable to deserialise date %s: %s)", dateString, e.getMessage()), e);
                return null;
            }

        }

    }

    public static class DateSerializer implements JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {

            // The DateTime takes the default time zone, so the text carries that zone's offset and
            // milliseconds, a form the ISO branch of the deserializer reads back.
            DateTime dt = new DateTime(date);
            String dateString = dt.toString(ISODateTimeFormat.dateTime());
            return new JsonPrimitive(dateString);

        }

    }
}
