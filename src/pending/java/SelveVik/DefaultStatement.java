package SelveVik;

/**
 * Adds no members to AbstractStatement.
 */
public class DefaultStatement extends AbstractStatement {
}
