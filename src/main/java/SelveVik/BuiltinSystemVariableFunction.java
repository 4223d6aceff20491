/*
 * Implements a SYSTEM_VARIABLE routine that answers only @@ROWCOUNT, taken from the index of the
 * result state held by the call context's bindings, and returns null otherwise.
 */
package SelveVik;

class BuiltinSystemVariableFunction
        extends AbstractRoutine {

    public BuiltinSystemVariableFunction() {
        super("SYSTEM_VARIABLE", 4, 1, 1);
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] argValues)
            throws Exception {
        if (argValues == null || argValues.length <= 0) {
            return null;
        }

        Result rs = null;
        if (context != null) {
            DatabaseMetaDataImpl bindings = (DatabaseMetaDataImpl) context.getBindings();

            if (bindings != null) {
                rs = bindings.getResultState();
            }
        }

        // The first argument must be a String, and matching ignores case, so @@rowcount also
        // matches.
        if (((String) argValues[0]).equalsIgnoreCase("@@ROWCOUNT")) {
            // With no result state the count is -1, which the next line turns into null, as it
            // does any negative index.
            int count = (rs != null) ? rs.getIndex() : -1;
            return (count > -1) ? (Object)Integer.valueOf(count) : null;
        }

        return null;
    }
}
