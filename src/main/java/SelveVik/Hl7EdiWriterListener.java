package SelveVik;

/**
 * Adds no members; it is a EdiWriterListener under another name.
 */
public interface Hl7EdiWriterListener extends EdiWriterListener {
}
