package spry.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class VersionFile {

    /**
     * @return the trimmed text of the resource, or "Unknown" if it cannot be read
     */
    public static String getVersionFromLoader(ClassLoader loader, String resource) {
        try (InputStream in = loader.getResourceAsStream(resource.startsWith("/") ? resource.substring(1) : resource)) {
            return in == null ? "Unknown" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "Unknown";
        }
    }
}
