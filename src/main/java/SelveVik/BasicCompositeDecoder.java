/*
 * Declares a package-private subclass of CompositeDecoder that adds no members.
 */
package SelveVik;

class BasicCompositeDecoder extends CompositeDecoder {
}
