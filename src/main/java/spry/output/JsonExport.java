/*
 * Serializes a list of lot insertions to a writer as JSON, registering the compact adapters for
 * bins, part holders, parts and data files.
 */
package spry.output;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.model.bin.BinSummaryList;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.util.BinSummaryListGsonAdapter;
import spry.model.util.DataFileTypeAdapter;
import spry.model.util.DefaultPartResultHolderTypeAdapter;
import spry.model.util.PartInsertionTypeAdapter;

/**
 * Writes lot insertions as JSON, with the adapters that StdfScanClient reads them back with.
 */
public class JsonExport {

    public static void exportLi(List<LotInsertion> insertions, Writer out) throws IOException {
        // A new Gson is built on each call. serializeSpecialFloatingPointValues is needed because
        // Gson otherwise throws on NaN or infinite doubles.
        Gson gson = new GsonBuilder().registerTypeAdapter(BinSummaryList.class, new BinSummaryListGsonAdapter())
                .registerTypeAdapter(DefaultPartResultHolder.class, new DefaultPartResultHolderTypeAdapter())
                .registerTypeAdapter(PartInsertion.class, new PartInsertionTypeAdapter())
                .registerTypeAdapter(DataFile.class, new DataFileTypeAdapter())
                .serializeSpecialFloatingPointValues()
                .create();
        gson.toJson(insertions, out);
        // The writer is flushed but left open, so the caller still has to close it.
        out.flush();
    }
}
