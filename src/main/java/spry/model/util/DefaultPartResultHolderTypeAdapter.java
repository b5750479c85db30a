/*
 * Serializes a part result holder as an object with a "parts" list and a "summaries" entry, and
 * rebuilds it through its two-argument constructor. Both directions go through the Gson context,
 * so each part uses whatever adapter the Gson instance has registered for PartInsertion.
 */
package spry.model.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import spry.model.BasicSummaryList;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;

/**
 * Writes the parts (through the PartInsertion adapter) and the test summaries of a holder.
 */
public class DefaultPartResultHolderTypeAdapter
        implements JsonSerializer<DefaultPartResultHolder>, JsonDeserializer<DefaultPartResultHolder> {
    /**
     * The element type has to be captured with a TypeToken, because a plain List class would lose
     * it and the context could not pick the part adapter when reading.
     */
    private static final Type PARTS = new TypeToken<List<PartInsertion>>() { }.getType();

    @Override
    public JsonElement serialize(DefaultPartResultHolder holder, Type type, JsonSerializationContext context) {
        JsonObject o = new JsonObject();
        o.add("parts", context.serialize(holder.getParts(), PARTS));
        o.add("summaries", context.serialize(holder.getBasicSummaryList()));
        return o;
    }

    @Override
    public DefaultPartResultHolder deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonObject o = json.getAsJsonObject();
        return new DefaultPartResultHolder(context.deserialize(o.get("parts"), PARTS),
                context.deserialize(o.get("summaries"), BasicSummaryList.class));
    }
}
