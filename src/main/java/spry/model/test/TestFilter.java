package spry.model.test;

/**
 * Chooses the tests whose results a data store keeps.
 */
@FunctionalInterface
public interface TestFilter {
    boolean include(long testNumber, String testName);
}
