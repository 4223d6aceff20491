package SelveVik;

/**
 * Plain holder of a record's bytes and descriptive text; all fields default to empty.
 */
class SignatureVerificationResult
{
    public CertificateEntry source = null;
    public byte[] data = CryptoConfigBase.EMPTY_BYTES;
    public String name = "";
    public String label = "";
    public String path = "";
    public String comment = "";
}
