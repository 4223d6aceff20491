/*
 * Declares a public type that adds nothing to the inherited function class.
 */
package SelveVik;

public class SingleStoreDialectVariant extends ImplodeFunction {
}
