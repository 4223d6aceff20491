/*
 * Declares an empty interface with no members; it marks types only.
 */
package SelveVik;

public interface Marker6 {
}
