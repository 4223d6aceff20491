package SelveVik;

/**
 * Marker type with no members of its own; everything comes from ResultSink7.
 */
public interface QueryElement extends ResultSink7
{
}

/* vim: set ts=2: */
