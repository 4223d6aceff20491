package SelveVik;

/**
 * Holds one MergeAction given at construction; subclasses read it through getValue.
 */
public abstract class ValueHolder2 {

    MergeAction value;

    public ValueHolder2(MergeAction v) {
        value = v;
    }

    public MergeAction getValue() {
        return value;
    }
}
