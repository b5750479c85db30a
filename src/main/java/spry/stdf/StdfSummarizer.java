/*
 * Serves as an StdfUser that keeps no records and writes a JSON summary. setDataFile must run
 * before the first processRecord, because it creates the RecordBasedDataStore that every record is
 * forwarded to. isFinished always returns false, so the reader hands on the whole file. finish
 * then exports the store's lot insertions as JSON into the output file. The constructor sets a
 * static flag in BasicSummaryList, so the setting applies to every summary list, not only this
 * one.
 */
package spry.stdf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.BasicSummaryList;
import spry.model.RecordBasedDataStore;
import spry.output.JsonExport;
import spry.reader.stdf.StdfUser;

/**
 * Reads a file's lot insertions without keeping its records, and writes them as JSON when the file ends.
 */
public class StdfSummarizer implements StdfUser {
    private final File output;
    private RecordBasedDataStore ds;

    /**
     * @param copySummaryStats whether tests without results take their summaries from the TSRs
     */
    public StdfSummarizer(File output, boolean copySummaryStats) {
        this.output = output;
        BasicSummaryList.setUseSummaryStatsGenerator(copySummaryStats);
    }

    @Override
    public void setDataFile(DataFile df) {
        // Each call replaces the store, so the records of an earlier file are dropped.
        ds = new RecordBasedDataStore(df, null, null, false);
    }

    @Override
    public DataRecord processRecord(int position, short recTyp, short recSubTyp, ByteBuffer buf, long byteOffset) {
        return ds.processRecord(position, recTyp, recSubTyp, buf, byteOffset);
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void finish() {
        ds.getLotInsertions().forEach(li -> li.getAvgTestTime());
        // An IOException is only logged, so the caller cannot tell that the output was not
        // written.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(output))) {
            JsonExport.exportLi(ds.getLotInsertions(), bw);
        } catch (IOException e) {
            Logger.getLogger("spry.stdf").warning(e.toString());
        }
    }
}
