/*
 * Base for routines whose name, result type code and argument bounds are fixed at construction; it
 * reports every routine as deterministic, client-side and not aggregate, which subclasses may
 * override.
 */
package SelveVik;

abstract class AbstractRoutine implements Routine {
    private final String name;
    /**
     * This is the value getResultType returns; no method here reads it as a count.
     */
    private final int argCount;
    private final int minArgs;
    private final int maxArgs;

    public AbstractRoutine(String name, int argCount, int minArgs, int maxArgs) {
        this.name = name;
        this.argCount = argCount;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getResultType(Object[] args) {
        // The arguments are ignored; the type is fixed at construction.
        return this.argCount;
    }

    @Override
    public int getMaxArgs() {
        return this.maxArgs;
    }

    @Override
    public int getMinArgs() {
        return this.minArgs;
    }

    @Override
    public boolean isDeterministic() {
        return true;
    }

    @Override
    public boolean isServerSide() {
        return false;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }
}
