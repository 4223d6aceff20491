/*
 * The two window frame kinds: ROWS and RANGE.
 */
package SelveVik;

public enum FrameType {

    ROWS,

    RANGE; 
}
