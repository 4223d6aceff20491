package SelveVik;

/**
 * The DES cipher (algorithm 3 of the processor).
 */
public class TaggedPair extends CipherProcessor {
    public TaggedPair(Object listener, Object owner) {
        super(listener, owner, 3);
    }
}
