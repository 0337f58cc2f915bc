/*
 * Checks Convert.changeType by the values it returns for sample answers and target types: text,
 * numbers, booleans, enum names, UUIDs, and dates to and from "yyyy-MM-dd" text, epoch millis and
 * Joda DateTime. A missing answer, Java null or JSONObject.NULL, must give null for reference
 * types and the primitive default otherwise. Anything that cannot convert must throw.
 */
package uk.co.elririx.smartforms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

// SmartFormManager.mapResultToObject sets each annotated field to Convert.changeType(answer, field
// type): text answers, numbers and booleans from the answer JSON (or JSONObject.NULL), a drop-down
// option's name, and a picked Date.
public class ConvertTest {

    /**
     * Lets enum conversion by constant name be checked, including a name with no constant.
     */
    private enum Shift { Day, Night }

    @Test
    public void convertsAnswersToTheFieldTypes() throws Exception {
        String text = "Pipe 7";
        // A String asked for as String must come back as the same instance.
        assertSame(text, Convert.changeType(text, String.class));
        // Surrounding spaces are allowed, and the result is boxed as Integer.
        assertEquals(42, Convert.changeType(" 42 ", int.class));
        assertEquals(42L, Convert.changeType(42, Long.class));
        assertEquals(2.5, Convert.changeType("2.5", double.class));
        assertEquals(true, Convert.changeType("TRUE", boolean.class));
        assertEquals(false, Convert.changeType(0, Boolean.class));
        assertEquals("3.5", Convert.changeType(3.5, String.class));
        assertEquals(Shift.Night, Convert.changeType("Night", Shift.class));
        assertEquals(UUID.fromString("0123abcd-4567-89ef-0123-456789abcdef"),
                Convert.changeType("0123abcd-4567-89ef-0123-456789abcdef", UUID.class));
    }

    @Test
    public void convertsDatesBothWays() throws Exception {
        // Months are zero-based, so 2 is March; the time is local midnight, which is why parsing
        // "2024-03-09" must give back an equal Date.
        Date date = new GregorianCalendar(2024, 2, 9).getTime();
        assertSame(date, Convert.changeType(date, Date.class));
        assertEquals("2024-03-09", Convert.changeType(date, String.class));
        assertEquals(date.getTime(), Convert.changeType(date, long.class));
        assertEquals(new DateTime(date), Convert.changeType(date, DateTime.class));
        assertEquals(date, Convert.changeType("2024-03-09", Date.class));
        assertEquals(new DateTime(date), Convert.changeType("2024-03-09", DateTime.class));
    }

    @Test
    public void missingAnswersGiveTheTypesDefault() throws Exception {
        for (Object missing : new Object[] { null, JSONObject.NULL }) {
            assertNull(Convert.changeType(missing, String.class));
            assertNull(Convert.changeType(missing, Integer.class));
            // The primitive default is 0, boxed as Integer.
            assertEquals(0, Convert.changeType(missing, int.class));
            assertEquals(0.0, Convert.changeType(missing, double.class));
            assertEquals(false, Convert.changeType(missing, boolean.class));
        }
    }

    @Test
    public void refusesWhatCannotBeConverted() throws Exception {
        // "12.5" to Integer must throw rather than truncate.
        Object[][] cases = {
                { "abc", int.class }, { "12.5", Integer.class }, { "maybe", boolean.class },
                { "Evening", Shift.class }, { "9 March", Date.class }, { 5, StringBuilder.class } };
        for (Object[] c : cases) {
            try {
                Convert.changeType(c[0], (Class<?>) c[1]);
                // fail throws AssertionError, an Error rather than an Exception, so the catch
                // below does not swallow it.
                fail("converted " + c[0] + " to " + c[1]);
            } catch (Exception expected) {
            }
        }
    }
}
