/*
 * Gson serializer for any collection: null or empty collections become JSON null instead of [],
 * and anything else becomes a JSON array of its elements.
 */
package com.dg.soda.commons.util.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collection;

public class GsonCollectionAdapter implements JsonSerializer<Collection<?>> {
    @Override
    public JsonElement serialize(final Collection<?> src, final Type typeOfSrc, final JsonSerializationContext context) {
        if (src == null || src.isEmpty()) // exclusion is made here
            return null;

        JsonArray array = new JsonArray();

        for (Object child : src) {
            // Each element goes back through the context, so adapters registered for the element
            // type still apply.
            JsonElement element = context.serialize(child);
            array.add(element);
        }

        return array;
    }
}
