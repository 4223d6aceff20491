package SelveVik;

/**
 * A listener told when a table's metadata changes (handle) and when a batch of changes starts
 * and stops; the metadata providers and the connection's composite listener are ones.
 */
public interface MetadataChangeListener extends LifecycleListener {
}
