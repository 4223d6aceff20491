/*
 * Declares no members and only gives the classes that implement it a common type.
 */
package SelveVik;

public interface Marker5 {
}
