package SelveVik;

/**
 * Marker type with no members of its own; everything comes from TlsEventListener.
 */
public interface QueryElement extends TlsEventListener
{
}

/* vim: set ts=2: */
