package SelveVik;

/**
 * Encoded SEQUENCE made of three parts: a header section, the questions and the answers.
 */
class Pkcs6ExtendedCertificate extends AsnDecoder {

    Pkcs6ExtendedCertificateInfo headerSection = new Pkcs6ExtendedCertificateInfo();
    DefaultBase questions = new DefaultBase();
    AsnBitString answers = new AsnBitString();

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
        headerSection.writeTo(fragmentStream);
        questions.writeTo(fragmentStream);
        answers.writeTo(fragmentStream);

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
        startFrom = headerSection.decode(messageBody, startFrom);
        if (!headerSection.done) return startFrom;

        startFrom = questions.decode(messageBody, startFrom);
        if (!questions.done) return startFrom;

        startFrom = answers.decode(messageBody, startFrom);
        if (!answers.done) return startFrom;

        return skipEndOfContents(messageBody, startFrom);
    }

}
