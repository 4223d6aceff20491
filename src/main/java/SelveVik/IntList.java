package SelveVik;

/**
 * simple extension of ValueList to include some functions for integers
 */
class IntList extends ValueList {
    public int getInt(int index) {
        // Throws ClassCastException if the stored item is not an Integer, and NullPointerException
        // if it is null.
        return (Integer) items.get(index);
    }

    /**
     * Linear scan, so the cost grows with list size.
     */
    public boolean containsInt(int val) {
        for (int i = 0; i < size(); i++)
            if (getInt(i) == val)
                return true;
        return false;
    } // containsInt

    public int get(int index) { return getInt(index); }
}
