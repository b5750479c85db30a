/*
 * Converts a DataFile to and from a JSON array of two strings, and passes JSON null through in
 * both directions.
 */
package spry.model.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;

import spry.input.DataFile;

/**
 * Writes a DataFile as [source file path, STDF file path].
 */
public class DataFileTypeAdapter extends TypeAdapter<DataFile> {
    @Override
    public void write(JsonWriter out, DataFile df) throws IOException {
        if (df == null) {
            out.nullValue();
            return;
        }
        out.beginArray().value(df.getSourceFile().getPath()).value(df.getStdfFile()).endArray();
    }

    @Override
    public DataFile read(JsonReader in) throws IOException {
        // Peeking first lets a stored null come back as a null DataFile instead of failing at
        // beginArray.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        in.beginArray();
        // Java evaluates arguments left to right, so the first string becomes the source File and
        // the second the STDF path, which matches write.
        DataFile df = new DataFile(new File(in.nextString()), in.nextString());
        in.endArray();
        return df;
    }
}
