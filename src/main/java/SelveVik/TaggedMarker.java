package SelveVik;

/**
 * Marker interface.
 */
public interface TaggedMarker
{
}
