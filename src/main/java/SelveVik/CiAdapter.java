/*
 * An IntegerValue subclass that adds no fields or methods of its own.
 */
package SelveVik;

class CiAdapter
  extends IntegerValue
{}
