/*
 * Adds no members and behaves exactly like its ByteArrayWriter parent.
 */
package SelveVik;

class EmptyWriterExtension extends ByteArrayWriter
{
}
