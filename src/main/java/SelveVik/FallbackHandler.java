package SelveVik;

class FallbackHandler extends AggregateFunctionBase {

    public FallbackHandler() {
        // Uses the inherited AGG_AVG_FUNCTION as the item name.
        super(AGG_AVG_FUNCTION);
    }

    protected FallbackHandler(String itemName) {
        super(itemName);
    }

}
