/*
 * Single operation mapping two string arrays to a string result.
 */
package SelveVik;

public interface StringArrayFunction {
    String invokeMerged(String[] str, String[] args) throws CodedException2;
}
