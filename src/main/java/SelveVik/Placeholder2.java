/*
 * Adds nothing to AlphanumericFunction; it exposes that behaviour under another class name.
 */
package SelveVik;

public class Placeholder2 extends AlphanumericFunction {
}
