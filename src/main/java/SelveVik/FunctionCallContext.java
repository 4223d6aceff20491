/*
 * Supplies what a function call needs from its surroundings: subclasses provide the bindings,
 * source info, left and right value accessors, a type converter and an enabled flag, while the
 * class itself keeps a settable location and resolves names through the bindings.
 */
package SelveVik;

public abstract class FunctionCallContext {
    private Location context;

    public abstract boolean isEnabled();

    /**
     * Returns null when there are no bindings instead of failing; otherwise it gives whatever
     * resolveName returns or throws.
     */
    public Object getValue(String name) throws Exception {
        ConnectionView bindings = getBindings();
        if (bindings == null) {
            return null;
        }
        return bindings.resolveName(name);
    }

    public abstract ConnectionView getBindings();

    public abstract Callback2 getSourceInfo();

    public abstract ValueAccessor getLeftInfo();

    public abstract ValueAccessor getRightInfo();

    public abstract SqlTypeConverter getFormat();

    public Location getContext() {
        return context;
    }

    public void setContext(Location anchor) {
        this.context = anchor;
    }
}
