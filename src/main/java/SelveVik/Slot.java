/*
 * Holds a fixed index and an active flag that starts false and changes only through setActive.
 */
package SelveVik;

/**
 * Indexed slot with an active flag.
 */
class Slot {
    int index;
    boolean active = false;

    Slot( int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
    public boolean isActive() {
        return active;
    }
    public void setActive(boolean status) {
        active = status;
    }
}
