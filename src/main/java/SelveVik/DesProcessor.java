package SelveVik;

/**
 * The DES cipher (algorithm 3 of the processor).
 */
public class DesProcessor extends CipherProcessor {
    public DesProcessor(Object listener, Object owner) {
        super(listener, owner, 3);
    }
}
