package SelveVik;

class DefaultHandler extends RecordSet {

    /**
     * Registers the MIN aggregate.
     */
    public DefaultHandler() {
        super(AGG_MIN_FUNCTION);
    }
}
