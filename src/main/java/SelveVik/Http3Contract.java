package SelveVik;

/**
 * Marker type that adds nothing to ResultReporter.
 */
public interface Http3Contract extends ResultReporter {

}
