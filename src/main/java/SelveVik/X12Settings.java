package SelveVik;

/**
 * Stores X12 settings information
 */
public class X12Settings extends EdiAttachment {

    /**
     * Default constructor
     */
    public X12Settings() {
        // Uses an empty name, the type X12 and the data file edi.dat.
        super("", "X12", "edi.dat");
    }
}
