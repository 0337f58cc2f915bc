package uk.co.elririx.cphelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InputStreamHelper {

	/**
	 * Extract a text from {@link InputStream}.
	 * The stream is not closed.
	 * 
	 * @param inputStream
	 *            the stream to read; must not be null.
	 * 
	 * @return string from the stream.
	 * @throws IOException
	 *             if error occure
	 * @throws IllegalArgumentException
	 *             if the given input stream is null
	 */
	public static String toString(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			throw new IllegalArgumentException("inputStream is null");
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

		// available() is only an estimate and serves purely as the starting capacity. Text is
		// decoded with the platform default charset.
		StringBuilder bodyBuilder = new StringBuilder(inputStream.available());

		String line = null;
		while ((line = in.readLine()) != null) {
			bodyBuilder.append(line).append('\n');
		}

		return bodyBuilder.toString();
	}
}
