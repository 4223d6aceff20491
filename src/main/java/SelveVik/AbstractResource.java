/*
 * Abstract subclass of SymmetricCipherSpec that adds no members of its own.
 */
package SelveVik;

public abstract class AbstractResource extends SymmetricCipherSpec {
}
