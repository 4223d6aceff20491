/*
 * Declares a FileSystemEntry subtype that adds no fields or behavior of its own.
 */
package SelveVik;

public class DefaultCodec2 extends FileSystemEntry {
}
