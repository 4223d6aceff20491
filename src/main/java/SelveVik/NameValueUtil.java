/*
 * Works on lists that interleave names and values: each even index holds a name and the next index
 * holds its value. merge copies a list and overwrites or appends pairs from a Hashtable. valueOf
 * finds a value by case-insensitive name, with an OTHER: fallback, and toArray extracts just the
 * names. Further helpers pack seven booleans into a byte and convert column descriptors to
 * ResultColumnInfo.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Utility methods for working with a flat name/value list.
 */
public class NameValueUtil {

    /**
     * Shared zero-length result that toArray returns for a null list.
     */
    private static String[] EMPTY = new String[0];

    /**
     * merges the specified items with the list. If the list is null, the
     * items are simply added and returned.
     */
    public static List<String> merge(List<String> list, Hashtable items) {

        // Existing names are searched only when the input list had entries. A null or empty list
        // gets every item appended without lookup.
        boolean mergeList = (list != null && list.size() > 0);

        // copy the list
        List<String> temp = null;
        // Works on a copy, so the caller's list is never changed. A null list together with null
        // or empty items returns null.
        if (list != null) {
            int size = list.size();
            temp = new ArrayList<String>(size);
            for (int i = 0; i < size; i++)
                temp.add(list.get(i));
        }

        // merge
        if (items != null && items.size() > 0) {
            // create list if it doesn't yet exist
            if (list == null)
                temp = new ArrayList<String>(items.size() * 2);

            // Keys and values are cast to String. Hashtable enumeration order is unspecified, so
            // the order of appended pairs is not fixed.
            for (Enumeration keys = items.keys(); keys.hasMoreElements();) {
                String name = (String) keys.nextElement();
                String value = (String) items.get(name);

                // check if the name exists
                int index = (mergeList) ? indexOfName(temp, name, false) : -1;
                // A matching name keeps its existing spelling and only the value slot at index + 1
                // is replaced.
                if (index > -1)
                    temp.set(index + 1, value);
                else {
                    // add at the end
                    temp.add(name);
                    temp.add(value);
                }
            }
        }

        return temp;
    }

    public static String valueOf(List<String> list, String name) {
        if (list == null)
            return null;

        // check name
        int index = indexOfName(list, name, true);
        if (index > -1)
            return list.get(index + 1);
        return null;
    }

    public static List<String> pairsOf(ColumnDescriptor columnInfo2) {
        return columnInfo2 == null ? null : columnInfo2.getExtras();
    }

    public static String[] toArray(List<String> list) {
        String[] keys = null;
        if (list != null) {
            // One name per pair: for example, a list of size 4 gives a two-element array holding
            // the names at indexes 0 and 2.
            keys = new String[list.size() / 2];
            for (int i = 0; i < list.size(); i += 2)
                keys[i / 2] = list.get(i);
        }

        return (keys == null) ? EMPTY : keys;
    }

    public static List<String> toPairs(StringLookup lookup) {
        // Values come from looking up each listed key, so the result has exactly two entries per
        // key.
        String[] names = lookup.listKeys();
        List<String> list = new ArrayList<String>(names.length * 2);

        for (String name : names) {
            list.add(name);
            list.add(lookup.lookup(name));
        }

        return list;
    }

    public static byte packFlags(
        boolean b0, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6) {
        byte result = 0;

        // b2 to b6 map to bits 0 to 4, b0 to 0x20 and b1 to 0x40, and bit 7 is never set; for
        // example, b0 and b2 alone give 0x21.
        if (b2)
            result |= 1;
        if (b3)
            result |= 2;
        if (b4)
            result |= 4;
        if (b5)
            result |= 8;
        if (b6)
            result |= 0x10;
        if (b0)
            result |= 0x20;
        if (b1)
            result |= 0x40;

        return result;
    }

    public static ResultColumnInfo[] toAttributes(ColumnDescriptor[] columnInfo2) {
        // A null array gives an empty array rather than null.
        if (columnInfo2 == null)
            return new ResultColumnInfo[0];

        ResultColumnInfo[] props = new ResultColumnInfo[columnInfo2.length];

        for (int i = 0; i < columnInfo2.length; i++) {
            // Instances already of ResultColumnInfo are reused; others are rebuilt from their base
            // fields.
            if (columnInfo2[i] instanceof ResultColumnInfo)
                props[i] = (ResultColumnInfo) (columnInfo2[i]);
            else
                props[i] = ResultColumnInfo.fromBase(columnInfo2[i].getOrdinal(),
                        columnInfo2[i].getTable(), columnInfo2[i].getTable(),
                        columnInfo2[i].getColumnName(), columnInfo2[i].getColumnName(),
                        columnInfo2[i]);
        }

        return props;
    }

    /**
     * Identifies the index of a name within a list.
     */
    private static int indexOfName(List<String> list, String name, boolean checkOther) {
        if (list == null || name == null)
            return -1;

        int length = list.size();
        // Steps by two so only name slots are compared, ignoring case.
        for (int i = 0; i < length; i += 2) {
            if (name.equalsIgnoreCase(list.get(i)))
                return i;
        }

        // Retries once with "OTHER:" prefixed, unless the name already starts with it; the nested
        // call passes false, so there is no further retry.
        if (checkOther
            && !NameValueUtil.startsWithPrefix(name, "OTHER:"))
            return NameValueUtil.indexOfName(list, "OTHER:" + name, false);

        return -1;
    }

    private static boolean startsWithPrefix(String value, String prefix) {
        if (value == null || prefix == null)
            return false;

        // True only when the value is longer than the prefix, contains a colon and starts with the
        // prefix ignoring case; so "OTHER:" alone is false.
        if (value.length() <= prefix.length())
            return false;

        if (value.indexOf(":") == -1)
            return false;

        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
