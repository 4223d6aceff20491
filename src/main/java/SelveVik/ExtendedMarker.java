/*
 * A subtype of CipherProcessorListener that declares no members of its own.
 */
package SelveVik;

public interface ExtendedMarker
extends CipherProcessorListener {
}
