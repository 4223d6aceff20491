package SelveVik;

/**
 * The name the metadata cache gives MessageFormatter3 (the cache module's message texts).
 */
class MessageFormat2 extends MessageFormatter3 {
}
