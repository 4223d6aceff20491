package SelveVik;

/**
 * Adds no members; it is a ResultSink8 under another name.
 */
public interface RssContext extends ResultSink8 {
}
