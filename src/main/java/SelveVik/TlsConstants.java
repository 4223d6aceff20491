package SelveVik;

/**
 * TLS protocol constants (RFC 5246, RFC 8446, and SSL 3.0 for the finished labels) shared by the
 * TLS and QUIC code.
 */
final class TlsConstants {

    /** Protocol version numbers, major * 256 + minor. */
    static final int TLS13 = 772;

    /** TLS 1.3 cipher suite ids (RFC 8446, B.4). */
    static final int TLS_AES_128_GCM_SHA256 = 0x1301;
    static final int TLS_AES_256_GCM_SHA384 = 0x1302;
    static final int TLS_CHACHA20_POLY1305_SHA256 = 0x1303;

    /** HKDF-Expand-Label prefix (RFC 8446, 7.1). */
    static final byte[] TLS13_LABEL_PREFIX = StringUtil.toBytes("tls13 ");

    /** Context strings of the TLS 1.3 CertificateVerify signature (RFC 8446, 4.4.3). */
    static final byte[] CLIENT_CERTIFICATE_VERIFY_CONTEXT = StringUtil.toBytes("TLS 1.3, client CertificateVerify");
    static final byte[] SERVER_CERTIFICATE_VERIFY_CONTEXT = StringUtil.toBytes("TLS 1.3, server CertificateVerify");

    /** Finished labels of the TLS PRF (RFC 5246, 7.4.9). */
    static final byte[] CLIENT_FINISHED_LABEL = StringUtil.toBytes("client finished");
    static final byte[] SERVER_FINISHED_LABEL = StringUtil.toBytes("server finished");

    /** SSL 3.0 Finished sender codes: "CLNT" and "SRVR". */
    static final byte[] CLIENT_ROLE_LABEL = new byte[]{0x43, 0x4C, 0x4E, 0x54};
    static final byte[] SERVER_ROLE_LABEL = new byte[]{0x53, 0x52, 0x56, 0x52};

    /** A pinned fingerprint of "*" accepts any certificate. */
    static final byte[] WILDCARD = StringUtil.toBytes("*");

    private TlsConstants() {
    }

    static byte[] concatBytes(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** The name of a TLS alert description (RFC 8446, 6). */
    static String alertName(int alert) {
        switch (alert) {
            case 0: return "close_notify";
            case 10: return "unexpected_message";
            case 20: return "bad_record_mac";
            case 21: return "decryption_failed";
            case 22: return "record_overflow";
            case 30: return "decompression_failure";
            case 40: return "handshake_failure";
            case 41: return "no_certificate";
            case 42: return "bad_certificate";
            case 43: return "unsupported_certificate";
            case 44: return "certificate_revoked";
            case 45: return "certificate_expired";
            case 46: return "certificate_unknown";
            case 47: return "illegal_parameter";
            case 48: return "unknown_ca";
            case 49: return "access_denied";
            case 50: return "decode_error";
            case 51: return "decrypt_error";
            case 60: return "export_restriction";
            case 70: return "protocol_version";
            case 71: return "insufficient_security";
            case 80: return "internal_error";
            case 86: return "inappropriate_fallback";
            case 90: return "user_canceled";
            case 100: return "no_renegotiation";
            case 109: return "missing_extension";
            case 110: return "unsupported_extension";
            case 111: return "certificate_unobtainable";
            case 112: return "unrecognized_name";
            case 113: return "bad_certificate_status_response";
            case 114: return "bad_certificate_hash_value";
            case 115: return "unknown_psk_identity";
            case 116: return "certificate_required";
            case 120: return "no_application_protocol";
            default: return "unknown alert " + alert;
        }
    }
}
