/*
 * Joins the current-timestamp function with the string-array function interface, adding no
 * members.
 */
package SelveVik;

public class ExtendedFunction extends CurrentTimestampFunction implements StringArrayFunction
{

}
