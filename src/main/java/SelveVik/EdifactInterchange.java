package SelveVik;

public class EdifactInterchange extends X12Interchange {

    /**
     * Creates a new EdifactInterchange object with standard 1.
     *
     * @param val the value
     * @param typeVal the type provider
     */
    public EdifactInterchange(final Object val, final Object typeVal) {
        super(val, typeVal);
        // Standard 1 is always set at construction.
        this.setStandard(1);
    }
}
