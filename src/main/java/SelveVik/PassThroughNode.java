/*
 * Adds nothing to ObjectIdentifier; all behaviour is inherited.
 */
package SelveVik;

class PassThroughNode extends ObjectIdentifier {
}
