package SelveVik;

class DefaultHandler extends AggregateFunctionBase {

    /**
     * Registers the MIN aggregate.
     */
    public DefaultHandler() {
        super(AGG_MIN_FUNCTION);
    }
}
