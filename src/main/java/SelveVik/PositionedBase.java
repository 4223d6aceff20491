package SelveVik;

/**
 * Holds a position that stays -1 until setPosition is called.
 */
abstract class PositionedBase {
    protected int position = -1;

    PositionedBase() {
    }

    public void setPosition(int i) {
        this.position = i;
    }
}
