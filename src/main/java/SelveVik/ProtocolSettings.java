/*
 * Declares no members of its own; all behaviour comes from RegexFunction.
 */
package SelveVik;

public class ProtocolSettings extends RegexFunction {}
