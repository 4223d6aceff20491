/*
 * Declares no members of its own; all behavior comes from RoundFunction.
 */
package SelveVik;

public class ExtendedBase extends RoundFunction {
}
