/*
 * Pairs raw key bytes with an EdDsaParameterSpec behind the standard KeySpec marker interface.
 */
package SelveVik;

import java.security.spec.KeySpec;

class KeyMaterialSpec implements KeySpec {

    private EdDsaParameterSpec keyInfo;
    private byte[] keyData;

    public KeyMaterialSpec(byte[] keyData, EdDsaParameterSpec keyInfo) {

        this.keyInfo = keyInfo;
        this.keyData = keyData;
    }


}
