/*
 * Marks a ByteWriter as a row source without adding any methods.
 */
package SelveVik;

interface RowSource
        extends ByteWriter {
}
