package SelveVik;

public class X12EdiWriter extends EdiWriter {

    public X12EdiWriter(Object name, Object source) {
        super(name, source);
        setStandard(0);
    }
}
