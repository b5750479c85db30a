package spry.reader.stdf;

import spry.input.DataRecord;

/**
 * Master Information Record: the lot, program and tester of a file.
 */
public class MIR extends DataRecord {
    public MIR() {
        super(StdfRecordTypes.MIR);
    }
}
