/*
 * Three error levels, declared in the order None, Fatal, All.
 */
package SelveVik;

public enum ErrorLevel
{
	None,
	Fatal,
	All;
}
