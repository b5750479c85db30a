package spry.input;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Logger;

import spry.reader.stdf.StdfUser;

/**
 * Reads the records of an STDF V4 file and hands each one to a StdfUser.
 */
public class DataFileIterator {
    private static final Logger logger = Logger.getLogger("spry.input");

    /**
     * Hands the records of the file to the user until the file ends or the user is finished, then calls finish.
     * The byte order comes from the FAR, which must be the first record.
     *
     * @return false if the file cannot be read or is not an STDF file
     */
    public static boolean readOneFile(DataFile df, StdfUser user) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(df.getSourceFile()), 1 << 16)) {
            byte[] head = new byte[4];
            if (in.readNBytes(head, 0, 4) < 4 || head[2] != 0 || head[3] != 10 || (head[0] == 0) == (head[1] == 0)) {
                logger.warning(df.getSourceFile() + " is not an STDF file");
                return false;
            }
            ByteOrder order = head[0] == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            ByteBuffer header = ByteBuffer.wrap(head).order(order);
            user.setDataFile(df);
            long offset = 0;
            int position = 0;
            do {
                int length = header.getShort(0) & 0xffff;
                byte[] body = in.readNBytes(length);
                if (body.length < length) {
                    logger.warning(df.getSourceFile() + " ends inside a record at byte " + offset);
                    break;
                }
                user.processRecord(position++, (short) (head[2] & 0xff), (short) (head[3] & 0xff),
                        ByteBuffer.wrap(body).order(order), offset);
                offset += 4 + length;
            } while (!user.isFinished() && in.readNBytes(head, 0, 4) == 4);
            user.finish();
            return true;
        } catch (IOException e) {
            logger.warning(e.toString());
            return false;
        }
    }
}
