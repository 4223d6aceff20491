package SelveVik;

/**
 * Declares no members of its own.
 */
public interface FileTransferWasabiClientListener extends ResultReporter
{
}
