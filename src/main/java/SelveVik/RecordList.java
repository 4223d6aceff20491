/*
 * Holds a public count, starting at zero, and an empty string array.
 */
package SelveVik;

class RecordList {

    public int count = 0;
    public String[] values = new String[0];

}
