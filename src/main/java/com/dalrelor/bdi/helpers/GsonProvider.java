/*
 * Builds Gson instances in layers: a bare builder, then null serialization with pretty printing,
 * then Date adapters, then an OperatorBeadResult serialiser. Each public method starts a new
 * builder chain, so every call returns an independent Gson. SimpleGson uses Gson defaults, with
 * nulls omitted and compact output.
 */
package com.dalrelor.bdi.helpers;

import com.dalrelor.bdi.DateSerializerDeserializer;
import com.dalrelor.bdi.OperatorBeadResultSerialiser;
import com.dalrelor.bdi.objects.OperatorBeadResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class GsonProvider
{

    public static Gson SimpleGson()
    {
        return Builder().create();
    }

    public static Gson DefaultGson()
    {
        return SerializedNullPrettyBuilder()
                .create();
    }

    public static Gson DateFormattedGson()
    {
        return DateFormattedBuilder()
            .create();
    }

    public static Gson BDIDataGson()
    {
        return BDIDataBuilder()
            .create();
    }

    private static GsonBuilder BDIDataBuilder()
    {
        // The hierarchy registration makes subclasses of OperatorBeadResult use the serialiser
        // too, not only the exact class.
        return DateFormattedBuilder()
                .registerTypeHierarchyAdapter(OperatorBeadResult.class, new OperatorBeadResultSerialiser());
    }

    private static GsonBuilder DateFormattedBuilder()
    {
        // Date gets two separate registrations, a deserializer for reading and a serializer for
        // writing.
        return SerializedNullPrettyBuilder()
                        .registerTypeAdapter(Date.class, new DateSerializerDeserializer.DateDeserializer())
                        .registerTypeAdapter(Date.class, new DateSerializerDeserializer.DateSerializer());
    }

    private static GsonBuilder SerializedNullPrettyBuilder()
    {
        return Builder()
                .serializeNulls()
                .setPrettyPrinting();
    }

    private static GsonBuilder Builder()
    {
        return new GsonBuilder();
    }
}
