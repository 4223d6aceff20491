/*
 * Five constants naming preceding, following and current-row frame bounds.
 */
package SelveVik;

public enum WindowFrameBound {

    UNBOUNDED_PRECEDING,
    UNBOUNDED_FOLLOWING,
    CURRENT_ROW,
    PRECEDING,
    FOLLOWING;

    WindowFrameBound() {
    }
}
