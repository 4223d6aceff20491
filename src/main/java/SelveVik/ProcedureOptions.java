package SelveVik;

/**
 * How a procedure metadata lookup reads its name arguments and what it returns.
 */
public class ProcedureOptions extends FunctionOptions
{
}
