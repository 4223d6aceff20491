package SelveVik;

/**
 * Adds no members to X12InterchangeListener.
 */
public interface ScopedResource extends X12InterchangeListener
{

}
