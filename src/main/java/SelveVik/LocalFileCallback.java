package SelveVik;

/**
 * Callback type for local file sessions; adds nothing to ResultSink8.
 */
public interface LocalFileCallback extends ResultSink8 {
}
