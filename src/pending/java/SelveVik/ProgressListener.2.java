package SelveVik;

/**
 * Marker interface adding nothing to StatusListener6.
 */
public interface ProgressListener extends StatusListener6 {

}
