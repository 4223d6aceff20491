/*
 * An ExprNode subclass that adds no fields or methods.
 */
package SelveVik;

class PlaceholderNode extends ExprNode {}
