package SelveVik;

/**
 * The name the metadata cache gives RemotingMessages (the cache module's message texts).
 */
class MessageFormat2 extends RemotingMessages {
}
