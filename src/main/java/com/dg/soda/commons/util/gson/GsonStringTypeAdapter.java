/*
 * Gson serializer for strings that writes a non-empty string as a JSON primitive and returns null
 * for a null or empty one.
 */
package com.dg.soda.commons.util.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonStringTypeAdapter implements JsonSerializer<String> {
    @Override
    public JsonElement serialize(final String src, final Type typeOfSrc, final JsonSerializationContext context) {
        // Gson writes the null returned here as JSON null; unless it is set to serialize nulls, a
        // field holding it is left out of the output.
        if (src == null || src.isEmpty()) // exclusion is made here
            return null;

        return new JsonPrimitive(src);
    }
}
