/*
 * Mutable holder for one IndexedBytes value, which stays null until a caller assigns it.
 */
package SelveVik;

class ResultHolder2 {
   public IndexedBytes bytes = null;
}
