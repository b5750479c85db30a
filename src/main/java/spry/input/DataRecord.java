/*
 * Holds one STDF record as a type id plus an array of values sized from StdfRecordTypes, and
 * converts it to and from bytes by walking the field type strings in order. A type of the form
 * "T*field" is an array of T whose length is the value of an earlier field, so fields must be read
 * in their listed order. Reading stops quietly at the first buffer underflow, while writing fills
 * in the four-byte header only after the body is written.
 */
package spry.input;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfRecordTypes;

/**
 * One STDF record: its type and the values of its fields, read and written as StdfRecordTypes describes.
 * U1, U2, B1, I1, I2 and I4 are Integer, U4 Long, R4 Float, R8 Double, C1 and Cn String, Bn and Dn byte[];
 * array fields are Object[], and each Vn value is an Object[] {type code, value}.
 * Fields missing from the end of a short record are null.
 */
public class DataRecord {
    /**
     * Indexed by the code byte in front of each Vn value; a null entry, or a code past the end of
     * the table, means no value bytes follow.
     */
    private static final String[] GENERIC_TYPES = {null, "U1", "U2", "U4", "I1", "I2", "I4", "R4", "R8", null, "Cn", "Bn", "Dn", "N1"};
    private final int type;
    private final Object[] values;

    public DataRecord(int type) {
        this.type = type;
        // Every value is null until it is read or set.
        this.values = new Object[StdfRecordTypes.getFieldNames(type).length];
    }

    /**
     * @return the record read from buf, or null if the type is not an STDF V4 record
     */
    public static DataRecord read(short recTyp, short recSub, ByteBuffer buf) {
        int id = StdfRecordTypes.getId(recTyp, recSub);
        // An id of 0 means the type and subtype pair is not known, and no bytes are consumed.
        if (id == 0) {
            return null;
        }
        DataRecord r = id == StdfRecordTypes.MIR ? new MIR() : id == StdfRecordTypes.MRR ? new MRR() : new DataRecord(id);
        r.readRecord(buf);
        return r;
    }

    public void readRecord(ByteBuffer buf) {
        String[] types = StdfRecordTypes.getFieldTypes(type);
        try {
            for (int i = 0; i < types.length; i++) {
                String t = types[i];
                int star = t.indexOf('*');
                if (star < 0) {
                    values[i] = readValue(t, buf);
                } else {
                    // The count comes from a field already read earlier in this loop; if it is
                    // missing, the array is empty. For a type "U2*n" with n = 3, three U2 values
                    // are read.
                    Object count = get(t.substring(star + 1));
                    int n = count == null ? 0 : ((Number) count).intValue();
                    values[i] = readArray(t.substring(0, star), n, buf);
                }
            }
        } catch (BufferUnderflowException e) {
            // a short record: the remaining fields stay null
        }
    }

    private static Object[] readArray(String t, int n, ByteBuffer buf) {
        Object[] array = new Object[n];
        if (t.equals("N1")) {
            // Two N1 values share each byte, low nibble first: for n = 3 and bytes 0x21, 0x05, the
            // result is [1, 2, 5], and the high nibble of the last byte is dropped.
            for (int k = 0; k < n; k += 2) {
                int b = buf.get() & 0xff;
                array[k] = b & 0x0f;
                if (k + 1 < n) {
                    array[k + 1] = b >> 4;
                }
            }
        } else if (t.equals("Vn")) {
            for (int k = 0; k < n; k++) {
                int code = buf.get() & 0xff;
                String vt = code < GENERIC_TYPES.length ? GENERIC_TYPES[code] : null;
                // An N1 inside Vn takes one whole byte and keeps its low nibble; for an unknown
                // code the value is null and no bytes are read.
                array[k] = new Object[] {code, vt == null ? null : vt.equals("N1") ? buf.get() & 0x0f : readValue(vt, buf)};
            }
        } else {
            for (int k = 0; k < n; k++) {
                array[k] = readValue(t, buf);
            }
        }
        return array;
    }

    private static Object readValue(String t, ByteBuffer buf) {
        switch (t) {
            case "U1":
            case "B1":
                return buf.get() & 0xff;
            case "U2":
                return buf.getShort() & 0xffff;
            case "U4":
                // The unsigned types are masked; U4 is widened to long, so the bytes FF FF FF FF
                // give 4294967295 and not -1.
                return buf.getInt() & 0xffffffffL;
            case "I1":
                return (int) buf.get();
            case "I2":
                return (int) buf.getShort();
            case "I4":
                return buf.getInt();
            case "R4":
                return buf.getFloat();
            case "R8":
                return buf.getDouble();
            case "C1":
                return String.valueOf((char) (buf.get() & 0xff));
            case "Cn":
                // A single length byte comes first, so a string holds at most 255 bytes;
                // ISO-8859-1 maps each byte to exactly one char.
                return new String(bytes(buf, buf.get() & 0xff), StandardCharsets.ISO_8859_1);
            case "Bn":
                return bytes(buf, buf.get() & 0xff);
            case "Dn":
                // The length is a count of bits, rounded up to whole bytes: 9 bits gives (9 + 7) /
                // 8 = 2 bytes.
                return bytes(buf, ((buf.getShort() & 0xffff) + 7) / 8);
            default:
                throw new IllegalArgumentException("Unknown STDF type " + t);
        }
    }

