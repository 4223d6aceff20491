package SelveVik;

/**
 * Marker interface without members.
 */
public interface QueryModelElement
{
}
