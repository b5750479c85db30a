/*
 * Holds a test program's name and revision, which can be packed into one tab-separated string and
 * unpacked again; the id stays null until setId is called.
 */
package spry.model;

/**
 * A test program: its name and revision, and its id once stored.
 */
public class Program {
    private static final String SEPARATOR = "\t";
    private Long id;
    private final String name;
    private final String revision;

    public Program(String name, String revision) {
        this.name = name;
        this.revision = revision;
    }

    public static String concatenateValues(String name, String revision) {
        // A null revision becomes "", e.g. ("P", null) gives "P\t" and ("P", "1") gives "P\t1".
        return name + SEPARATOR + (revision == null ? "" : revision);
    }

    public static Program makeFromConcatenatedValues(String spec) {
        // Splits at the first tab only, e.g. "P\tA\tB" gives name P and revision "A\tB"; a spec
        // with no tab is all name with revision "".
        int sep = spec.indexOf(SEPARATOR);
        return sep < 0 ? new Program(spec, "") : new Program(spec.substring(0, sep), spec.substring(sep + 1));
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return name + " " + revision;
    }
}