    private static byte[] bytes(ByteBuffer buf, int n) {
        byte[] b = new byte[n];
        buf.get(b);
        return b;
    }

    /**
     * @return the whole record, header included, in the given byte order; null fields are written as 0 or empty
     */
    public byte[] toBytes(ByteOrder order) {
        // Room for the largest body a two-byte length allows, plus the header; the body starts
        // after the four header bytes.
        ByteBuffer buf = ByteBuffer.allocate(65535 + 4).order(order);
        buf.position(4);
        String[] types = StdfRecordTypes.getFieldTypes(type);
        for (int i = 0; i < types.length; i++) {
            String t = types[i];
            int star = t.indexOf('*');
            if (star < 0) {
                writeValue(t, values[i], buf);
            } else {
                // A null array field is written as an empty array, adding no bytes.
                writeArray(t.substring(0, star), values[i] == null ? new Object[0] : (Object[]) values[i], buf);
            }
        }
        int length = buf.position() - 4;
        // Absolute puts fill the header without moving the position, and the copy keeps only the
        // bytes written.
        buf.putShort(0, (short) length).put(2, (byte) StdfRecordTypes.getType(type)).put(3, (byte) StdfRecordTypes.getSubType(type));
        return Arrays.copyOf(buf.array(), length + 4);
    }

    private static void writeArray(String t, Object[] array, ByteBuffer buf) {
        if (t.equals("N1")) {
            for (int k = 0; k < array.length; k += 2) {
                // Element k goes into the low nibble and element k + 1 into the high nibble; with
                // an odd count the last high nibble is 0, so [1, 2, 3] gives 0x21, 0x03.
                int high = k + 1 < array.length ? ((Number) array[k + 1]).intValue() : 0;
                buf.put((byte) ((high << 4) | (((Number) array[k]).intValue() & 0x0f)));
            }
            return;
        }
        for (Object element : array) {
            if (t.equals("Vn")) {
                Object[] pair = (Object[]) element;
                int code = ((Number) pair[0]).intValue();
                buf.put((byte) code);
                String vt = code < GENERIC_TYPES.length ? GENERIC_TYPES[code] : null;
                if (vt != null) {
                    // An N1 value is written as one whole byte, matching the single byte the
                    // reader consumes.
                    writeValue(vt.equals("N1") ? "U1" : vt, pair[1], buf);
                }
            } else {
                writeValue(t, element, buf);
            }
        }
    }

    private static void writeValue(String t, Object v, ByteBuffer buf) {
        // A value that is not a Number, null included, is written as 0 by every numeric case.
        Number n = v instanceof Number ? (Number) v : 0;
        switch (t) {
            case "U1":
            case "B1":
            case "I1":
                buf.put(n.byteValue());
                break;
            case "U2":
            case "I2":
                buf.putShort(n.shortValue());
                break;
            case "U4":
            case "I4":
                buf.putInt(n.intValue());
                break;
            case "R4":
                buf.putFloat(n.floatValue());
                break;
            case "R8":
                buf.putDouble(n.doubleValue());
                break;
            case "C1":
                buf.put((byte) (v == null || v.toString().isEmpty() ? ' ' : v.toString().charAt(0)));
                break;
            case "Cn":
            case "Bn": {
                byte[] b = v == null ? new byte[0] : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.ISO_8859_1);
                // Longer values are cut to 255 bytes, because the length must fit in the single
                // length byte.
                int len = Math.min(b.length, 255);
                buf.put((byte) len).put(b, 0, len);
                break;
            }
            case "Dn": {
                byte[] b = v == null ? new byte[0] : (byte[]) v;
                // The bit count written is the byte count times 8, so a field read as 9 bits is
                // written back as 16.
                buf.putShort((short) (b.length * 8)).put(b);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown STDF type " + t);
        }
    }

    private int index(String field) {
        // Gives -1 when the record type has no field of that name.
        return Arrays.asList(StdfRecordTypes.getFieldNames(type)).indexOf(field);
    }

    /**
     * @return the value of the field, or null if the record lacks it
     */
    public Object get(String field) {
        int i = index(field);
        return i < 0 ? null : values[i];
    }

    /**
     * @return the field as a string, "" if missing
     */
    public String getString(String field) {
        Object v = get(field);
        return v == null ? "" : v.toString().trim();
    }

    /**
     * @return the numeric field as a double, NaN if missing
     */
    public double getNumber(String field) {
        Object v = get(field);
        // Any value that is not a Number, whether null, text or an array, gives NaN.
        return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
    }

    /**
     * Sets a field; a text value for a numeric field is parsed.
     */
    public void set(String field, Object value) {
        int i = index(field);
        if (i < 0) {
            throw new IllegalArgumentException(getName() + " has no field " + field);
        }
        String t = StdfRecordTypes.getFieldTypes(type)[i];
        // Text for a field whose type does not start with C is parsed: types starting with R give
        // a Double, all others a Long, so "12" becomes 12L.
        if (value instanceof String && !t.startsWith("C")) {
            String s = ((String) value).trim();
            value = t.startsWith("R") ? (Object) Double.valueOf(s) : (Object) Long.valueOf(s);
        }
        values[i] = value;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return StdfRecordTypes.getName(type);
    }

    public String[] getFieldNames() {
        return StdfRecordTypes.getFieldNames(type);
    }

    public Object[] getValues() {
        // The live array is returned, not a copy, so changes made through it change this record.
        return values;
    }
}
