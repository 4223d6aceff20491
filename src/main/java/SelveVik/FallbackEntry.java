package SelveVik;

/**
 * Adds nothing to PkixAlgorithmIdentifier; it only gives it another type name.
 */
class FallbackEntry extends PkixAlgorithmIdentifier
{
}
