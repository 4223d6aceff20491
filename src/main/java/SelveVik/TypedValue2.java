package SelveVik;

public class TypedValue2 extends X12Interchange {

    /**
     * Creates a new TypedValue2 object with standard 1.
     *
     * @param val the value
     * @param typeVal the type provider
     */
    public TypedValue2(final Object val, final Object typeVal) {
        super(val, typeVal);
        // Standard 1 is always set at construction.
        this.setStandard(1);
    }
}
