package SelveVik;

/**
 * A command cursor that takes positional arguments before execution.
 */
interface ParameterizedCommand extends ResultRowCursor, ThrowingIntSupplier {

    void setArguments(Object[] arguments);

    void execute(String command) throws Exception;

    // The reader's names: a row handed in, and the lookup path the listener serves.
    default void onRow(Object[] row) { setArguments(row); }

    default void setText(String text) throws Exception { execute(text); }
}
