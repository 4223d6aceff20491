/*
 * Marker interface that adds no members to ResultSource.
 */
package SelveVik;

public interface ExtendedResultSource extends ResultSource
{
}
