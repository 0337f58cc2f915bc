/*
 * Gson adapter that writes an OperatorBeadResult as just its integer id. When reading, it turns
 * that id back into an object by asking a freshly created OperatorBeadResultManager for it.
 */
package com.dalrelor.bdi;

import android.util.Log;
import com.dalrelor.bdi.logic.OperatorBeadResultManager;
import com.dalrelor.bdi.objects.OperatorBeadResult;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class OperatorBeadResultSerialiser implements JsonSerializer<OperatorBeadResult>, JsonDeserializer<OperatorBeadResult> {

    private static final String TAG = OperatorBeadResultSerialiser.class.getSimpleName();
    private String getLogTAG() {
        return TAG;
    }

    @Override
    public JsonElement serialize(OperatorBeadResult src, Type typeOfSrc, JsonSerializationContext context) {
        // Only the id is kept, so a result with id 42 becomes the bare JSON number 42 and none of
        // its other fields are written.
        return new JsonPrimitive(src.getId());
    }

    @Override
    public OperatorBeadResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            JsonPrimitive jsonPrimitive = (JsonPrimitive) json;
            int id = jsonPrimitive.getAsInt();
            OperatorBeadResultManager operatorBeadResultManager = new OperatorBeadResultManager();
            return operatorBeadResultManager.getOperatorBeadResultResponse(id);
        } catch (IllegalArgumentException e) {
            Log.w(getLogTAG(), "Unable to deserialize operator bead result " + json, e);
            return null;
        }
    }
}
