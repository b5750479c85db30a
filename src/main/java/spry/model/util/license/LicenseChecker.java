/*
 * STAND-IN for the licence server. It refuses every serial number, so the program's licence check
 * stays in force: a real start shows the licence dialog, and the scan mains exit with status 2.
 */
package spry.model.util.license;

import java.math.BigInteger;
import java.util.Date;
import java.util.Set;
import java.util.prefs.Preferences;

public class LicenseChecker {

    /**
     * @return false: the licence server that would accept a serial number is not part of this program
     */
    public static boolean VerifyValidSerialNumber(BigInteger serial, Set<Long> keys, Set<BigInteger> blackList, long apiKey) {
        return false;
    }

    /**
     * @return the serial number stored for the application in the user preferences, or null
     */
    public static BigInteger findSerialNumber(String appName) {
        String stored = Preferences.userNodeForPackage(LicenseChecker.class).get(appName + ".serial", null);
        try {
            return stored == null ? null : new BigInteger(stored.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return null: no temporary licence is known
     */
    public static Date getExpiration(BigInteger serial) {
        return null;
    }
}
