/*
 * Rewrites an STDF file in place after running each record through a list of ReplaceFilters.
 * DataFileIterator.readOneFile feeds every record to the anonymous StdfUser. It keeps the record's
 * original bytes unless a filter changed it, and along the way it builds WRR totals from the PRR,
 * WIR and MRR records. After reading, a WRR may be inserted after the last PRR. The list is then
 * written to a hidden temp file, which replaces the original by an atomic move.
 */
package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.input.ReplaceFilter;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;

/**
 * Rewrites STDF files with some of their fields replaced.
 */
public class StdfFixer {
    private static final Logger logger = Logger.getLogger("spry.stdf");

    /**
     * Rewrites the file with the filters' fields replaced; records without a replaced field are copied as they are.
     *
     * @param description what is changed, for the log
     * @param insertWrr whether to add a WRR after the last PRR when the file has none
     * @param keepOriginal whether to keep the old file as file.orig
     * @return false if the file could not be read or written
     */
    public static boolean filterFile(List<ReplaceFilter> filters, File file, String description, boolean insertWrr,
            boolean keepOriginal) {
        List<byte[]> out = new ArrayList<>();
        // One-element arrays let the anonymous class update these locals, which must be
        // effectively final. order ends up as the byte order of the last record read, so rebuilt
        // records match the file.
        ByteOrder[] order = {ByteOrder.LITTLE_ENDIAN};
        DataRecord wrr = new DataRecord(StdfRecordTypes.WRR);
        // Index in out just after the latest PRR; -1 means no PRR was seen, and then no WRR is
        // inserted.
        int[] afterLastPart = {-1};
        boolean[] hasWrr = {false};
        StdfUser copier = new StdfUser() {
            @Override
            public DataRecord processRecord(int position, short recTyp, short recSubTyp, ByteBuffer buf, long byteOffset) {
                order[0] = buf.order();
                // Rebuilds the record as read: a 2-byte body length, the type and subtype bytes,
                // then the body, so a 10-byte body gives 14 bytes. duplicate() copies the body
                // without moving buf's position, which leaves buf intact for DataRecord.read.
                byte[] raw = new byte[buf.remaining() + 4];
                ByteBuffer.wrap(raw).order(buf.order()).putShort((short) buf.remaining()).put((byte) recTyp)
                        .put((byte) recSubTyp).put(buf.duplicate());
                DataRecord r = DataRecord.read(recTyp, recSubTyp, buf);
                boolean changed = false;
                for (ReplaceFilter f : filters) {
                    // A record that DataRecord.read returns as null never reaches the filters and
                    // is copied raw. Every filter runs, even after an earlier one has changed the
                    // record.
                    changed |= r != null && f.apply(r);
                }
                out.add(changed ? r.toBytes(order[0]) : raw);
                // Unread records get type 0, which matches none of the branches below.
                int type = r == null ? 0 : r.getType();
                hasWrr[0] |= type == StdfRecordTypes.WRR;
                if (type == StdfRecordTypes.PRR) {
                    // out.size() after the PRR is added is the index just after it: if the PRR is
                    // the 5th record, this gives 5, and a WRR inserted at 5 lands right after it.
                    afterLastPart[0] = out.size();
                    wrr.set("part_cnt", (long) wrr.getNumber("part_cnt") + 1);
                    // A part counts as good only when part_flg bits 3 and 4 are both clear.
                    if (((int) r.getNumber("part_flg") & 0x18) == 0) {
                        wrr.set("good_cnt", (long) wrr.getNumber("good_cnt") + 1);
                    }
                } else if (type == StdfRecordTypes.WIR) {
                    // These copy the fields of the last WIR seen, replacing the defaults of head 1
                    // and site group 255.
                    wrr.set("head_num", r.get("head_num"));
                    wrr.set("site_grp", r.get("site_grp"));
                    wrr.set("wafer_id", r.get("wafer_id"));
                } else if (type == StdfRecordTypes.MRR) {
                    wrr.set("finish_t", r.get("finish_t"));
                }
                return r;
            }

            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public void finish() {
            }
        };
        // Defaults are set before reading so that the counters in processRecord start from 0.
        wrr.set("head_num", 1);
        wrr.set("site_grp", 255);
        wrr.set("part_cnt", 0L);
        wrr.set("good_cnt", 0L);
        if (!DataFileIterator.readOneFile(new DataFile(file), copier)) {
            return false;
        }
        // The filters are also applied to the new WRR, so its replaced fields match the rest of
        // the file.
        if (insertWrr && !hasWrr[0] && afterLastPart[0] >= 0) {
            filters.forEach(f -> f.apply(wrr));
            out.add(afterLastPart[0], wrr.toBytes(order[0]));
        }
        // The temp file sits in the same folder as the target, so the atomic move stays on one
        // file system.
        File temp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
        try {
            if (keepOriginal) {
                // The copy is made before anything is written; if it fails, the original is
                // untouched.
                Files.copy(file.toPath(), new File(file.getPath() + ".orig").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(temp))) {
                for (byte[] record : out) {
                    os.write(record);
                }
            }
            // If writing or moving fails, the temp file is deleted and the original file is left
            // as it was.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            logger.warning("Cannot rewrite " + file + ": " + e);
            temp.delete();
            return false;
        }
        logger.info("Rewrote " + file + ": " + description);
        return true;
    }
}
