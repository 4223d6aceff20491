/*
 * Adds no members, so it behaves exactly as QuoteFunction under another class name.
 */
package SelveVik;

public class DefaultFunction extends QuoteFunction {
}
