package SelveVik;

/** QUIC version numbers as they stand in long headers. */
final class Quic {

    /** QUIC version 2 (RFC 9369). */
    static final long VERSION_2 = 0x6B3343CFL;

    private Quic() {
    }
}
