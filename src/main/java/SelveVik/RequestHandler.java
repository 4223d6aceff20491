package SelveVik;

/**
 * An AlgorithmIdentifier element under the name the EncryptedContentInfo algorithm field uses (see
 * EncryptedContentDecoder).
 */
class RequestHandler extends EncryptedContentDecoder {
}
