/*
 * Configures the Keccak base for SHAKE256: a 136-byte rate and a 256-bit default output.
 */
package SelveVik;

public class Shake256 extends KeccakGenerator {
    public Shake256() {
        count = 512;
        rate = 136;
        defaultBits = 256;
    }
}
