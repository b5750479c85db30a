package spry.model.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import spry.model.part.PartInsertion;

/**
 * Writes a part as the array [part id, x, y, hard bin, soft bin, passed, test time], to keep files of many parts small.
 */
public class PartInsertionTypeAdapter extends TypeAdapter<PartInsertion> {
    @Override
    public void write(JsonWriter out, PartInsertion p) throws IOException {
        out.beginArray().value(p.partId).value(p.x).value(p.y).value(p.hardBin).value(p.softBin).value(p.passed)
                .value(p.testTime).endArray();
    }

    @Override
    public PartInsertion read(JsonReader in) throws IOException {
        in.beginArray();
        PartInsertion p = new PartInsertion(in.nextString(), in.nextInt(), in.nextInt(), in.nextInt(), in.nextInt(),
                in.nextBoolean(), in.nextLong());
        in.endArray();
        return p;
    }
}
