/*
 * Declares a StringFunction3 subclass that adds no members of its own.
 */
package SelveVik;

public class ContextBase extends StringFunction3 {
}
