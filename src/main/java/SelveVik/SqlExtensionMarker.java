package SelveVik;

/**
 * A marker type that adds no members of its own to ConsoleLogger2.
 */
public interface SqlExtensionMarker extends ConsoleLogger2 {
    
}
