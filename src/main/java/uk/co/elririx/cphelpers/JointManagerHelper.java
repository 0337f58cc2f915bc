package uk.co.elririx.cphelpers;

import java.util.Locale;

public class JointManagerHelper {
	public static final String DEFAULT_UK_HOST = "uk.service.example";
	public static final String DEFAULT_US_HOST = "us.service.example";

	public static String GetDefaultServer() {
		return GetDefaultServer(DEFAULT_UK_HOST, DEFAULT_US_HOST);
	}

	public static String GetDefaultServer(String defaultUKHost, String defaultUSHost) {
		String result = GetDefaultHost(defaultUKHost, defaultUSHost);

		if (!result.startsWith("http")) {
			result = "https://" + result;
		}

		return result;
	}

	private static String GetDefaultHost(String defaultUKHost, String defaultUSHost) {
		try {
			// Lookup failures, such as a locale with no three-letter country code, fall through to
			// the UK host.
			String countryIso = Locale.getDefault().getISO3Country();
			if (countryIso.equals("USA")) {
				return defaultUSHost;
			}
		} catch (Exception ignore) {
		}

		return defaultUKHost;
	}

	private JointManagerHelper() {
	}
}
