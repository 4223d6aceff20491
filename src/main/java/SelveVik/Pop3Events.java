package SelveVik;

/**
 * Marker interface for POP3 events; it adds nothing to ResultSink8.
 */
public interface Pop3Events extends ResultSink8 {}
