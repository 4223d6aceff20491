/*
 * Subclass of PkixAlgorithmIdentifier that adds no fields or methods of its own.
 */
package SelveVik;

class DefaultBase extends PkixAlgorithmIdentifier {
}
