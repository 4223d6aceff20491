/*
 * Holds one string value, fixed at construction.
 */
package SelveVik;

public class NamedToken {
    private final String value;

    public NamedToken(String value) {
        this.value = value;
    }
}
