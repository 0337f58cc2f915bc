package com.dalrelor.bdi.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.UUID;

// Bead UUIDs come from the unit as 32 hex digits and go back to it without dashes; bead folders are
// named in the dashed form, and the data browser skips folders whose name is no UUID.
public class UUIDHelperTest {

    private static final UUID BEAD = UUID.fromString("0123abcd-4567-89ef-0123-456789abcdef");

    @Test
    public void readsBothFormsAndWritesTheUnitsForm() {
        assertEquals(BEAD, UUIDHelper.fromString("0123ABCD456789EF0123456789ABCDEF"));
        assertEquals(BEAD, UUIDHelper.fromString("0123abcd-4567-89ef-0123-456789abcdef"));
        assertEquals("0123abcd456789ef0123456789abcdef", UUIDHelper.removeDashes(BEAD));
        assertEquals(BEAD, UUIDHelper.fromString(UUIDHelper.removeDashes(BEAD)));
        assertTrue(UUIDHelper.isValidUUID(BEAD.toString()));
    }

    @Test
    public void refusesTextThatIsNoUUID() {
        for (String bad : new String[] { "", "Pending", "1-2-3-4-5", "0123abcd456789ef0123456789abcde",
                "0123abcd-456789ef0123456789abcdef", "0123abcd-4567-89ef-0123-456789abcdeg" }) {
            assertFalse(bad, UUIDHelper.isValidUUID(bad));
            try {
                UUIDHelper.fromString(bad);
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
