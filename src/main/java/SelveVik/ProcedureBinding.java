package SelveVik;

/**
 * An immutable pair of a converter and a node.
 */
class ProcedureBinding {

    private final DatabaseValueConverter procedure;
    private final CriticalExtensionNode params;

    /**
     * <p>
     * Instantiates the class with initial values.</p>
     *
     * @param procedure Procedure to connect.
     * @param params Parameter bundle to connect.
     */
    public ProcedureBinding(DatabaseValueConverter procedure, CriticalExtensionNode params) {
        this.procedure = procedure;
        this.params = params;
    }

    /**
     * Gets the converter.
     *
     * @return Current converter.
     */
    public DatabaseValueConverter getProcedure() {
        return procedure;
    }

    /**
     * Gets the container.
     *
     * @return Current container.
     */
    public CriticalExtensionNode getParams() {
        return params;
    }
}
