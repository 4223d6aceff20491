/*
 * Declares an empty subclass that adds nothing to the behavior it inherits from AsnDecoder.
 */
package SelveVik;

class BaseHolder extends AsnDecoder
{
}
