package SelveVik;

/**
 * Fixed metadata for a routine; each accessor returns one stored constructor value under the
 * interface's names.
 */
abstract class AbstractRoutine implements Routine {
    private final String name;
    private final int argCount;
    private final int maxArgs;
    private final int minArgs;

    public AbstractRoutine(String name, int argCount, int maxArgs, int minArgs) {
        this.name = name;
        this.argCount = argCount;
        this.maxArgs = maxArgs;
        this.minArgs = minArgs;
    }

    @Override
    public String getLastResult() {
        return this.name;
    }

    @Override
    public int countArguments(Object[] args) {
        // The arguments are ignored; the count is fixed at construction.
        return this.argCount;
    }

    @Override
    public int getDatabaseFilter() {
        return this.minArgs;
    }

    @Override
    public int getPacketSize() {
        return this.maxArgs;
    }

    @Override
    public boolean getName() {
        return true;
    }

    @Override
    public boolean getBufferLength() {
        return false;
    }

    @Override
    public boolean getActiveConnectionCount() {
        return false;
    }
}
