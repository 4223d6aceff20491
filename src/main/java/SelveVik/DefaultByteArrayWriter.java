/*
 * Package-private subclass of ByteArrayWriter that adds nothing and inherits all of its behaviour.
 */
package SelveVik;

class DefaultByteArrayWriter extends ByteArrayWriter {
}
