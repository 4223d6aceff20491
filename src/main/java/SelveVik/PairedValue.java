package SelveVik;

public class PairedValue extends EdiWriter {

    /**
     * Both values go to the base constructor; the standard is then always 5.
     */
    public PairedValue(Object first, Object second) {
        super(first, second);
        setStandard(5);
    }
}
