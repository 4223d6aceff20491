package SelveVik;

/**
 * The name the metadata cache gives RemotingMessages (the cache module's message texts).
 */
class MetadataCacheMessages extends RemotingMessages {
}
