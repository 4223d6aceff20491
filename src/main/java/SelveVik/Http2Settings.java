package SelveVik;

/**
 * The HTTP/2 SETTINGS parameters of one side of a connection (RFC 9113 section 6.5.2): identifier
 * to value. An identifier that is absent has its initial value.
 */
class Http2Settings extends java.util.Hashtable<Integer, Integer> {
}
