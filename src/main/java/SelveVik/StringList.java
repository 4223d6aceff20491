/*
 * Growable string list on a Vector whose readers tolerate bad input: get returns an empty string
 * for out-of-range or null slots, getInt returns 0 for non-integer text, and removeAt ignores bad
 * indexes. Every int-returning mutator returns 0.
 */
package SelveVik;

import java.util.Vector;

public class StringList {
    private Vector values = new Vector();

    public StringList() {
    }

    public String get(int index) {
        // For example, with two entries get(5) returns an empty string, and a null slot also reads
        // as an empty string.
        return index >= 0 && index < this.values.size() ? (this.values.elementAt(index) == null ? "" : this.values.elementAt(index).toString()) : "";
    }

    public int addInt(int value) {
        this.values.addElement("" + value);
        return 0;
    }

    public int add(String value) {
        this.values.addElement(value);
        return 0;
    }

    public int addPrefix(String value, int length) {
        // Length is capped at the string's length, so "abc" with 5 adds "abc"; a negative length
        // makes substring throw.
        if (length > value.length()) {
            length = value.length();
        }

        this.values.addElement(value.substring(0, length));
        return 0;
    }

    public int setLength(int size) {
        // Growing pads the new slots with null, and shrinking drops the tail entries.
        this.values.setSize(size);
        return 0;
    }

    public int setSize(int size) {
        return setLength(size);
    }

    public int set(int index, String value) {
        // Not range-checked: Vector.setElementAt throws ArrayIndexOutOfBoundsException for an
        // index at or beyond the size.
        this.values.setElementAt(value, index);
        return 0;
    }

    public int size() {
        return this.values.size();
    }

    public int count() {
        return size();
    }

    public void clear() {
        this.values.setSize(0);
    }

    public int getInt(int index) {
        int result = 0;

        try {
            result = Integer.parseInt(this.get(index));
        } catch (Exception ex) {
            result = 0;
        }

        return result;
    }

    public int getLength(int index) {
        return this.get(index).length();
    }

    public int indexOf(String value) {
        // Matches stored entries by equals, so it is not the empty string that get shows for a
        // null slot; returns -1 when absent.
        return this.values.indexOf(value);
    }

    public int removeAt(int index) {
        if (index >= 0 && index < this.values.size()) {
            this.values.removeElementAt(index);
        }

        return 0;
    }

    public int remove(int index) {
        return removeAt(index);
    }

    @Override
    public String toString() {
        StringBuilder resutl = new StringBuilder("[");
        // Joins entries with commas inside brackets, for example [a,b], or [] when empty.
        if (this.values.size() > 0) {
            resutl.append(this.values.elementAt(0).toString());

            for(int i = 1; i < this.values.size(); ++i) {
                resutl.append(",");
                resutl.append(this.values.elementAt(i).toString());
            }
        }

        resutl.append("]");
        return resutl.toString();
    }
}
