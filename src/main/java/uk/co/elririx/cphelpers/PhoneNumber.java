/*
 * Maps a Region to its contact number constant, falling back to the UK number for any region other
 * than US.
 */
package uk.co.elririx.cphelpers;

public class PhoneNumber {

	public enum Region {
		UK, US
	};

	public static final String UK_NUMBER = "+440000000000";
	public static final String US_NUMBER = "+440000000000";

	public static String getNumberForRegion(Region region) {
		return region == Region.US ? US_NUMBER : UK_NUMBER;
	}

	private PhoneNumber() {
	}
}
