/*
 * Pairs an integer position with a string label.
 */
package SelveVik;

class IndexedLabel {

    public int index;

    public String label;

    IndexedLabel(int n, String label) {
        this.index = n;
        this.label = label;
    }
}
