/*
 * Two-valued flag with no fields or methods of its own.
 */
package SelveVik;

enum YesNo {
	YES, NO;

}
