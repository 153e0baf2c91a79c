package me.prilevan;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders maven version strings from the oldest to the newest
 */
public class VersionStringComparator implements Comparator<String> {

    /**
     * Compare versions part by part (parts split at '.' and '-'): numbers as numbers, qualifiers as text,
     * a qualifier is older than a number or than the end of the version
     * @param a first version
     * @param b second version
     * @return negative if a is older than b, positive if newer, 0 only if both are equal
     */
    @Override
    public int compare(String a, String b) {
        String [] partsA = a.split("[.-]");
        String [] partsB = b.split("[.-]");
        for( int i = 0; i < Math.max(partsA.length, partsB.length); i++ ) {
            // Digit parts compare as BigInteger, so parts of any length compare by value.
            int result;
            // Past the end of one version, an extra number makes the other one newer (3.0.1 after
            // 3.0) and an extra qualifier makes it older (3.0.0-rc-1 before 3.0.0).
            if( i >= partsA.length )
                result = isNumber(partsB[i]) ? -1 : 1;
            else if( i >= partsB.length )
                result = isNumber(partsA[i]) ? 1 : -1;
            else if( isNumber(partsA[i]) && isNumber(partsB[i]) )
                result = new BigInteger(partsA[i]).compareTo(new BigInteger(partsB[i]));
            else if( isNumber(partsA[i]) || isNumber(partsB[i]) )
                result = isNumber(partsA[i]) ? 1 : -1;
            else
                result = partsA[i].compareTo(partsB[i]);
            if( result != 0 )
                return result;
        }
        // All parts can match while the text differs (1.01 and 1.1, 1.0 and 1-0); text order then
        // keeps 0 for equal strings only.
        return a.compareTo(b);
    }

    /**
     * Check if a version part is a number
     * @param part version part
     * @return true if made of digits only
     */
    private static boolean isNumber(String part) {
        return part.matches("\\d+");
    }
}
