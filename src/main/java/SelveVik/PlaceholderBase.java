/*
 * Subclasses ObjectIdentifier without adding or changing any member.
 */
package SelveVik;

class PlaceholderBase
  extends ObjectIdentifier
{}
