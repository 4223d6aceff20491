package SelveVik;

/**
 * TLS protocol version numbers (major << 8 | minor): 0x0300 SSL 3.0, 0x0301 to 0x0303 TLS 1.0 to
 * 1.2, 0x0304 TLS 1.3 (RFC 8446).
 */
class ProtocolVersion {
    static final short TLS13 = 0x0304;

    static boolean isTls13(short version) {
        return version == TLS13;
    }
}
