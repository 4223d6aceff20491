package SelveVik;

/**
 * Marker interface.
 */
public interface Marker2 
{ 
}
