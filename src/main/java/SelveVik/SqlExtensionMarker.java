package SelveVik;

/**
 * A marker type that adds no members of its own to X12InterchangeListener.
 */
public interface SqlExtensionMarker extends X12InterchangeListener {
    
}
