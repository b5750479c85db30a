package spry.reader.stdf;

import spry.input.DataRecord;

/**
 * Master Results Record: the end of a lot's testing.
 */
public class MRR extends DataRecord {
    public MRR() {
        super(StdfRecordTypes.MRR);
    }
}
