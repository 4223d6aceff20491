package SelveVik;

public class DefaultPair extends EdiWriter {

    public DefaultPair(Object name, Object source) {
        super(name, source);
        setStandard(0);
    }
}
