/*
 * Holds an item offset range with its data and an owner, plus a separate TextBuffer created empty
 * for each instance.
 */
package SelveVik;

class IndexedRange {

    public int start = -1;

    public int end = -1;

    public TextBuffer rangeData = null;

    public CipherEngine owner = null;

    public TextBuffer buffer = new TextBuffer();

    public IndexedRange(int minimumItemOffset, int maximumItemOffset, TextBuffer data) {
        start = minimumItemOffset;
        end = maximumItemOffset;
        rangeData = data;
    }
}
