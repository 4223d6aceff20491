package SelveVik;

class DefaultHandler extends RecordSet {

    /**
     * Passes i straight to the superclass constructor.
     */
    public DefaultHandler() {
        super(i);
    }
}
