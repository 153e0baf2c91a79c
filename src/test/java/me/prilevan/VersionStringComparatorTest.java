package me.prilevan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

/**
 * Ordering of maven version strings
 */
class VersionStringComparatorTest {

    /**
     * Each version of the list compares older than every later one, and equal only to itself
     */
    @Test
    void ordersVersionsFromOldestToNewest() {
        // 3.0 comes before 3.0.0-alpha-1 because the extra 0 is a number. Qualifiers order as
        // text: alpha, beta, rc.
        String[] ordered = { "1.9", "1.10", "2.5.23", "3.0", "3.0.0-alpha-1", "3.0.0-beta-1", "3.0.0-rc-1", "3.0.0", "3.0.1", "3.0.9", "3.0.25" };
        Comparator<String> comparator = new VersionStringComparator();
        for( int i = 0; i < ordered.length; i++ ) {
            for( int j = 0; j < ordered.length; j++ ) {
                // signum is used because compare may return any magnitude.
                assertEquals(Integer.compare(i, j), Integer.signum(comparator.compare(ordered[i], ordered[j])), ordered[i] + " vs " + ordered[j]);
            }
        }
    }
}
