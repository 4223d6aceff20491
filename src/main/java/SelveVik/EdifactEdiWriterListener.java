package SelveVik;

/**
 * Callback type for local file sessions; adds nothing to EdiWriterListener.
 */
public interface EdifactEdiWriterListener extends EdiWriterListener {
}
