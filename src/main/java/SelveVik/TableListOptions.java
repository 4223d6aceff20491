package SelveVik;

/**
 * How a primary key lookup reads its name arguments and what it returns.
 */
public class TableListOptions extends FunctionOptions
{
}
