package SelveVik;

/**
 * Marker interface that extends ResultListener4.
 *
 */
public interface ExtendedResultListener extends ResultListener4
{
}
