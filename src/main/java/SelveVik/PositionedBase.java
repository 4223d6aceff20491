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

    // The name the mail clients use: the encoding of what is built (1 Base64 on one line).
    public void setMechanism(int i) {
        setPosition(i);
    }
}
