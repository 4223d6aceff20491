package SelveVik;

public class Hl7EdiWriter extends EdiWriter {

    /**
     * Both values go to the base constructor; the standard is then always 5.
     */
    public Hl7EdiWriter(Object first, Object second) {
        super(first, second);
        setStandard(5);
    }
}
