/*
 * A list of SqlParameter slots that may hold nulls; resize pads or trims it to an exact length and
 * clone copies it deeply.
 */
package SelveVik;

import java.util.Iterator;

public final class SqlParameterList extends CloneableList<SqlParameter> {
    public static SqlParameterList EMPTY = new SqlParameterList();

    public SqlParameterList() {
    }

    public SqlParameterList(int capacity) {
        super(capacity);
    }

    public void resize(int targetSize) {
        int currentSize = size();
        if (currentSize == targetSize) {
            return;
        }
        if (currentSize < targetSize) {
            for (int i = currentSize; i < targetSize; i++) {
                add(null);
            }
        } else {
            // Removes from the end so no remaining index shifts; going from 5 to 2 removes indexes
            // 4, 3 and 2.
            for (int i2 = currentSize; i2 > targetSize; i2--) {
                remove(i2 - 1);
            }
        }
    }

    @Override
    public Object clone() {
        SqlParameterList ret = new SqlParameterList(size());
        Iterator<SqlParameter> it = iterator();
        while (it.hasNext()) {
            SqlParameter p = it.next();
            // Each parameter is cloned and null slots stay null, so the copy keeps the original's
            // length and positions.
            ret.add(p == null ? null : (SqlParameter) p.clone());
        }
        return ret;
    }
}
