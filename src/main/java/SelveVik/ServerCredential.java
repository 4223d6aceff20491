package SelveVik;

/**
 * The key a TLS server answers with, and its kind: 1 RSA, 2 DSS, 3 EC signing (ECDSA), 4 EC key
 * agreement (static ECDH). CipherSuite.select picks the suites the key can serve.
 */
class ServerCredential {
    private final int keyType;
    private final Object key;

    ServerCredential(int keyType, Object key) {
        this.keyType = keyType;
        this.key = key;
    }

    public int keyType() {
        return keyType;
    }

    public Object getKey() {
        return key;
    }
}
