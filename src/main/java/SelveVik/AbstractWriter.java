package SelveVik;

/**
 * An OCTET STRING element under the name the DigestInfo digest field uses (see ByteArrayWriter).
 */
class AbstractWriter extends ByteArrayWriter {
}
