package SelveVik;

/**
 * An AlgorithmIdentifier element under the name the EncryptedContentInfo algorithm field uses (see
 * PkixAlgorithmIdentifier).
 */
class RequestHandler extends PkixAlgorithmIdentifier {
}
