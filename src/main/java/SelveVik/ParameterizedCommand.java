package SelveVik;

/**
 * A command cursor that takes positional arguments before execution.
 */
interface ParameterizedCommand extends ResultCursor3, ThrowingIntSupplier {

    void setArguments(Object[] arguments);

    void execute(String command) throws Exception;
}
