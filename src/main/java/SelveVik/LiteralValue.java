/*
 * An expression node that always evaluates to the string given at construction, whatever the
 * context or row; it resolves to no location and always reports itself enabled.
 */
package SelveVik;

public final class LiteralValue extends AbstractDatabaseInfo {
    private final String value;

    public LiteralValue(String v) {
        this.value = v;
    }

    public Object evaluate(EvalContext p_ctx, ResultRowCursor p_values)
            throws Exception {
        return this.value;
    }

    public Location resolve(EvalContext p_ctx) throws Exception {
        return null;
    }

    public boolean isEnabled() throws Exception {
        return true;
    }
}
