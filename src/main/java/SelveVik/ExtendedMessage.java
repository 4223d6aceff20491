/*
 * Declares a package-private subclass of PkixAlgorithmIdentifier that adds no members.
 */
package SelveVik;

class ExtendedMessage extends PkixAlgorithmIdentifier {
}
