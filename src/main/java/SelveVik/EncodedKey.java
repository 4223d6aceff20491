/*
 * Pairs a certificate packet with a KeyMaterial whose public key is taken from that packet, either
 * by wrapping an existing holder or by decoding one from raw bytes. getEncoded returns the
 * packet's encoding, or AbstractStore.EMPTY_BYTES once keyPacket is null.
 */
package SelveVik;

class EncodedKey {
    public CertificateHolder keyPacket = null;
    public KeyMaterial keyRing = null;

    public EncodedKey(CertificateHolder keyPacket) {
        this.keyPacket = keyPacket;
        this.keyRing = new KeyMaterial();

        CryptoUtil.setPublicKey(this.keyRing, this.keyPacket.answer.header.extraReader);
    }

    public EncodedKey(byte[] rawKey) {
        this.keyPacket = new CertificateHolder();
        this.keyRing = new KeyMaterial();

        // Decoding has to run before the public key is read from the packet's answer header, which
        // it fills.
        this.keyPacket.decode(rawKey);
        CryptoUtil.setPublicKey(this.keyRing, this.keyPacket.answer.header.extraReader);
    }

    public byte[] getEncoded() {
        return this.keyPacket == null ? AbstractStore.EMPTY_BYTES : this.keyPacket
                .getEncoded();
    }
}
