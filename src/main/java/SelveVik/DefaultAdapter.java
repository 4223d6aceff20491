package SelveVik;

/**
 * Adds nothing to PkixAlgorithmIdentifier.
 */
class DefaultAdapter extends PkixAlgorithmIdentifier{
    }
