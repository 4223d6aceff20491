/*
 * Holds one integer state that stays within 0 to 11 through the shift and decay methods, starting
 * at 0; values below 7 count as literal states.
 */
package SelveVik;

final class CompressionState {
    private int state;

    void reset() {
        this.state = 0;
    }

    int getState() {
        return this.state;
    }

    void copyFrom(CompressionState other) {
        this.state = other.state;
    }

    /**
     * Steps the state down: 0 to 3 become 0, 4 to 9 lose 3 (8 becomes 5), and 10 or 11 lose 6 (10
     * becomes 4).
     */
    void decayAfterMatch() {
        if (this.state <= 3) {
            this.state = 0;
        } else if (this.state <= 9) {
            this.state -= 3;
        } else
            this.state -= 6;
    }

    /**
     * The three shifts send a literal state (below 7) to 7, 8 or 9 and any other state to 10 or
     * 11; shiftToRepeat and shiftToMatchB share 11 as their upper target.
     */
    void shiftToMatchA() {
        this.state = (this.state < 7 ? 7 : 10);
    }

    void shiftToMatchB() {
        this.state = (this.state < 7 ? 8 : 11);
    }

    void shiftToRepeat() {
        this.state = (this.state < 7 ? 9 : 11);
    }

    boolean isLiteralState() {
        return this.state < 7;
    }
}
