package SelveVik;

/**
 * The text area at the bottom of the PPMd heap, which keeps the decoded symbols that new contexts
 * point into; cursor is where the next symbol goes.
 */
class LzInputSource {

    public CharCursor cursor;
}
