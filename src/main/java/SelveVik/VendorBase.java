package SelveVik;

/**
 * Adds nothing to ObjectIdentifier.
 */
class VendorBase
  extends ObjectIdentifier
{


}
