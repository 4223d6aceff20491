package SelveVik;

/**
 * A step applied to an execution context, with a flag that limits it to execute-only behavior.
 */
interface ColumnAction
{
    void apply(ExecutionContext context, boolean allowExecuteOnly) throws FunctionException;
}
