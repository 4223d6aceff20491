package SelveVik;

/**
 * The LZMA state machine on a plain int (the twelve states of the LZMA specification): the states
 * below 7 follow a literal. CompressionState is the same machine as an object.
 */
final class StateTable {

    private StateTable() {
    }

    static int initialState() {
        return 0;
    }

    /** True in the states that follow a literal (below 7), where a literal is coded plainly. */
    static boolean isMatchedState(int state) {
        return state < 7;
    }

    static int updateLiteral(int state) {
        if (state < 4) {
            return 0;
        }
        return (state < 10) ? state - 3 : state - 6;
    }

    static int updateMatch(int state) {
        return (state < 7) ? 7 : 10;
    }

    static int updateRep(int state) {
        return (state < 7) ? 8 : 11;
    }

    static int updateShortRep(int state) {
        return (state < 7) ? 9 : 11;
    }

    /** The distance slot coder to use for a match of len bytes (len 2 to 5 and more give 0 to 3). */
    static int lenToPosState(int len) {
        len -= 2;
        return (len < 4) ? len : 3;
    }
}
