package SelveVik;

import java.util.Comparator;

/**
 * Orders strings ignoring case; non-String arguments throw ClassCastException.
 */
public class CaseInsensitiveComparator implements Comparator {
    public CaseInsensitiveComparator() {
    }

    public int compareIgnoreCase(String s1, String s2) {
        return (String.CASE_INSENSITIVE_ORDER.compare(s1, s2));
    }

    /**
     * Compare two strings
     *
     * @param o1 one string
     * @param o2 other string
     * @return negative, zero or positive result
     */
    @Override
    public int compare(Object o1, Object o2) {
        return (compareIgnoreCase((String) o1, (String) o2));
    }
}
