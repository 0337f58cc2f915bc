/*
 * Supplies preconfigured Gson builders that both serialize nulls and pretty-print. One handles
 * Date through custom adapters, and the other uses a fixed date pattern with no time zone part.
 */
package uk.co.elririx.cphelpers;

import com.google.gson.GsonBuilder;

import java.util.Date;

import uk.co.elririx.cphelpers.objects.DateSerializerDeserializer;

public class GsonHelper {

	private static final String SMART_FORM_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public static GsonBuilder getDefaultImplementation() {
		// The same Date class is registered with both a deserializer and a serializer, so each
		// direction uses its own adapter.
		return new GsonBuilder().serializeNulls()
				.registerTypeAdapter(Date.class, new DateSerializerDeserializer.DateDeserializer())
				.registerTypeAdapter(Date.class, new DateSerializerDeserializer.DateSerializer()).setPrettyPrinting();
	}

	public static GsonBuilder getSmartFormGson() {
		return new GsonBuilder()
				.serializeNulls()
				.setPrettyPrinting()
				.setDateFormat(SMART_FORM_DATE_TIME_FORMAT);
	}

}
