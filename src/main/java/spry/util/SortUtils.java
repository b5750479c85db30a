package spry.util;

import java.util.Arrays;
import java.util.Comparator;

public class SortUtils {

    /**
     * @return a comparator of String[] cells that compares element by element, ignoring case, nulls last
     */
    public static Comparator<String[]> getStringArraySorter() {
        Comparator<String> element = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
        return Comparator.nullsLast((a, b) -> Arrays.compare(a, b, element));
    }
}
