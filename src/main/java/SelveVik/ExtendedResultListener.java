package SelveVik;

/**
 * Marker interface that extends CipherProcessorListener.
 *
 */
public interface ExtendedResultListener extends CipherProcessorListener
{
}
