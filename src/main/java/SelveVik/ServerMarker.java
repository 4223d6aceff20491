/*
 * Marker interface that adds no methods to the X12 interchange listener.
 */
package SelveVik;

public interface ServerMarker extends X12InterchangeListener
{
}
