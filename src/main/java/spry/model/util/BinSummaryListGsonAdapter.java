/*
 * Converts a bin list to and from a compact JSON array holding one four-element array per bin, in
 * the order the bins' map yields them. Reading depends on each inner array keeping the field order
 * that write uses.
 */
package spry.model.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import spry.model.bin.BinSummaryList;

/**
 * Writes the bins as an array of [number, count, pass/fail, name].
 */
public class BinSummaryListGsonAdapter extends TypeAdapter<BinSummaryList> {
    @Override
    public void write(JsonWriter out, BinSummaryList bins) throws IOException {
        out.beginArray();
        for (BinSummaryList.Bin b : bins.getBins().values()) {
            out.beginArray().value(b.number).value(b.count).value(b.passFail).value(b.name).endArray();
        }
        out.endArray();
    }

    @Override
    public BinSummaryList read(JsonReader in) throws IOException {
        BinSummaryList bins = new BinSummaryList();
        in.beginArray();
        while (in.hasNext()) {
            in.beginArray();
            // The bin that get returns for the number is filled from the next three values, read
            // in the same order write emits them: count, pass/fail, name.
            BinSummaryList.Bin b = bins.get(in.nextInt());
            b.count = in.nextInt();
            b.passFail = in.nextString();
            b.name = in.nextString();
            in.endArray();
        }
        in.endArray();
        return bins;
    }
}
