package SelveVik;

/**
 * Adds nothing to EncryptedContentDecoder; it only supplies a distinct type.
 */
class EmptyAdapter extends EncryptedContentDecoder
{
}
