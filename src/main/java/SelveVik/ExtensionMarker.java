package SelveVik;

/**
 * Marker interface for {@link DataSink} implementations.
 */
public interface ExtensionMarker extends DataSink {

}
