package SelveVik;

/**
 * How an index column lookup reads its name arguments and what it returns.
 */
public class IndexQueryOptions extends FunctionOptions
{
}
