/*
 * Subclass of Assertor that adds nothing of its own.
 */
package SelveVik;

public class DefaultStatementMocker extends Assertor {
}
