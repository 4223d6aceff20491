package SelveVik;

/**
 * DelegatingHandler that returns a fixed integer value.
 */
class ConstantIntSource extends DelegatingHandler {
    private int value = 0;
    /**
     * The value is fixed at construction and returned on every call.
     */
    public ConstantIntSource(int value) {
        this.value = value;
    }
    @Override
    public int getRowIndex() throws Exception {
        return value;
    }
}
