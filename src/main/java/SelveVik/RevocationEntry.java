package SelveVik;

/**
 * Class for storing the contents of a revocation entry.
 */

class RevocationEntry extends BaseObject implements Cloneable
{
    /**
     * The certificate that the revocation rule refers to.
     */
    private PublicKeyPacket certificate = new PublicKeyPacket();

    /**
     * The revocation information data.
     */
    private SignaturePacket revocationData = new SignaturePacket();

    /**
     * The status of the revocation validity.
     */
    private int status;

    /**
     * The encoded certificate.
     */
    private TextBuffer encodedCertificate = new TextBuffer();

    /**
     * The encoded revocation.
     */
    private TextBuffer encodedRevocation = new TextBuffer();

    /**
     * Initializes a new instance of the RevocationEntry class.
     */
    public RevocationEntry()
    {
        status = 1;
        revocationData.clear();
        certificate.clear();
    }

    /**
     * Copies values from the supplied entry.
     *
     * @param cert The certificate.
     * @param rev  The revocation data.
     */
    void copyFrom(final PublicKeyPacket cert, final SignaturePacket rev)
    {
        if (cert != null)
            certificate.setData(cert.getData(), cert.getLength());

        revocationData.setData(rev.getData(), rev.getLength());
        status = 1;
    }

    /**
     * Gets a value indicating whether the certificate is revoked.
     *
     * @return A value indicating whether the certificate is revoked.
     */
    public boolean isRevoked()
    {
        // Only signature type 32 counts as revoked.
        return revocationData.getSignatureType() == 32;
    }

    /**
     * Gets the revocation data.
     *
     * @return The revocation data.
     */
    public SignaturePacket getRevocationData()
    {
        return (revocationData);
    }

    /**
     * Sets the status of the revocation.
     *
     * @param status The new status.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * Writes the key id of the revocation data to the buffer.
     *
     * @param buffer The buffer.
     */
    public void writeCertificate(TextBuffer buffer)
    {
        // The key id is written as exactly 8 bytes.
        buffer.appendRange(revocationData.getKeyId(), 8);
    }

    /**
     * Gets the encoded revocation data.
     *
     * @return The encoded revocation.
     */
    public String getEncodedRevocation()
    {
        encodedRevocation.clear();
        Preferences2.appendFingerprintHex(revocationData.getKeyId(), 8, encodedRevocation);
        return (encodedRevocation.getString());
    }

    /**
     * Gets the reason code of the revocation (RFC 4880 5.2.3.23; KeyRing checks 1 and 3).
     *
     * @return The reason code.
     */
    public int getRevocationReasonCode()
    {
        return (revocationData.getRevocationReasonCode());
    }

    /**
     * Writes the revocation data to the buffer.
     *
     * @param buffer The buffer.
     */
    public void writeRevocationData(TextBuffer buffer)
    {
        buffer.append(revocationData.getBodyBytes());
    }

    /**
     * Writes the encoded, named certificate to the buffer.
     *
     * @param name   The name to write.
     * @param buffer The buffer
     */
    public void writeNamed(final String name, PacketBuffer buffer)
    {
        certificate.getKeyFilePath(name, buffer);
    }

    /**
     * Gets a value indicating whether the certificate is revoked after a specified date.
     *
     * @param cutoff The cutoff date to test.
     * @return True if the revocation occurred after the cutoff date.
     */
    public boolean isRevokedAfter(long cutoff)
    {
        return revocationData.getTime() > cutoff;
    }

    /**
     * Verifies the revocation entry against a parent key.
     *
     * @param parent The parent key to verify against.
     */
    public void checkRevocation(PublicKeyPacket parent)
    {
        // Status 2 (verified) and 4 (empty) are final, so repeat calls do nothing.
        if (status == 2 || status == 4)
            return;

        if (PgpPacketUtil.isEmptyPacket(revocationData))
        {
            status = 4;
            return;
        }

        PacketBuffer fpData = new PacketBuffer();
        parent.writeKeyId(fpData);

        // A key id that does not match the parent gives status 0 with no exception. Only a
        // signature that fails to verify throws.
        if (!fpData.matchesRange(revocationData.getKeyId(), 8))
        {
            status = 0;
            return;
        }

        if (!revocationData.verify(parent, certificate))
            throw new ProtocolException(119, "Revocation signature is not valid.");

        status = 2;
    }

    /**
     * Creates a clone of this object.
     *
     * @return The clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Goes through copyFrom and then restores the status, because copyFrom always resets it to
        // 1.
        RevocationEntry entry = new RevocationEntry();
        entry.copyFrom(certificate, revocationData);
        entry.setStatus(status);
        return (entry);
    }
}
