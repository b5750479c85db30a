package spry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Test data: STDF files written by ../shared/tools/mkstdf.py, and waiting for background work.
 */
public class TestStdf {

    /**
     * Writes an STDF file of the lot, sublot and part count.
     *
     * @return what the tool expects of it: lot, sublot, parts, good, yield, and per test n, mean, min, max, fails
     */
    public static JsonObject make(File out, String lot, String sublot, int parts) throws Exception {
        return make(out, lot, sublot, parts, "PROG_A");
    }

    /**
     * Writes an STDF file of the lot, sublot, part count and test program.
     */
    public static JsonObject make(File out, String lot, String sublot, int parts, String program) throws Exception {
        out.getParentFile().mkdirs();
        Process p = new ProcessBuilder("python3", "../shared/tools/mkstdf.py", out.getPath(), lot, sublot,
                String.valueOf(parts), "1", program).redirectErrorStream(true).start();
        String printed = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), printed);
        return JsonParser.parseString(printed).getAsJsonObject();
    }

    /**
     * Waits up to the given seconds for the condition, and fails if it does not come true.
     */
    public static void waitFor(BooleanSupplier condition, int seconds, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(200);
        }
    }
}
