/*
 * Adds no members and behaves exactly as ExtendedCodec, under another name.
 */
package SelveVik;

class DefaultCodec extends ExtendedCodec {

}
