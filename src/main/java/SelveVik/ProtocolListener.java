package SelveVik;

/**
 * Declares no members of its own.
 */
public interface ProtocolListener extends ResultReporter
{
}
