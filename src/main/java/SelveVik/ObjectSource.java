package SelveVik;

/**
 * Source of ProcedureColumn nodes and of values.
 */
public interface ObjectSource
{
    ProcedureColumn[] getNodes();

    Object getValue(final String issuerSubject, final int policy) throws Exception;
    
    Object getValue(final int policy) throws Exception;
}
