package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;

/**
 * Is handed each record of an STDF file in turn by DataFileIterator.
 */
public interface StdfUser {

    /**
     * Called with the file before its first record is handed on.
     */
    default void setDataFile(DataFile df) {
    }

    /**
     * @param position index of the record in the file
     * @param buf the record's fields, in the file's byte order
     * @param byteOffset offset of the record's header in the file
     * @return the record read, or null
     */
    DataRecord processRecord(int position, short recTyp, short recSubTyp, ByteBuffer buf, long byteOffset);

    /**
     * @return true when no more records are wanted
     */
    boolean isFinished();

    /**
     * Called after the last record is handed on.
     */
    void finish();
}
