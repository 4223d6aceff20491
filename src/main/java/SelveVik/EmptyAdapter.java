package SelveVik;

/**
 * Adds nothing to PkixAlgorithmIdentifier; it only supplies a distinct type.
 */
class EmptyAdapter extends PkixAlgorithmIdentifier
{
}
