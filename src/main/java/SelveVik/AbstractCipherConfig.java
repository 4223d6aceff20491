package SelveVik;

/**
 * Empty abstract base that adds nothing to SymmetricAlgorithm.
 */
public abstract class AbstractCipherConfig extends SymmetricAlgorithm
{

}
