package SelveVik;

/**
 * Marker type that adds nothing to ResultReporter.
 */
public interface LinodeStorageClientListener extends ResultReporter {

}
