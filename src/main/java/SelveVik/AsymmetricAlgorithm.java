package SelveVik;

/**
 * An abstract asymmetric algorithm: key size and its legal ranges (SymmetricCipherSpec).
 */
public abstract class AsymmetricAlgorithm extends SymmetricCipherSpec {}
