package SelveVik;

/**
 * The MD5 and SHA-1 digests of the same data side by side, 36 bytes (the TLS 1.0 and 1.1 handshake
 * hash, "md5sha1").
 */
public class CombinedDigest extends DigestCodec {

    private Md5Digest md5 = new Md5Digest();
    private SHA1Digest sha1 = new SHA1Digest();

    public CombinedDigest() {
        count = 288;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        CombinedDigest copy = new CombinedDigest();
        copy.md5 = (Md5Digest) md5.clone();
        copy.sha1 = (SHA1Digest) sha1.clone();
        return copy;
    }

    @Override
    public void reset() throws CertificateParseException {
        md5.reset();
        sha1.reset();
    }

    @Override
    protected void update(byte[] input, int inputOffset, int inputLen) throws CertificateParseException {
        md5.update(input, inputOffset, inputLen);
        sha1.update(input, inputOffset, inputLen);
    }

    @Override
    protected byte[] finish() throws CertificateParseException {
        byte[] a = md5.finish();
        byte[] b = sha1.finish();
        output = new byte[a.length + b.length];
        System.arraycopy(a, 0, output, 0, a.length);
        System.arraycopy(b, 0, output, a.length, b.length);
        return output;
    }
}
