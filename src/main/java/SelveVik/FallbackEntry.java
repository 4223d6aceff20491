package SelveVik;

/**
 * Adds nothing to EncryptedContentDecoder; it only gives it another type name.
 */
class FallbackEntry extends EncryptedContentDecoder
{
}
