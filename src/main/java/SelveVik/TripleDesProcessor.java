/*
 * Sets up a CipherProcessor with the given key and IV and the value 8, then sets a 192-bit key
 * size.
 */
package SelveVik;

public class TripleDesProcessor extends CipherProcessor {
    public TripleDesProcessor(Object secret, Object iv) {
        super(secret, iv, 8);
        setKeySize(192);
    }
}
