/*
 * Null-tolerant string helpers in which null orders before every non-null string and equals only
 * another null.
 */
package SelveVik;

public class StringUtils {
    public static boolean equalsIgnoreCase(String first, String second) {
        return compareIgnoreCase(first, second) == 0;
    }

    /**
     * Non-null pairs use String.CASE_INSENSITIVE_ORDER, so "abc" and "ABC" give 0. (null, "a")
     * gives -1 and ("a", null) gives 1.
     */
    public static int compareIgnoreCase(String first, String second) {
        if (first == null) {
            return second == null ? 0 : -1;
        } else {
            return second == null ? 1 : String.CASE_INSENSITIVE_ORDER.compare(first, second);
        }
    }

    public static int compareCaseSensitive(String first, String second) {
        if (first == null) {
            return second == null ? 0 : -1;
        } else {
            return second == null ? 1 : first.compareTo(second);
        }
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * True only when the node has neither a nested query nor a parent.
     */
    public static boolean isPlain(TableSource node) {
        return !node.hasNestedQuery() && !node.hasParent();
    }

    public static boolean contains(String[] values, String value) {
        return containsOrExact(values, value, true);
    }

    /**
     * A null array or null value gives false. A null candidate never matches in either mode, since
     * the value is non-null by then; contains uses the case-insensitive mode.
     */
    public static boolean containsOrExact(String[] values, String value, boolean ignoreCase) {
        if (values != null && value != null) {
            for(int index = 0; index < values.length; ++index) {
                String candidate = values[index];
                boolean matches = false;
                if (ignoreCase) {
                    matches = equalsIgnoreCase(candidate, value);
                } else {
                    matches = candidate != null && candidate.equals(value);
                }

                if (matches) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }
}
