/*
 * Empty marker interface: implementing it adds no methods.
 */
package SelveVik;

public interface Marker {
}
