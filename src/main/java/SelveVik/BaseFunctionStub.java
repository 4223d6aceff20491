/*
 * Declares an AbstractWriter subclass that adds no members of its own.
 */
package SelveVik;

class BaseFunctionStub extends AbstractWriter {
}
