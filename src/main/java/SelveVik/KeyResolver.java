/*
 * Maps one string key to a string through a single method.
 */
package SelveVik;

interface KeyResolver
{
	String resolve(String key);
}
