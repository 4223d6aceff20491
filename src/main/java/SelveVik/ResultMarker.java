package SelveVik;

/**
 * The events the 7z archive component sends to its owner.
 */
public interface ResultMarker extends DataSink
{
}
