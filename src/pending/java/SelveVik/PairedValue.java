package SelveVik;

public class PairedValue extends EdiWriter {

    /**
     * Both values go to the base constructor; kind is then always 5.
     */
    public PairedValue(Object first, Object second) {
        super(first, second);
        setKind(5);
    }
}
