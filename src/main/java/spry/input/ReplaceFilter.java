package spry.input;

/**
 * Replaces the value of one field in every record of one type, e.g. MIR lot_id.
 */
public class ReplaceFilter {
    private final String record;
    private final String field;
    private final String value;

    public ReplaceFilter(String record, String field, String value) {
        this.record = record;
        this.field = field;
        this.value = value;
    }

    /**
     * @return true if the record is of this filter's type, and then its field is replaced
     */
    public boolean apply(DataRecord r) {
        if (!r.getName().equalsIgnoreCase(record)) {
            return false;
        }
        r.set(field, value);
        return true;
    }

    @Override
    public String toString() {
        return record + "." + field + "=" + value;
    }
}
