package SelveVik;

/**
 * Mutable record of one LZ parsing step: a literal, a match, or a repeat-distance match.
 */
final class LzState {
    final CompressionState tree = new CompressionState();
    final int[] repDistances = new int[4];
    int position;
    int nextPosition;
    int endPosition;
    boolean isMatch;
    boolean isRep;
    int matchDistance;
    int matchLength;

    void markInvalid() {
        // 1073741824 is 2^30, a position beyond any real input, which marks the state as unusable.
        this.position = 1073741824;
    }

    void setLiteral(int start, int inPos, int inEnd) {
        this.position = start;
        this.nextPosition = inPos;
        this.endPosition = inEnd;
        this.isMatch = false;
    }

    void setMatch(int start, int tablePos, int inEnd) {
        this.position = start;
        // For a normal match, the next position is one past the table position.
        this.nextPosition = tablePos + 1;
        this.endPosition = inEnd;
        this.isMatch = true;
        this.isRep = false;
    }

    void setRepMatch(int start, int distance, int len, int inPos, int inEnd) {
        this.position = start;
        // A repeat match resumes at inPos + distance + 1. For example, inPos 10 and distance 3
        // give 14.
        this.nextPosition = distance + inPos + 1;
        this.endPosition = inEnd;
        this.isMatch = true;
        this.isRep = true;
        this.matchDistance = distance;
        this.matchLength = len;
    }
}
