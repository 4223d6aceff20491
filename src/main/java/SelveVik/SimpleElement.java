/*
 * Concrete BaseElement that adds no members of its own.
 */
package SelveVik;

public class SimpleElement extends BaseElement {
}
