package SelveVik;

/**
 * Marker interface.
 */
public interface NamedEntity extends CipherProcessorListener
{

}
