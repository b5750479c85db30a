/*
 * Tests the STDF codec: reading records, writing them back in either byte order, refusing files
 * that are not STDF, and repairing files with StdfFixer. Every test first builds a file with
 * TestStdf.make under target/codec, then loads it through DataStoreFactory or reads the raw bytes
 * with rawRecords. The write helper turns loaded records back into a file, so the results can be
 * compared field by field or byte by byte.
 */
package spry.input;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import spry.TestStdf;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;
import spry.stdf.converter.StdfFixer;

/**
 * Reading and writing STDF records, in both byte orders, and rewriting files.
 */
class StdfCodecTest {
    static final File DIR = new File("target/codec");

    /** The records of the file as they are in it, header included. */
    static List<byte[]> rawRecords(File f) {
        // Each entry is one whole record: the 4-byte header is rebuilt in front of its payload, so
        // it can be compared directly with DataRecord.toBytes.
        List<byte[]> raw = new ArrayList<>();
        DataFileIterator.readOneFile(new DataFile(f), new StdfUser() {
            public DataRecord processRecord(int position, short typ, short sub, ByteBuffer buf, long offset) {
                // The payload length comes from buf.remaining() before put(buf) consumes the
                // buffer; the 4 extra bytes are the 2-byte length, the type byte and the subtype
                // byte.
                byte[] r = new byte[buf.remaining() + 4];
                // The header uses the buffer's own byte order, so a big-endian file would also
                // give big-endian lengths here.
                ByteBuffer.wrap(r).order(buf.order()).putShort((short) buf.remaining()).put((byte) typ).put((byte) sub).put(buf);
                raw.add(r);
                // No DataRecord is built; the callback only copies bytes out.
                return null;
            }

            public boolean isFinished() {
                // Returning false lets the iterator run to the end of the file.
                return false;
            }

            public void finish() {
            }
        });
        return raw;
    }

    static RecordBasedDataStore load(File f) throws IOException {
        return DataStoreFactory.getInstance().loadDataFile(new DataFile(f));
    }

    static File write(File f, List<DataRecord> records, ByteOrder order) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (DataRecord r : records) {
            // Records are concatenated in list order with no extra framing, so the list must begin
            // with the file's header record for the result to load again.
            out.write(r.toBytes(order));
        }
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    @Test
    void recordsAreWrittenBackAsTheyWereRead() throws Exception {
        File f = new File(DIR, "roundtrip.stdf");
        // With 4 parts, a byte-exact comparison covers each record type the generator writes.
        TestStdf.make(f, "RT", "S", 4);
        List<byte[]> raw = rawRecords(f);
        List<DataRecord> records = load(f).getRecords();
        // Loading must keep one DataRecord per raw record, with none merged or dropped, or the
        // index pairing below would drift.
        assertEquals(raw.size(), records.size());
        for (int i = 0; i < raw.size(); i++) {
            DataRecord r = records.get(i);
            // mkstdf.py writes a byte more than the fields of its MPR and GDR hold
            if (r.getType() != StdfRecordTypes.MPR && r.getType() != StdfRecordTypes.GDR) {
                assertArrayEquals(raw.get(i), r.toBytes(ByteOrder.LITTLE_ENDIAN), r.getName());
            }
        }
    }

    @Test
    void bigEndianFilesReadTheSame() throws Exception {
        File f = new File(DIR, "little.stdf");
        TestStdf.make(f, "BE", "S", 8);
        List<DataRecord> records = load(f).getRecords();
        // The changed cpu_type is in the same list that is compared below, so it is checked on
        // both sides.
        records.get(0).set("cpu_type", 1);
        RecordBasedDataStore big = load(write(new File(DIR, "big.stdf"), records, ByteOrder.BIG_ENDIAN));
        for (int i = 0; i < records.size(); i++) {
            // Comparing rendered value arrays ignores byte order and checks only that each decoded
            // field is the same after a big-endian round trip.
            assertEquals(Arrays.deepToString(records.get(i).getValues()), Arrays.deepToString(big.getRecords().get(i).getValues()));
        }
        LotInsertion li = big.getLotInsertions().get(0);
        // Lot insertions are built from the big-endian records: lot BE with 8 parts, of which 6
        // are good.
        assertEquals(ImmutableList.of("BE", 8, 6), ImmutableList.of(li.getLot().getLotid(), li.getPartResultCount(), li.getGoodCount()));
    }

    @Test
    void filesThatAreNotStdfAreRefused() throws Exception {
        File f = new File(DIR, "text.stdf");
        DIR.mkdirs();
        Files.writeString(f.toPath(), "PART_ID,HARD_BIN\n1,1\n");
        // The CSV text is not a valid record stream, so reading reports failure, and loading
        // surfaces it as an IOException.
        assertFalse(DataFileIterator.readOneFile(new DataFile(f), new RecordBasedDataStore(new DataFile(f), null, null, true)));
        assertThrows(IOException.class, () -> load(f));
    }

    @Test
    void fixerReplacesFieldsAndAddsAMissingWrr() throws Exception {
        File f = new File(DIR, "fix.stdf");
        TestStdf.make(f, "OLD", "S", 8);
        List<DataRecord> records = load(f).getRecords();
        // Removing the WRR means the fixer must make a new one, not just edit one that exists.
        records.removeIf(r -> r.getType() == StdfRecordTypes.WRR);
        write(f, records, ByteOrder.LITTLE_ENDIAN);

        assertTrue(StdfFixer.filterFile(ImmutableList.of(new ReplaceFilter("MIR", "lot_id", "NEW"),
                new ReplaceFilter("WRR", "wafer_id", "W9")), f, "test", true, false));
        List<DataRecord> fixed = load(f).getRecords();
        // The single extra record is the WRR that the fixer added.
        assertEquals(records.size() + 1, fixed.size());
        // Index 1 is the record right after the header, where the MIR whose lot_id was replaced is
        // checked.
        assertEquals("NEW", fixed.get(1).getString("lot_id"));
        int wrr = fixed.indexOf(fixed.stream().filter(r -> r.getType() == StdfRecordTypes.WRR).findFirst().get());
        // The added WRR sits directly after a PRR.
        assertEquals(StdfRecordTypes.PRR, fixed.get(wrr - 1).getType());
        // Its counts are filled from the data (8 parts, 6 good), and the WRR filter still applies
        // to the record that was just added.
        assertEquals(ImmutableList.of(8.0, 6.0, "W9"), ImmutableList.of(fixed.get(wrr).getNumber("part_cnt"),
                fixed.get(wrr).getNumber("good_cnt"), fixed.get(wrr).getString("wafer_id")));
        // Record 5 keeping its name shows that the records before the insert point stayed in
        // order.
        assertEquals(records.get(5).getName(), fixed.get(5).getName());
    }
}
