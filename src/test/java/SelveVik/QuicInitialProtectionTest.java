package SelveVik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** QUIC v1 Initial packet protection and the Retry integrity tag, against RFC 9001 Appendix A. */
class QuicInitialProtectionTest {

    private static final byte[] CLIENT_DCID = StringUtil.fromHex("8394c8f03e515708");

    private static TlsEngineSession session() {
        QuicConnection connection = new QuicConnection(new Object(), new Object());
        connection.getTls().updateSecret(CLIENT_DCID);
        return connection.getTls();
    }

    @Test
    void serverInitialIsUnprotected() {
        // A.3: the server's Initial, carrying an ACK and the ServerHello in a CRYPTO frame.
        byte[] packet = StringUtil.fromHex("cf000000010008f067a5502a4262b5004075c0d95a482cd0991cd25b0aac406a"
                + "5816b6394100f37a1c69797554780bb38cc5a99f5ede4cf73c3ec2493a1839b3dbcba3f6ea46c5b7684df3548e"
                + "7ddeb9c3bf9c73cc3f3bded74b562bfb19fb84022f8ef4cdd93795d77d06edbb7aaf2f58891850abbdca3d2039"
                + "8c276456cbc42158407dd074ee");
        QuicPacket parsed = QuicPacket.parse(new VarIntBuffer(packet), session());

        assertTrue(parsed instanceof InitialPacket);
        assertEquals(1, parsed.getPacketNumber());
        assertEquals(2, parsed.getFrameCount());
        assertTrue(parsed.getFrames().get(0) instanceof AckFrame);
        CryptoFrame crypto = (CryptoFrame) parsed.getFrames().get(1);
        assertEquals(0, crypto.offset);
        assertArrayEquals(StringUtil.fromHex("020000560303eefce7f7b37ba1d1632e96677825ddf73988cfc79825df566dc543"
                + "0b9a045a1200130100002e00330024001d00209d3c940d89690b84d08a60993c144eca684d1081287c834d5311"
                + "bcf32bb9da1a002b00020304"), crypto.data);
    }

    @Test
    void retryIntegrityTag() {
        // A.4: the Retry packet without its tag, and the tag the server appended.
        byte[] retry = StringUtil.fromHex("ff000000010008f067a5502a4262b5746f6b656e");
        assertArrayEquals(StringUtil.fromHex("04a265ba2eff4d829058fb3f0f2496ba"),
                session().deriveTrafficSecret(CLIENT_DCID, retry));
    }

    @Test
    void versionInformationSurvivesEncodeAndDecode() {
        // RFC 9368: the chosen and the other versions are 4 bytes each, as the declared length says.
        QuicTransportParameters local = new QuicTransportParameters();
        local.chosenVersion = 1;
        local.otherVersions = new long[] {1, 0x6B3343CF};
        QuicTransportParameters peer = new QuicTransportParameters();
        peer.decode(local.encode());
        assertEquals(1, peer.chosenVersion);
        assertArrayEquals(local.otherVersions, peer.otherVersions);
        assertEquals(local.activeConnectionIdLimit, peer.activeConnectionIdLimit);
    }
}
