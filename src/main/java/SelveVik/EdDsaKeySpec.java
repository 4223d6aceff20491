/*
 * Key specification holding a raw key byte array together with its EdDSA parameter spec.
 */
package SelveVik;

import java.security.spec.KeySpec;

class EdDsaKeySpec implements KeySpec {

    private EdDsaParameterSpec params;
    private byte[] key;

    public EdDsaKeySpec(byte[] key, EdDsaParameterSpec params) {
        this.params = params;
        this.key = key;
    }
}
