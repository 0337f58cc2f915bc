/*
 * Checks Version's ordering: numeric parts compared from the left, missing parts counted as zero,
 * and text that is not a version refused.
 */
package com.dalrelor.bdi.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The mandatory-firmware gate and the app-update check rest on this ordering.
public class VersionTest {

	@Test
	public void ordersByMajorThenMinorThenRevisionThenBuild() {
		assertTrue(new Version("2.0.0").compareTo(new Version("1.9.9")) > 0);
		// The parts compare as numbers, not as text: 2 < 10, although "10" sorts before "2" as a
		// string.
		assertTrue(new Version("1.2.0").compareTo(new Version("1.10.0")) < 0);
		assertTrue(new Version("1.2.3.4").compareTo(new Version("1.2.3.5")) < 0);
		assertEquals(0, new Version("1.18").compareTo(new Version("1.18.0.0")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesTextThatIsNoVersion() {
		// The "x" in place of a number makes the constructor throw IllegalArgumentException.
		new Version("1.x");
	}
}
