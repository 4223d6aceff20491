/*
 * A subclass of ObjectIdentifier that adds no members and inherits all of its behaviour.
 */
package SelveVik;

class SqlPlaceholder extends ObjectIdentifier {
}
