package SelveVik;

/**
 * Marker interface for POP3 events; it adds nothing to EdiWriterListener.
 */
public interface Pop3Events extends EdiWriterListener {}
