package SelveVik;

/**
 * Key lookups on a server credential.
 */
class KeyUtil {

    /** The ECDSA key of a credential of key type 3, else null. */
    public static Object ecSigningKey(ServerCredential credential) {
        return credential.keyType() == 3 ? credential.getKey() : null;
    }

    /** The static ECDH key of a credential of key type 4, else null. */
    public static Object ecAgreementKey(ServerCredential credential) {
        return credential.keyType() == 4 ? credential.getKey() : null;
    }
}
