package SelveVik;

/**
 * Base of the hash tables of the match finders: the CRC-32 table spreads the input bytes over the
 * hash slots.
 */
abstract class MatchFinderBase {
    static final int[] MATCH_TABLE = Crc32Checksum.CRC_TABLE;
}
