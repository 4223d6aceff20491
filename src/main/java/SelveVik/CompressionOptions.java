package SelveVik;

/**
 * Adds no members of its own.
 */
public interface CompressionOptions extends EdiWriterListener {



}
