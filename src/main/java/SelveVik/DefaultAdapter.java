package SelveVik;

/**
 * Adds nothing to EncryptedContentDecoder.
 */
class DefaultAdapter extends EncryptedContentDecoder{
    }
