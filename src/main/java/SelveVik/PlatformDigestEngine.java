/*
 * Hashes chunked input with a message digest. writeString picks the algorithm and creates a fresh
 * digest. writeBytes feeds chunks until one marked final finishes the digest and stores the result
 * for readAll. flush resets the engine for reuse. openStream copies the running digest so that one
 * prefix can be finished along two paths.
 */
package SelveVik;

import java.security.MessageDigest;

/**
 * Computes a message digest over data that is passed in chunks.
 */
public class PlatformDigestEngine implements ChunkedStream {
    protected DigestHash digest;
    protected byte[] result = new byte[0];
    private String algorithmName = null;

    public PlatformDigestEngine() {
    }

    public void setAlgorithm(String value) {
        algorithmName = value;
    }

    @Override
    public void writeString(String arg1) throws ProtocolException {
        // writeBytes and flush use this digest, so this call comes first; the short name is mapped
        // to a Java algorithm name before the digest is created.
        digest = new DigestHash(toJavaAlgorithm(arg1), algorithmName);
        digest.reset();
    }

    @Override
    public void writeBytes(byte[] value, int offset,
            int count, boolean isFinal) throws ProtocolException {
        if (isFinal) {
            digest.finish(value, offset, count);
            // result stays empty until a final chunk arrives.
            result = digest.getLastResult();
        }
        else {
            digest.process(value, offset, count, null, 0);
        }
    }

    @Override
    public void flush() throws ProtocolException {
        digest.reset();
        result = new byte[0];
    }

    @Override
    public byte[] readAll() {
        return result;
    }

    @Override
    public ChunkedStream openStream() throws ProviderException {
        // The copy gets only the digest state; its result starts empty and its algorithmName stays
        // null.
        PlatformDigestEngine wrapper = new PlatformDigestEngine();
        try {
            wrapper.digest = (DigestHash) digest.clone();
            return wrapper;
        }
        catch(Exception error) {
            throw new ProviderException(error);
        }
    }

    /**
     * Checks whether the specified algorithm type can be
     * instantiated.
     *
     * @param type the name of the algorithm
     * @return true if the algorithm is supported; false
     *         otherwise
     */
    public static boolean isSupported(String type) {
        String javaType = toJavaAlgorithm(type);
        try {
            // Any failure, such as an unknown name, yields false.
            MessageDigest.getInstance(javaType);
            return true;
        }
        catch(Exception ignore) {
            return false;
        }
    }

    private static String toJavaAlgorithm(String input) {
        // Maps compact names to Java names, such as sha3_256 to sha3-256 and sha512/224 to
        // sha-512/224; any other name, such as md5, passes through unchanged.
        switch(input) {
            case "sha224":
                return "sha-224";
            case "sha256":
                return "sha-256";
            case "sha384":
                return "sha-384";
            case "sha512":
                return "sha-512";
            case "sha512/224":
                return "sha-512/224";
            case "sha512/256":
                return "sha-512/256";
            case "sha3_224":
                return "sha3-224";
            case "sha3_256":
                return "sha3-256";
            case "sha3_384":
                return "sha3-384";
            case "sha3_512":
                return "sha3-512";
            default:
                return input;
        }
    }

    /**
     * Returns a copy created by {@link #openStream()}.
     *
     * @throws CloneNotSupportedException if the cloning is failed.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return openStream();
    }
}
