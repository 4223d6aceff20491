package SelveVik;

/**
 * Encoded SEQUENCE made of three parts: the certificate info, the signature algorithm and the signature.
 */
class Pkcs6ExtendedCertificate extends AsnDecoder {

    Pkcs6ExtendedCertificateInfo certificateInfo = new Pkcs6ExtendedCertificateInfo();
    DefaultBase signatureAlgorithm = new DefaultBase();
    AsnBitString signature = new AsnBitString();

    /**
     * Default c'tor.
     */
    public Pkcs6ExtendedCertificate() {
        expectedTag = 0x30;
    }

    /**
     * Serializes the message.
     *
     * @param messageStream the output stream
     * @throws ProviderException if the encoding failed
     */
    @Override
    public void writeTo(BerBuffer messageStream) throws ProviderException {
        BerBuffer fragmentStream = new BerBuffer();  // all the fragments of the message
        certificateInfo.writeTo(fragmentStream);
        signatureAlgorithm.writeTo(fragmentStream);
        signature.writeTo(fragmentStream);

        fragmentStream.setTagNo(expectedTag);   // set as sequence
        messageStream.writeResult(fragmentStream.buildResult());
    }

    /**
     * Decodes the incoming message.
     *
     * @param messageBody the message body
     * @param startFrom   the index to start from
     * @return the index immediately following the decoded parts
     */
    @Override
    protected int decodeContent(byte[] messageBody, int startFrom) {
        startFrom = certificateInfo.decode(messageBody, startFrom);
        if (!certificateInfo.done) return startFrom;

        startFrom = signatureAlgorithm.decode(messageBody, startFrom);
        if (!signatureAlgorithm.done) return startFrom;

        startFrom = signature.decode(messageBody, startFrom);
        if (!signature.done) return startFrom;

        return skipEndOfContents(messageBody, startFrom);
    }

}
