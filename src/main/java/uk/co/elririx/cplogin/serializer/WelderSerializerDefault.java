/*
 * Turns users into pretty-printed JSON and back through one shared Gson instance built in the
 * constructor, and reads a JSON array of user profiles into a collection.
 */
package uk.co.elririx.cplogin.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.Date;

import uk.co.elririx.cphelpers.objects.DateSerializerDeserializer;
import uk.co.elririx.cplogin.managers.WelderManager;

public class WelderSerializerDefault implements WelderSerializer {
    private final Gson gson;

    public WelderSerializerDefault() {
        // Null fields are written out as explicit JSON nulls, and Date fields go through the
        // helper's serializer and deserializer instead of Gson's default date handling.
        gson = new GsonBuilder().serializeNulls()
                .setPrettyPrinting()
                .registerTypeAdapter(Date.class, new DateSerializerDeserializer.DateDeserializer())
                .registerTypeAdapter(Date.class, new DateSerializerDeserializer.DateSerializer())
                .create();
    }

    @Override
    public String serializeWelder(WelderManager.Welder welder) {
        return gson.toJson(welder);
    }

    @Override
    public WelderManager.Welder deserializeLocalWelder(String serializedWelder) {
        return gson.fromJson(serializedWelder, WelderManager.Welder.class);
    }

    @Override
    public WelderManager.Welder deserializeRemoteWelder(String serializedWelder) {
        // The TypeToken here resolves to the same plain Welder type as the class literal used in
        // deserializeLocalWelder, so both methods parse the same way.
        return gson.fromJson(serializedWelder, new TypeToken<WelderManager.Welder>() {
        }.getType());
    }

    @Override
    public Collection<WelderManager.WelderProfile> deserializeRemoteWelderProfile(String serializedWelder) {
        // The TypeToken keeps the generic element type, so each array entry becomes a
        // WelderProfile rather than a generic map.
        return gson.fromJson(serializedWelder, new TypeToken<Collection<WelderManager.WelderProfile>>() {
        }.getType());
    }
}
