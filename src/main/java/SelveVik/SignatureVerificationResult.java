package SelveVik;

/**
 * What verifying an S/MIME signature gives: the signer certificate, the digest name and bytes, the
 * S/MIME capabilities, the signature algorithm and the signing time; all fields default to empty.
 */
class SignatureVerificationResult
{
    public CertificateEntry signerCertificate = null;
    public byte[] digest = CryptoConfigBase.EMPTY_BYTES;
    public String digestName = "";
    public String smimeCapabilities = "";
    public String signatureAlgorithm = "";
    public String signingTime = "";
}
