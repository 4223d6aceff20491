package SelveVik;

class DefaultBase extends EncryptedContentDecoder {
}
