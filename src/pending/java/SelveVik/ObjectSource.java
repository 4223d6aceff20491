package SelveVik;

/**
 * Source of RequestSettings nodes and of values.
 */
public interface ObjectSource
{
    RequestSettings[] getNodes();

    Object getValue(final String issuerSubject, final int policy) throws Exception;
    
    Object getValue(final int policy) throws Exception;
}
