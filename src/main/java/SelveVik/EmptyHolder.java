/*
 * Declares a package-private class with no fields, methods or constructors of its own.
 */
package SelveVik;

class EmptyHolder
{
}
