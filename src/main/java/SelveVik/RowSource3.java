package SelveVik;

/**
 * Marker interface adding nothing to ResultSink3.
 */
public interface RowSource3 extends ResultSink3 {
}
